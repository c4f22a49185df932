/*
 * Shows short toasts, either at once on the calling thread or later on the main thread.
 */
package com.fenterex.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtil {

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 在主线程延迟 delayMillis 毫秒后提示
     */
    public static void toastDelayed(final Context context, final String msg, long delayMillis) {
        // Posting to the main looper lets callers on any thread ask for a toast; the context is
        // held until the toast shows.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast(context, msg);
            }
        }, delayMillis);
    }
}
