/*
 * Singleton gate for the TurboAgent statistics SDK: the constructor probes for the class by name,
 * and isReady combines that result with the public enabled flag and LoginState.ready before
 * onPageResume forwards to TurboAgent.
 */
package com.fenterex;

import android.app.Activity;
import android.content.Context;

import com.kwai.monitor.log.TurboAgent;

/**
 * 帐号激活 - 统计SDK
 **/
public final class TurboTracker {
    /**
     * 是否启用
     */
    public boolean enabled;
    /**
     * 判断有无统计SDK
     */
    public boolean turboAvailable;

    /**
     * 静态内部类单例
     */
    public static final class Holder {
        /**
         * Built when Holder is first used; class initialisation runs this once per class loader.
         */
        private static final TurboTracker INSTANCE = new TurboTracker();

        public static TurboTracker getInstance() {
            return INSTANCE;
        }
    }

    private TurboTracker() {
        try {
            // Probing by name lets the app run without the SDK on the classpath, leaving
            // turboAvailable false.
            Class.forName("com.kwai.monitor.log.TurboAgent");
            this.turboAvailable = true;
        } catch (ClassNotFoundException e) {
            this.turboAvailable = false;
        }
    }

    /**
     * 通知TurboSDK页面进入
     */
    public final void onPageResume(Context context) {
        if (isReady()) {
            // The context must be an Activity; the cast throws ClassCastException otherwise.
            TurboAgent.onPageResume((Activity) context);
        }
    }

    /**
     * 有统计SDK、已启用且已登录时才可用
     */
    public final boolean isReady() {
        return turboAvailable && enabled && LoginState.ready;
    }
}
