package com.fenterex;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Button backgrounds built in code. They take no Context, so sizes use the system density.
 */
public final class DrawableFactory {

    private DrawableFactory() {
    }

    /**
     * Outlined, rounded background of the secondary buttons under the login forms ("快速游戏",
     * "手机登录", "已有账号"). Pressed fills light grey.
     */
    public static Drawable createButtonBackground() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        float radius = 3 * density;
        int stroke = Math.max(1, (int) density);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(Color.WHITE);
        normal.setStroke(stroke, 0xFFDDDDDD);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(radius);
        pressed.setColor(0xFFEEEEEE);
        pressed.setStroke(stroke, 0xFFDDDDDD);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * PhoneLoginView's "ls_tv_fast_game" and "ls_tv_have_acc" are the same kind of button as
     * AccountLoginView's, so they get the same background.
     */
    public static Drawable createDrawable() {
        return createButtonBackground();
    }

    /**
     * Flat text button in a dialog's button row: clear, translucent grey while pressed.
     */
    public static Drawable createPressableBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x1F000000));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }
}
