/*
 * These are plain mutable statics, none of them final, so any code can reassign a key name or
 * cipher setting at runtime, and every later reader sees the new value.
 */
package com.fenterex;

/**
 * 崩溃上报的字段名, 以及渠道信息的解密参数
 */
public class HookConstants {

    public static String KEY_URL = "url";
    public static String KEY_ERROR = "error";
    public static String KEY_TYPE = "type";
    public static String KEY_MANUFACTURER = "manufacturer";
    public static String KEY_MODEL = "model";
    public static String KEY_SCREEN_WIDTH = "screen_width";
    public static String KEY_SCREEN_HEIGHT = "screen_height";
    public static String KEY_OS_VERSION = "os_version";
    public static String KEY_PACKAGE_NAME = "package_name";
    public static String KEY_DEVICE_ID = "device_id";
    public static String KEY_ANDROID_ID = "android_id";

    /**
     * The key algorithm must match the cipher named in the transformation, and CBC mode needs an
     * initialization vector to decrypt.
     */
    public static String desAlgorithm = "DES";
    public static String cipherTransform = "DES/CBC/PKCS5Padding";
    public static String desKey = "ls_refer";
}
