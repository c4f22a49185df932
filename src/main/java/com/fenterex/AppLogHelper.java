/*
 * Singleton gate for AppLog reporting. The constructor probes once for the GameReportHelper class,
 * and reporting runs only when that class exists, a caller has set enabled to true, and
 * LoginState.ready is true.
 */
package com.fenterex;

import android.content.Context;

import com.bytedance.applog.AppLog;

public class AppLogHelper {
    private static volatile AppLogHelper instance = null;
    public boolean hasGameReport;
    public boolean enabled = false;

    private AppLogHelper() {
        try {
            Class.forName("com.bytedance.applog.GameReportHelper");
            hasGameReport = true;
        } catch (ClassNotFoundException e) {
            hasGameReport = false;
        }
    }

    public static AppLogHelper getInstance() {
        if (instance == null) {
            synchronized (AppLogHelper.class) {
                if (instance == null) {
                    instance = new AppLogHelper();
                }
            }
        }

        return instance;
    }

    public final boolean isReportable() {
        return hasGameReport && enabled && LoginState.ready;
    }

    /**
     * When the gate is closed the resume event is dropped, not queued.
     */
    public final void reportResume(Context ctx) {
        if (isReportable()) {
            AppLog.onResume(ctx);
        }
    }
}
