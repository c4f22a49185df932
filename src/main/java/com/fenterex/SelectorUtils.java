/*
 * Static wrapper that returns DrawableFactory's pressable background and cannot be instantiated.
 */
package com.fenterex;

import android.graphics.drawable.Drawable;

public final class SelectorUtils {

    private SelectorUtils() {
    }

    /**
     * Each call returns whatever DrawableFactory builds for a pressable background.
     */
    public static Drawable createPressedBackground() {
        return DrawableFactory.createPressableBackground();
    }
}
