package com.fenterex;

import android.view.WindowManager;

/**
 * Moves the welfare ball's window. params is always FloatWindowManager's layoutParams, the one
 * window both classes work on.
 */
public final class WindowHelper {
    private static final WindowHelper INSTANCE = new WindowHelper();
    public WindowManager.LayoutParams params;

    private WindowHelper() {
    }

    public static WindowHelper getInstance() {
        INSTANCE.params = FloatWindowManager.getInstance().layoutParams;
        return INSTANCE;
    }

    /**
     * The ball half-hides only while its window is shown and it is not snapping to an edge.
     */
    public static boolean canAutoHide(FloatWelfareView view) {
        return view != null && view.getParent() != null && view.isShown()
                && (view.animator == null || !view.animator.isRunning());
    }

    public void updateLayout() {
        FloatWindowManager fwm = FloatWindowManager.getInstance();
        if (fwm.windowManager != null && fwm.welfareView != null && fwm.welfareView.getParent() != null && params != null) {
            fwm.windowManager.updateViewLayout(fwm.welfareView, params);
        }
    }
}
