// Stand-in for the Baidu ad-action SDK (com.baidu.mobads.action.BaiduAction): no reports leave the
// device; every call is recorded in calls, in order, so a test can read what was reported.
package com.baidu.mobads.action;

import android.app.Application;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BaiduAction {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private BaiduAction() {
    }

    /**
     * Only the action-set id is recorded; the application and secret key are ignored here, while
     * the Baidu SDK needs them to start up.
     */
    public static void init(Application application, long userActionSetId, String appSecretKey) {
        calls.add("init(" + userActionSetId + ")");
    }

    public static void setPrintLog(boolean printLog) {
        calls.add("setPrintLog(" + printLog + ")");
    }

    public static void setActivateInterval(Application application, int days) {
        calls.add("setActivateInterval(" + days + ")");
    }

    public static void setPrivacyStatus(int status) {
        calls.add("setPrivacyStatus(" + status + ")");
    }

    public static void setOaid(String oaid) {
        calls.add("setOaid(" + oaid + ")");
    }

    public static void logAction(String type) {
        calls.add("logAction(" + type + ")");
    }

    public static void logAction(String type, JSONObject actionParam) {
        calls.add("logAction(" + type + ", " + actionParam + ")");
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult(" + requestCode + ", " + Arrays.toString(permissions)
                + ", " + Arrays.toString(grantResults) + ")");
    }
}
