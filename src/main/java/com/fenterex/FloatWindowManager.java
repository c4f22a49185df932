package com.fenterex;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Holds the floating welfare ball: the window manager of the game activity, the ball and the
 * layout params of its window. ConfigLoader fills the fields; WindowHelper moves the window.
 */
public final class FloatWindowManager {
    private static final FloatWindowManager INSTANCE = new FloatWindowManager();
    public WindowManager windowManager;
    public FloatWelfareView welfareView;
    public WindowManager.LayoutParams layoutParams;

    private FloatWindowManager() {
    }

    public static FloatWindowManager getInstance() {
        return INSTANCE;
    }

    /**
     * A small panel over the game activity (the activity's window manager gives it the token) at
     * the left edge, a third down the screen. It never takes the focus and lets touches outside it
     * through to the game.
     */
    public static WindowManager.LayoutParams buildLayoutParams(Activity activity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        params.y = FloatWelfareView.getScreenHeight(activity) / 3;
        return params;
    }

    /**
     * Adds the ball's window, or only applies the params when it is already added.
     */
    public void attachView(FloatWelfareView view, WindowManager.LayoutParams params) {
        if (windowManager == null || view == null || params == null) {
            return;
        }
        try {
            if (view.getParent() == null) {
                windowManager.addView(view, params);
            } else {
                windowManager.updateViewLayout(view, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the ball inside the screen, e.g. after a rotation.
     */
    public void refreshFrame() {
        if (welfareView == null || layoutParams == null) {
            return;
        }
        DisplayMetrics dm = welfareView.getResources().getDisplayMetrics();
        layoutParams.x = Math.max(0, Math.min(layoutParams.x, dm.widthPixels - welfareView.getWidth()));
        layoutParams.y = Math.max(0, Math.min(layoutParams.y, dm.heightPixels - welfareView.getHeight()));
    }
}
