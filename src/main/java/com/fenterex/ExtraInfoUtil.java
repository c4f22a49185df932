/*
 * Returns the phone number by calling DeviceInfoUtil.getPhoneNumber.
 */
package com.fenterex;

import android.content.Context;

public final class ExtraInfoUtil {

    public static String getPhoneNumber(Context context) {
        return DeviceInfoUtil.getPhoneNumber(context);
    }
}
