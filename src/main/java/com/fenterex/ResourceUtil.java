package com.fenterex;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks resources up by name in the app package. Names are passed through unchanged, so dotted
 * style names such as "LSDialog.Animation.TopIn" resolve as declared.
 */
public final class ResourceUtil {

    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResId(Context context, String type, String name) {
        return getIdentifier(context, type, name);
    }

    public static int getResource(Context context, String type, String name) {
        return getIdentifier(context, type, name);
    }

    public static String getString(Context context, String name) {
        return context.getResources().getString(getIdentifier(context, "string", name));
    }

    public static String getStringRes(Context context, String name) {
        return getString(context, name);
    }

    /**
     * The colour value (ARGB), not the resource id.
     */
    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getIdentifier(context, "color", name));
    }

    public static int getColorRes(Context context, String name) {
        return getColor(context, name);
    }

    public static Drawable getDrawable(Context context, String name) {
        return context.getResources().getDrawable(getIdentifier(context, "drawable", name));
    }
}
