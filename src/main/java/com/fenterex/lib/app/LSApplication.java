/*
 * Application subclass that keeps a static reference to itself, gives CoreData the application
 * context, and sets LoginState.ready. It then starts ActionLogImp's application-level setup.
 */
package com.fenterex.lib.app;

import android.app.Application;

import com.fenterex.LoginState;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.ad.dmp.ActionLogImp;
import com.fenterex.lib.model.init.GameData;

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
        // Ready if the game's properties set doNotShowPrivacyPolicy to "1", or if the stored
        // isShowProtocol flag is false. Because that flag defaults to true, a first launch is not
        // ready unless the property is set.
        LoginState.ready = "1".equals(GameData.get(this).getProperty("doNotShowPrivacyPolicy"))
                || !getSharedPreferences("ptpt_ad_prefs", MODE_PRIVATE).getBoolean("isShowProtocol", true);
        ActionLogImp.applicationOnCreate(this);
    }
}
