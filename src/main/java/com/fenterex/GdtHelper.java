package com.fenterex;

import android.os.Handler;

/**
 * GDT (Tencent ad action) reporting. The reports themselves run on the GDT thread through
 * handler, which ActionLogImp.onCreate creates; messages: 0 start app, 1 register, 2 complete
 * order, 3 purchase with the amount in hundredths in arg1.
 */
public class GdtHelper {
    /**
     * 判断有无GDT SDK
     */
    public static boolean gdtEnabled;
    public static boolean gdtInitialized;
    public Handler handler;
    /**
     * Purchases are reported without their amount when set.
     */
    public boolean notPayAmount;

    static {
        try {
            // Probes the classpath once, so GDTAction is only touched when its class exists.
            Class.forName("com.qq.gdt.action.GDTAction");
            gdtEnabled = true;
        } catch (ClassNotFoundException e) {
            gdtEnabled = false;
        }
    }

    private GdtHelper() {
    }

    public static GdtHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reports an app start, on every create and resume, once GDT is set up.
     */
    public final void refreshGdt() {
        if (gdtEnabled && gdtInitialized && LoginState.ready && handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    static final class InstanceHolder {
        private static final GdtHelper INSTANCE = new GdtHelper();
    }
}
