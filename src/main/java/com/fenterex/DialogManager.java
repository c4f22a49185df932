/*
 * Keeps a process-wide cache of NoticeDialog instances keyed by DialogType and then by an integer
 * slot. A repeat showDialog call for the same type, slot and context reloads the URL into the
 * cached dialog instead of building a new one. New dialogs are prepared with a full-screen window
 * before being cached.
 */
package com.fenterex;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class DialogManager {
    private static volatile DialogManager instance;

    private DialogManager() {
        dialogs = new HashMap<DialogType, SparseArray<NoticeDialog>>();
    }

    /**
     * Double-checked locking: because the field is volatile, a thread that sees a non-null
     * instance also sees its constructed map.
     */
    public static DialogManager getInstance() {
        if (instance == null) {
            synchronized (DialogManager.class) {
                if (instance == null) {
                    instance = new DialogManager();
                }
            }
        }
        return instance;
    }

    public Map<DialogType, SparseArray<NoticeDialog>> dialogs;

    public enum DialogType {
        INIT,
        REGISTER,
        LOGIN,
        ORDER,
    }

    /**
     * On Lollipop and later, create() builds the window without showing it, and the window is then
     * stretched to fill its parent. On earlier versions the dialog is shown at 0 by 0 and
     * dismissed by a task posted to rootView. The full-size layout is set right away, before that
     * posted dismiss runs.
     */
    private void prepareDialog(final NoticeDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
            Window window = dialog.getWindow();
            if (null != window) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
        } else {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(0, 0);
            }
            dialog.show();
            dialog.rootView.post(new Runnable() {
                @Override
                public final void run() {
                    dialog.dismiss();
                }
            });
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Nullable
    public final NoticeDialog showDialog(Context context, DialogType type, int idx, String url) {
        NoticeDialog dialog = null;
        try {
            // A null context or an empty URL returns null without touching the cache.
            if (context == null || TextUtils.isEmpty(url)) {
                return null;
            }
            if (!dialogs.containsKey(type)) {
                dialog = new NoticeDialog(context);
                dialog.url = url;
                // ORDER dialogs get disableCancel before they are prepared.
                if (type == DialogType.ORDER) {
                    dialog.disableCancel();
                }
                prepareDialog(dialog);
                SparseArray<NoticeDialog> dialogsOfType = new SparseArray<NoticeDialog>();
                dialogsOfType.put(idx, dialog);
                dialogs.put(type, dialogsOfType);
            } else {
                SparseArray<NoticeDialog> dialogsOfType = dialogs.get(type);
                // A new dialog is built when the type has no array, the slot is empty, or the
                // cached dialog's ContextWrapper wraps a different base context. Example: (ctxA,
                // INIT, 0, u1) then (ctxA, INIT, 0, u2) loads u2 into the same dialog, while
                // (ctxB, INIT, 0, u3) builds a new one and overwrites slot 0.
                if ((dialogsOfType == null) || (dialogsOfType.indexOfKey(idx) < 0)
                        || ((ContextWrapper) dialogsOfType.get(idx).getContext()).getBaseContext() != context) {
                    dialog = new NoticeDialog(context);
                    dialog.url = url;
                    if (type == DialogType.ORDER) {
                        dialog.disableCancel();
                    }
                    prepareDialog(dialog);
                    if (null != dialogsOfType) {
                        dialogsOfType.put(idx, dialog);
                    } else {
                        dialogsOfType = new SparseArray<NoticeDialog>();
                        dialogsOfType.put(idx, dialog);
                        dialogs.put(type, dialogsOfType);
                    }
                } else {
                    dialog = dialogsOfType.get(idx);
                    dialog.loadUrl(url);
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed. The method returns whatever dialog had been assigned by
            // then, which is null if the failure came before assignment.
            e.printStackTrace();
        }
        return dialog;
    }
}
