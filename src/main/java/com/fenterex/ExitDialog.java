/*
 * Shows a confirm dialog asking whether to quit the game, built once and reused while the caller's
 * context stays the same. Requests arrive either directly or as messages to handler on the main
 * looper. Code 100 always shows the dialog, and code 102 hands the exit to GameCore.sdkapi when
 * one is set. Confirming routes the exit to sdkapi or, without one, to the CoreData listener.
 */
package com.fenterex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.platform.CorePlatform;

/**
 * 游戏退出弹窗的管理类
 */
public final class ExitDialog {
    /**
     * Created lazily under the class lock in getInstance, so every caller shares one dialog.
     */
    private static ExitDialog instance = null;

    private AlertDialog dialog;

    private ExitDialog() {
    }

    public synchronized static ExitDialog getInstance() {
        if (instance == null) {
            instance = new ExitDialog();
        }
        return instance;
    }

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // Messages whose obj is not a Context are dropped, since both paths need one
                    // to show the dialog or to exit.
                    if (!(msg.obj instanceof Context)) return;
                    showExitDialog((Context) msg.obj);
                    break;
                case 102:
                    if (!(msg.obj instanceof Context)) return;
                    if (GameCore.sdkapi != null) {
                        GameCore.sdkapi.exit((Context) msg.obj);
                        return;
                    }
                    showExitDialog((Context) msg.obj);
                    break;
                default:break;
            }
        }
    };

    public final void showExitDialog(final Context context) {
        // The cached dialog is rebuilt only for a new context. Its stored context may be the
        // caller's context directly or one wrapped in a ContextThemeWrapper, and both count as the
        // same.
        if (dialog == null
            || (dialog.getContext() != context
                && (!(dialog.getContext() instanceof ContextThemeWrapper)
                || ((ContextThemeWrapper) dialog.getContext()).getBaseContext() != context)
            )) {
            String tips = "您确定退出游戏吗？";
            dialog = new AlertDialog.Builder(context,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                    .setMessage(tips)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (GameCore.sdkapi == null) {
                                if (CoreData.getInstance().getListener() != null)
                                    CoreData.getInstance().getListener().exit();
                                return;
                            }
                            if (GameCore.sdkapi instanceof CorePlatform) {
                                ((CorePlatform) GameCore.sdkapi).superExit(context);
                            }
                            else {
                                GameCore.sdkapi.exit(context);
                            }
                        }
                    }).setNegativeButton("取消", null).create();
        }
        dialog.show();
    }
}
