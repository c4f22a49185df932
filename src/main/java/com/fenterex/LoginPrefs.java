/*
 * Wraps the typed getters and setters of PreferenceUtils with one fixed SdkConstants key per login
 * value, so callers pass only a context and the value. The string getters pass "" as the default
 * for a missing entry. The password is stored compressed and read back through ZipString, and the
 * two scoped setters build their key from a suffix.
 */
package com.fenterex;

import android.content.Context;

import com.fenterex.lib.utils.ZipString;

/**
 * 登录相关偏好读写工具
 */
public final class LoginPrefs extends PreferenceUtils {

    public static String getLastLoginName(Context context) {
        return getString(context, SdkConstants.lsDevKey, "");
    }

    public static void setLastLoginName(Context context, String name) {
        putString(context, SdkConstants.lsDevKey, name);
    }

    public static String getLastUid(Context context) {
        return getString(context, SdkConstants.loginAccountKey, "");
    }

    public static void setLastUid(Context context, String uid) {
        putString(context, SdkConstants.loginAccountKey, uid);
    }

    public static void setLastAccount(Context context, String account) {
        putString(context, SdkConstants.lsDmpLogKey, account);
    }

    public static void setLoginFlag(Context context, boolean status) {
        putBoolean(context, SdkConstants.lsPayFrequencyKey, status);
    }

    /**
     * Works as a counter in storage: below 2, the count is incremented and true returned. With a
     * stored 0, the first call writes 1, the second writes 2, and every later call returns false
     * without writing.
     */
    public static boolean isQueryAllowed(Context context) {
        int rate = getInt(context, SdkConstants.devImeiKey);
        if (rate < 2) {
            putInt(context, SdkConstants.devImeiKey, rate + 1);
            return true;
        }
        return false;
    }

    public static String getLastAccount(Context context) {
        return getString(context, SdkConstants.lsDmpLogKey, "");
    }

    /**
     * Stores the compressed form under loginCodeKey. getUnzippedPassword reads that same key
     * and reverses the compression, so the two methods must keep the same key and codec.
     */
    public static void setZippedPassword(Context context, String password) {
        String zippedJson = ZipString.json2ZipString(password);
        putString(context, SdkConstants.loginCodeKey, zippedJson);
    }

    public static void setAutoLogin(Context context, boolean status) {
        putBoolean(context, SdkConstants.loginGameNameKey, status);
    }

    public static String getUnzippedPassword(Context context) {
        return ZipString.zipString2Json(getString(context, SdkConstants.loginCodeKey, ""));
    }

    public static void setAccountJson(Context context, String json) {
        putString(context, SdkConstants.fileMd5Key, json);
    }

    /**
     * The key is obtainImeiKey, an underscore, then scopeKey, so each scope gets its own entry;
     * for scopeKey "a" the name ends in "_a".
     */
    public static void setScopedLong(Context context, String scopeKey, long value) {
        putLong(context, SdkConstants.obtainImeiKey + "_" + scopeKey, value);
    }

    /**
     * Uses the same key pattern as setScopedLong, so one scopeKey names the same entry in both.
     */
    public static void setScopedString(Context context, String scopeKey, String value) {
        putString(context, SdkConstants.obtainImeiKey + "_" + scopeKey, value);
    }

    /**
     * FastLoginDialog clears this flag on every failed automatic login.
     */
    public static void setPolicyAccepted(Context context, boolean status) {
        putBoolean(context, SdkConstants.obtainAndroidIdKey, status);
    }

    public static String getLastPassword(Context context) {
        return getString(context, SdkConstants.linkPrefsKey, "");
    }

    public static void setLastToken(Context context, String token) {
        putString(context, SdkConstants.loginNicknameKey, token);
    }

    public static void setRemember(Context context, boolean status) {
        putBoolean(context, SdkConstants.gmSwitchKey, status);
    }

}
