package com.fenterex;

import java.lang.reflect.Method;

/**
 * Reads an Android system property through reflection, because SystemProperties is not public API.
 */
public final class SystemPropertyUtil {
    public static String getSystemProperty(String k, String d) {
        String str = null;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method m = cls.getMethod("get", String.class, String.class);
            str = (String) m.invoke(cls, k, d);
        } catch (Exception e) {
            // property not readable; fall back to an empty string
        }
        // Any reflection failure yields an empty string, not the default d.
        if (str == null) {
            str = "";
        }
        return str;
    }
}
