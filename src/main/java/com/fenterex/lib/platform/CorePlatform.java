/*
 * Replaces exit with message 100, carrying the context, to ExitDialog's handler; superExit still
 * reaches the listener call in BasePlatform.
 */
package com.fenterex.lib.platform;

import android.content.Context;

import com.fenterex.ExitDialog;

/**
 * 退出时先弹出确认框, 确认后才通知游戏
 */
public class CorePlatform extends BasePlatform {

    @Override
    public void exit(Context context) {
        ExitDialog.getInstance().handler.obtainMessage(100, context).sendToTarget();
    }

    public void superExit(Context context) {
        super.exit(context);
    }
}
