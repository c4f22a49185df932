/*
 * Reports a connection whenever NetworkUtil returns any code other than -1; isConnected is the
 * same check.
 */
package com.fenterex;

import android.content.Context;

public final class NetworkChecker {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.getNetworkType(context) != -1;
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }
}
