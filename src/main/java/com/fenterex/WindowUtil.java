package com.fenterex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fenterex.lib.CoreData;

/**
 * Window setup for the SDK's dialogs and activities. A dialog shown over the game would take the
 * focus and bring the system bars back, so it is shown unfocusable, takes over the game's system
 * UI flags and only then becomes focusable.
 */
public final class WindowUtil {

    /**
     * Before Dialog.show(): the window must not take the focus yet.
     */
    public static void beforeShow(Window window) {
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * After Dialog.show(): copies the game activity's system UI flags (full screen, hidden
     * navigation) to the dialog.
     */
    public static void afterShow(Window window) {
        Activity activity = CoreData.getInstance().getActivity();
        if (window != null && activity != null && activity.getWindow() != null) {
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    /**
     * Last step: the dialog may take the focus again, so it gets key and back events.
     */
    public static void completeShow(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Full-window dialog (splash) with the game's system UI flags.
     */
    public static void adjustWindow(Window window) {
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        afterShow(window);
    }

    /**
     * Lays the activity out under a transparent status bar.
     */
    public static void applyTransparentStatus(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
