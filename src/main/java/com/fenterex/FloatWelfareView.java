/*
 * Provides a draggable floating button whose position is stored in the shared WindowHelper params,
 * with x and y relative to the activity's visible display frame. A drag moves the window. On
 * release, a movement within touchSlop counts as a tap, and the button then snaps to the nearer
 * side with a restarted hide timer. After 2500 ms, hideHandler fades the logo to half alpha and,
 * when halfHide is set, slides 60% of the button off the edge and flips the red point toward the
 * visible part. show cancels a pending hide, restores full alpha and refreshes displayFrame, which
 * every position calculation reads.
 */
package com.fenterex;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

public final class FloatWelfareView extends FrameLayout {
    /**
     * Static, so every instance shares it: 15 until a constructor replaces it with 5 dp converted
     * to pixels.
     */
    private static int touchSlop = 15;
    public final Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("RtlHardcoded")
        @Override
        public final void handleMessage(@NonNull final Message msg) {
            super.handleMessage(msg);
            // scheduleHide only ever sends what 1.
            if (msg.what == 1) {
                try {
                    if (WindowHelper.canAutoHide(FloatWelfareView.this)) {
                        // Any alpha other than 1 means the logo has already faded or is fading, so
                        // hiding again would slide the window twice; show resets alpha to 1.
                        if (logoView.getAlpha() != 1) return;
                        if (halfHide) {
                            // For a width of 100 px, distance is 60, so x moves from startX to
                            // startX − 60 on the left side, leaving 40 px on screen.
                            final float distance = getMeasuredWidth() * .6f;
                            if (isOnLeftSide()) {
                                final int startX = WindowHelper.getInstance().params.x;
                                // The fade's own animated fraction drives x, so the slide and the
                                // fade progress together; the overshoot interpolator briefly
                                // carries the fraction past 1, pushing the window past its final x
                                // and back.
                                logoView.animate().alpha(.5f).setInterpolator(overshootInterpolator)
                                        .setDuration(500).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public final void onAnimationUpdate(ValueAnimator animation) {
                                        try {
                                            WindowHelper.getInstance().params.x = Math.round(startX - distance * (float) animation.getAnimatedValue());
                                            WindowHelper.getInstance().updateLayout();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // With the right part left on screen, moving the red point to
                                // RIGHT keeps it visible. Assigning RIGHT outright also drops any
                                // vertical gravity bits.
                                if (redPoint != null && layoutParams != null) {
                                    int gravity = layoutParams.gravity;
                                    if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                                        layoutParams.gravity = Gravity.RIGHT;
                                        redPoint.setLayoutParams(layoutParams);
                                    }
                                }
                            } else {
                                final int startX = WindowHelper.getInstance().params.x;
                                logoView.animate().alpha(0.5f).setInterpolator(overshootInterpolator)
                                        .setDuration(500).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public final void onAnimationUpdate(ValueAnimator animation) {
                                        try {
                                            WindowHelper.getInstance().params.x = Math.round(startX + distance * (float) animation.getAnimatedValue());
                                            WindowHelper.getInstance().updateLayout();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                if (redPoint != null && layoutParams != null) {
                                    int gravity = layoutParams.gravity;
                                    // Mirror of the left case: a right-side button keeps its left
                                    // part visible, so the red point moves to LEFT.
                                    if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                                        layoutParams.gravity = Gravity.LEFT;
                                        redPoint.setLayoutParams(layoutParams);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures are printed and swallowed, so a bad hide leaves the button in place
                    // instead of crashing the main-looper handler.
                    e.printStackTrace();
                }
            }
        }
    };
    private final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private final TimeInterpolator overshootInterpolator = new OvershootInterpolator(3);
    public ValueAnimator animator;
    public OnWelfareClickListener clickListener;
    private float downX, downY;
    private float rawX, rawY;
    private float downRawX, downRawY;
    private View logoView, redPoint;
    private boolean halfHide = false;
    private FrameLayout.LayoutParams layoutParams;
    private final Rect displayFrame = new Rect();
    private final Activity activity;

    public FloatWelfareView(Activity activity) {
        super(activity, null, 0);
        this.activity = activity;
        inflate(getContext(), ResourceUtil.getResId(getContext(), "layout", "ls_view_float_welfare"), this);
        this.logoView = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_float_welfare_logo"));
        this.redPoint = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_float_welfare_red_point"));
        // These are the red point's own FrameLayout params; the hide handler edits and reapplies
        // this same object.
        layoutParams = (LayoutParams) redPoint.getLayoutParams();
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        // Scheduling at construction makes the button fade even if it is never touched.
        scheduleHide();
        touchSlop = DensityUtil.dpToPx(getContext(), 5f);
        // Deferred to a later main-thread turn; until it runs, displayFrame stays empty and
        // isOnLeftSide treats that as the left side.
        post(new Runnable() {
            @Override
            public void run() {
                refreshDisplayFrame();
            }
        });
    }

    /**
     * Moves x to 0 or to the frame width minus the view width, and moves y into range, over 600
     * ms. For example, with startX 500 and endX 0, fraction 0.5 gives x 250.
     */
    private void animateToSide() {
        final int startX = WindowHelper.getInstance().params.x;
        final int startY = WindowHelper.getInstance().params.y;

        final int endX = isOnLeftSide() ? 0 : displayFrame.width() - getMeasuredWidth();
        final float endY = clampY(startY);

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(600);
        animator.setInterpolator(decelerateInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float factorX = (float) animation.getAnimatedValue();
                // startX − (startX − endX) × f yields startX at f = 0 and endX at f = 1; y uses
                // the same fraction, so both axes arrive together.
                WindowHelper.getInstance().params.x = Math.round(startX - (startX - endX) * factorX);
                WindowHelper.getInstance().params.y = Math.round(startY - (startY - endY) * factorX);
                WindowHelper.getInstance().updateLayout();
            }
        });
        animator.start();
    }

    /**
     * Keeps y within 0 to frame height minus view height. With a 2000 px frame and a 150 px view,
     * 1900 becomes 1850 and −20 becomes 0.
     */
    private float clampY(final float y) {
        if (y < 0) return 0;
        else if (y > displayFrame.height() - getMeasuredHeight()) return displayFrame.height() - getMeasuredHeight();
        return y;
    }

    /**
     * Height in pixels from the activity's display metrics, or 1920 when no activity is given.
     */
    public static int getScreenHeight(Activity activity) {
        if (activity != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            return dm.heightPixels;
        }
        return 1920;
    }

    @Override
    public final void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The visible frame can change size with the configuration. show refreshes displayFrame
        // before animateToSide reads it, which puts the button back on an edge inside the new
        // bounds.
        post(new Runnable() {
            @Override
            public void run() {
                show();
                scheduleHide();
                animateToSide();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (event == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Stops the snap animator and the logo fade so neither keeps writing params.x
                // under the finger, and clears the hide timer so the button cannot fade mid-touch.
                if (this.animator != null && animator.isRunning()) {
                    this.animator.cancel();
                }
                logoView.animate().cancel();
                if (this.hideHandler != null) {
                    this.hideHandler.removeCallbacksAndMessages(null);
                }
                show();
                break;
            case MotionEvent.ACTION_UP:
                // 判断抬起时是点击还是拖动
                float disx = Math.abs(downRawX) - Math.abs(event.getRawX());
                float disy = Math.abs(downRawY) - Math.abs(event.getRawY());
                if (Math.abs(disx) < touchSlop && Math.abs(disy) < touchSlop) {
                    // 执行点击事件
                    if (clickListener != null) {
                        // A tap still falls through to scheduleHide and animateToSide below.
                        clickListener.onShow(this);
                    }
                }
                // 执行贴边动画
                scheduleHide();
                animateToSide();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                // downX and downY are the touch offset inside the view, so the grabbed point stays
                // under the finger; subtracting the frame's left and top converts screen
                // coordinates to frame-relative params. rawX 400, downX 30 and left 0 give x 370.
                WindowHelper.getInstance().params.x = Math.round(rawX - downX - displayFrame.left);
                WindowHelper.getInstance().params.y = Math.round(rawY - downY - displayFrame.top);
                WindowHelper.getInstance().updateLayout();
                break;
            default:
                break;
        }
        return true;
    }

    public final void setHalfHide(boolean halfHide) {
        this.halfHide = halfHide;
    }

    public final void setListener(final OnWelfareClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * rawX changes only on ACTION_MOVE, so after a tap with no drag the previous drag's position
     * decides the side.
     */
    protected final boolean isOnLeftSide() {
        return displayFrame.right == 0 || rawX < (displayFrame.centerX());
    }

    public final void show() {
        if (this.hideHandler != null) {
            this.hideHandler.removeCallbacksAndMessages(null);
        }
        // Full alpha re-enables the hide handler, which does nothing unless alpha is exactly 1.
        logoView.setAlpha(1f);
        // 检测刘海屏
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int mode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
            if (WindowHelper.getInstance().params.layoutInDisplayCutoutMode != mode) {
                WindowHelper.getInstance().params.layoutInDisplayCutoutMode = mode;
                WindowHelper.getInstance().updateLayout();
            }
        }
        refreshDisplayFrame();
    }

    @SuppressLint("RtlHardcoded")
    public final void scheduleHide() {
        if (this.hideHandler != null) {
            // A pending timer is not restarted, so repeated calls still fire 2500 ms after the
            // first one; show clears it, so show followed by this call gives a fresh 2500 ms.
            if (!this.hideHandler.hasMessages(1)) {
                this.hideHandler.sendEmptyMessageDelayed(1, 2500);
            }
        }
    }

    public final void setRedPointVisibility(final int visibility) {
        if (redPoint != null) {
            // Posting to the view applies the visibility on its UI thread, so callers on other
            // threads can use this method.
            redPoint.post(new Runnable() {
                @Override
                public void run() {
                    FloatWelfareView.this.redPoint.setVisibility(visibility);
                }
            });
        }
    }

    protected final void refreshDisplayFrame() {
        if (activity == null) return;
        // Fills displayFrame with the activity window's visible area in screen coordinates; a null
        // activity leaves the previous value.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
    }

}
