/*
 * Draws the update button in two looks chosen by state, which AnimButtonLayout sets. States 1 and
 * 3 draw a light track filled from the left up to progress; any other state draws a solid button,
 * dimmed when disabled. setProgress jumps straight to a clamped value, while the animator eases
 * progress toward toProgress over 500 ms, starting from wherever progress is when it starts.
 */
package com.fenterex.lib.views.weidgets.progress_button;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.fenterex.DensityUtil;
import com.fenterex.ResourceUtil;

/**
 * The drawn part of the update button: a rounded button in the theme colour with its label. While
 * downloading (state 1) or paused (state 3) it is a progress bar filling up to progress percent;
 * progressAnimator moves progress to toProgress.
 */
public class AnimDownloadProgressButton extends View {
    public float minProgress = 0f;
    public float maxProgress = 100f;
    public float progress;
    /**
     * The value progressAnimator ends on; setProgress sets it equal to progress.
     */
    public float toProgress;
    public String currentText = "";
    public ValueAnimator progressAnimator;
    int state;
    private float fromProgress;
    private final int themeColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;

    public AnimDownloadProgressButton(Context context) {
        super(context);
        themeColor = ResourceUtil.getColor(context, "ls_theme_color_1");
        radius = DensityUtil.dp2px(context, 22f);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        setMinimumHeight(DensityUtil.dp2px(context, 44f));
        setMinimumWidth(DensityUtil.dp2px(context, 160f));
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Taking the start value here, not at creation, lets a restart mid-run continue
                // from the drawn value instead of jumping.
                fromProgress = progress;
            }
        });
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // From 20 to 60 at fraction 0.5, progress becomes 40.
                progress = fromProgress + (toProgress - fromProgress) * (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setProgress(float progress) {
        // 120 becomes 100 and -5 becomes 0; toProgress follows, so a later animator run holds
        // still unless a new target is set.
        this.progress = Math.max(minProgress, Math.min(progress, maxProgress));
        this.toProgress = this.progress;
        invalidate();
    }

    public void setCurrentText(String text) {
        this.currentText = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes the size the parent gives, or the 160 dp minimum when unspecified. Height is
        // 44 dp unless the parent fixes it, and never goes above an at-most limit.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        boolean progressMode = state == 1 || state == 3;
        // Centres the text vertically: with height 100, ascent -30 and descent 10, the baseline
        // sits at 50 + 10 = 60.
        float textY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        String text = currentText == null ? "" : currentText;
        paint.setAlpha(255);
        if (progressMode) {
            // Light track, the filled part in the theme colour, the label in the theme colour on
            // the track and white on the filled part.
            paint.setColor(themeColor);
            paint.setAlpha(60);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Width 300 at progress 40 of 0 to 100 gives 120 px.
            float right = getWidth() * (progress - minProgress) / (maxProgress - minProgress);
            canvas.save();
            canvas.clipRect(0, 0, right, getHeight());
            // setColor brings back the colour's own alpha, so the fill is not drawn at the track's
            // 60.
            paint.setColor(themeColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            canvas.restore();
            paint.setColor(themeColor);
            // The label is drawn twice: whole in the theme colour, then white only over the filled
            // part, so a letter crossing the edge changes colour there.
            canvas.drawText(text, getWidth() / 2f, textY, paint);
            canvas.save();
            canvas.clipRect(0, 0, right, getHeight());
            paint.setColor(Color.WHITE);
            canvas.drawText(text, getWidth() / 2f, textY, paint);
            canvas.restore();
        } else {
            paint.setColor(themeColor);
            if (!isEnabled()) {
                paint.setAlpha(150);
            }
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, getWidth() / 2f, textY, paint);
        }
    }
}
