package com.fenterex;

import android.util.Log;

import com.bytedance.applog.ILogger;

/**
 * Writes the AppLog SDK's own log lines to logcat. It is made for the AppLogHelper whose SDK it
 * logs for, and needs nothing else from it.
 */
public class ToutiaoLogCallback implements ILogger {
    private static final String TAG = "AppLog";

    public ToutiaoLogCallback(AppLogHelper appLogHelper) {
    }

    @Override
    public void log(String msg, Throwable t) {
        if (t != null) {
            Log.w(TAG, msg, t);
        } else {
            Log.d(TAG, msg);
        }
    }
}
