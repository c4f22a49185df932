// Stand-in for the Kuaishou Turbo monitor SDK (com.kwai.monitor.log.TurboAgent): no reports leave
// the device; every call of the SDK (com.kwai.monitor.e.b's too) is recorded in calls, in order, so
// a test can read what was reported.
package com.kwai.monitor.log;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TurboAgent {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private TurboAgent() {
    }

    public static void init(TurboConfig config) {
        calls.add("init(" + config.appId + ", " + config.appName + ", " + config.appChannel
                + ", debug=" + config.enableDebug + ")");
    }

    public static void onPageResume(Activity activity) {
        calls.add("onPageResume(" + activity.getClass().getName() + ")");
    }

    public static void onPagePause(Activity activity) {
        calls.add("onPagePause(" + activity.getClass().getName() + ")");
    }

    public static void onRegister() {
        calls.add("onRegister()");
    }

    public static void onOrderSubmit(double amount) {
        calls.add("onOrderSubmit(" + amount + ")");
    }

    public static void onPay(double amount) {
        calls.add("onPay(" + amount + ")");
    }

    public static void onGameCreateRole(String roleName) {
        calls.add("onGameCreateRole(" + roleName + ")");
    }

    public static void onGameUpgradeRole(int level) {
        calls.add("onGameUpgradeRole(" + level + ")");
    }
}
