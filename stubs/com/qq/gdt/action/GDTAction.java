// Stand-in for the Tencent GDT action SDK (com.qq.gdt.action.GDTAction): no reports leave the
// device; every call is recorded in calls, in order, so a test can read what was reported.
package com.qq.gdt.action;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GDTAction {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private GDTAction() {
    }

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        calls.add("init(" + userActionSetId + ")");
    }

    public static void logAction(String actionType) {
        calls.add("logAction(" + actionType + ")");
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        calls.add("logAction(" + actionType + ", " + actionParam + ")");
    }
}
