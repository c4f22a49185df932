package com.fenterex;

import android.content.res.Resources;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Short sideways shake telling the user an input was refused. One instance can be started again.
 */
public class ShakeAnimation extends TranslateAnimation {

    public ShakeAnimation() {
        super(0, 8 * Resources.getSystem().getDisplayMetrics().density, 0, 0);
        setInterpolator(new CycleInterpolator(4));
        setDuration(400);
    }
}
