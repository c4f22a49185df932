/*
 * Re-exports the SdkConstants preference key names, so callers can use either class. Each field
 * copies the SdkConstants field of the same name; dmpLogKey copies lsDmpLogKey instead.
 */
package com.fenterex;

/**
 * 偏好存储用的键名, 与 SdkConstants 是同一套
 */
public class ParamKeys {

    public static final String loginIsAutoKey = SdkConstants.loginIsAutoKey;
    public static final String initRequestPermissionsKey = SdkConstants.initRequestPermissionsKey;
    public static final String userMoneyKey = SdkConstants.userMoneyKey;
    public static final String devAndroidIdKey = SdkConstants.devAndroidIdKey;
    public static final String giftSwitchKey = SdkConstants.giftSwitchKey;
    public static final String obtainMacKey = SdkConstants.obtainMacKey;
    public static final String loginVeryokenKey = SdkConstants.loginVeryokenKey;
    public static final String userIdcardKey = SdkConstants.userIdcardKey;
    public static final String loginTimeKey = SdkConstants.loginTimeKey;
    public static final String moreSwitchKey = SdkConstants.moreSwitchKey;
    /**
     * The one field whose name differs from its SdkConstants source.
     */
    public static final String dmpLogKey = SdkConstants.lsDmpLogKey;
}
