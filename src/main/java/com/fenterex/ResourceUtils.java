/*
 * Forwards every lookup to ResourceUtil under a second set of method names; getResourceId and
 * getResId both resolve an identifier from a type and a name.
 */
package com.fenterex;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceUtils {

    public static int getResourceId(Context context, String type, String name) {
        return ResourceUtil.getIdentifier(context, type, name);
    }

    public static int getResId(Context context, String type, String name) {
        return ResourceUtil.getIdentifier(context, type, name);
    }

    public static String getString(Context context, String name) {
        return ResourceUtil.getString(context, name);
    }

    /**
     * Returns the colour value, not the resource id, as ResourceUtil.getColor does.
     */
    public static int getColor(Context context, String name) {
        return ResourceUtil.getColor(context, name);
    }

    public static Drawable getDrawable(Context context, String name) {
        return ResourceUtil.getDrawable(context, name);
    }
}
