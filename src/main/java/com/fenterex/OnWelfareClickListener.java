package com.fenterex;

/**
 * Listener of the floating welfare ball: onShow when the ball is tapped, onClose when its page
 * is given up.
 */
public interface OnWelfareClickListener {
    void onShow(FloatWelfareView view);

    void onClose();
}
