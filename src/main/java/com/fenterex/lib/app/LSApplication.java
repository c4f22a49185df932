package com.fenterex.lib.app;

import android.app.Application;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.ad.dmp.ActionLogImp;

public class LSApplication extends Application {

    private static LSApplication instance;

    public static LSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CoreData.getInstance().setContext(this);
        ActionLogImp.applicationOnCreate(this);
    }
}
