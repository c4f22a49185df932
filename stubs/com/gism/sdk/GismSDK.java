// Stand-in for the Gism (UC) ad SDK (com.gism.sdk.GismSDK): no reports leave the device; every call
// is recorded in calls, in order, so a test can read what was reported.
package com.gism.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GismSDK {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private GismSDK() {
    }

    public static void debug() {
        calls.add("debug()");
    }

    public static void init(GismConfig config) {
        calls.add("init(" + config.appID + ", " + config.appName + ", " + config.appChannel + ")");
    }

    public static void onLaunchApp() {
        calls.add("onLaunchApp()");
    }

    public static void onExitApp() {
        calls.add("onExitApp()");
    }

    public static void onEvent(GismEventBuilder.Event event) {
        calls.add("onEvent(" + event + ")");
    }
}
