// Stand-in for the ByteDance AppLog SDK (com.bytedance.applog.AppLog): no reports leave the device;
// every call of the SDK (GameReportHelper's too) is recorded in calls, in order, so a test can read
// what was reported. init hands out the device, install and session ids the real SDK would get
// from its server, and writes a line to the configured logger.
package com.bytedance.applog;

import android.content.Context;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLog {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static String did = "";
    private static String iid = "";
    private static String ssid = "";

    private AppLog() {
    }

    public static void init(Context context, InitConfig config) {
        Random random = new Random();
        did = String.valueOf(Math.abs(random.nextLong()));
        iid = String.valueOf(Math.abs(random.nextLong()));
        ssid = String.valueOf(Math.abs(random.nextLong()));
        calls.add("init(" + config.aid + ", " + config.channel + ", uriConfig=" + config.uriConfig
                + ", enablePlay=" + config.enablePlay + ", autoStart=" + config.autoStart + ")");
        if (config.logger != null) {
            config.logger.log("AppLog init aid=" + config.aid + " channel=" + config.channel + " did=" + did, null);
        }
    }

    public static String getDid() {
        return did;
    }

    public static String getIid() {
        return iid;
    }

    public static String getSsid() {
        return ssid;
    }

    public static void onResume(Context context) {
        calls.add("onResume(" + context.getClass().getName() + ")");
    }

    public static void onPause(Context context) {
        calls.add("onPause(" + context.getClass().getName() + ")");
    }
}
