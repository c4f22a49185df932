package com.fenterex;

import java.lang.reflect.Method;

/**
 * Reads an Android system property through reflection, because SystemProperties is not public API.
 */
public final class SystemPropertyUtil {
    public static String getSystemProperty(String key, String defaultValue) {
        String str = null;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method m = cls.getMethod("get", String.class, String.class);
            str = (String) m.invoke(cls, key, defaultValue);
        } catch (Exception e) {
            // property not readable; fall back to an empty string
        }
        // Any reflection failure yields an empty string, not defaultValue.
        if (str == null) {
            str = "";
        }
        return str;
    }
}
