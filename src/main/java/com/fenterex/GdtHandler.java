/*
 * Turns message codes 0 to 3 into the GDT action names for app start, register, completed order
 * and purchase, and runs each report on whatever looper the constructor is given. The purchase
 * report adds a value parameter unless the shared GdtHelper has notPayAmount set.
 */
package com.fenterex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qq.gdt.action.GDTAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the GDT actions that GdtHelper's messages stand for, on the GDT thread.
 */
public class GdtHandler extends Handler {
    private final GdtHelper gdtHelper;

    public GdtHandler(GdtHelper gdtHelper, Looper looper) {
        super(looper);
        this.gdtHelper = gdtHelper;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                GDTAction.logAction("START_APP");
                break;
            case 1:
                GDTAction.logAction("REGISTER");
                break;
            case 2:
                GDTAction.logAction("COMPLETE_ORDER");
                break;
            case 3:
                // The flag is read when the message is handled, not when it is sent, so a change
                // also affects purchases already queued.
                if (gdtHelper.notPayAmount) {
                    GDTAction.logAction("PURCHASE");
                    break;
                }
                try {
                    // GDT takes the purchase value in hundredths, as the message carries it.
                    JSONObject actionParam = new JSONObject();
                    actionParam.put("value", msg.arg1);
                    GDTAction.logAction("PURCHASE", actionParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
