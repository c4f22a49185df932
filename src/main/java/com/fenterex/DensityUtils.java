/*
 * Two dp-to-pixel conversions that both call DensityUtil.dip2px, which rounds to the nearest
 * pixel.
 */
package com.fenterex;

import android.content.Context;

public final class DensityUtils {

    public static int dp2px(Context context, float dpValue) {
        return DensityUtil.dip2px(context, dpValue);
    }

    public static int dipToPx(Context context, float dpValue) {
        return DensityUtil.dip2px(context, dpValue);
    }
}
