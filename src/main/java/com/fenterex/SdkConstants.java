/*
 * Exposes a set of public string keys, each built by decoding a byte array from the nested
 * KeyBytes class as UTF-8. The decoding runs once, when SdkConstants is first initialised. Reading
 * any of its fields triggers KeyBytes initialisation before the String is built, so each array is
 * ready when it is decoded. Each public field pairs with exactly one array by name, and the two
 * lists are declared in different orders. Since each field names its array directly, that order
 * does not matter.
 */
package com.fenterex;

import java.nio.charset.StandardCharsets;

/**
 * Holds only static final fields. Each value is a new String object, not an interned literal, so
 * compare keys with equals rather than ==.
 */
public final class SdkConstants {
    /**
     * Every byte in the KeyBytes arrays is below 128, so UTF-8 decoding turns each byte into
     * exactly one character. The key length therefore equals the array length.
     */
    public static final String lsDmpLogKey = new String(KeyBytes.lsDmpLogBytes, StandardCharsets.UTF_8);
    public static final String lsPayFrequencyKey = new String(KeyBytes.lsPayFrequencyBytes, StandardCharsets.UTF_8);
    public static final String linkPrefsKey = new String(KeyBytes.linkPrefsBytes, StandardCharsets.UTF_8);
    public static final String userIdcardKey = new String(KeyBytes.userIdcardBytes, StandardCharsets.UTF_8);
    public static final String userMoneyKey = new String(KeyBytes.userMoneyBytes, StandardCharsets.UTF_8);
    public static final String loginNicknameKey = new String(KeyBytes.loginNicknameBytes, StandardCharsets.UTF_8);
    public static final String loginAccountKey = new String(KeyBytes.loginAccountBytes, StandardCharsets.UTF_8);
    public static final String loginUidKey = new String(KeyBytes.loginUidBytes, StandardCharsets.UTF_8);
    public static final String loginPwdKey = new String(KeyBytes.loginPwdBytes, StandardCharsets.UTF_8);
    public static final String loginGameNameKey = new String(KeyBytes.loginGameNameBytes, StandardCharsets.UTF_8);
    public static final String loginTokenKey = new String(KeyBytes.loginTokenBytes, StandardCharsets.UTF_8);
    public static final String loginCodeKey = new String(KeyBytes.loginCodeBytes, StandardCharsets.UTF_8);
    public static final String loginIsAutoKey = new String(KeyBytes.loginIsAutoBytes, StandardCharsets.UTF_8);
    public static final String loginVeryokenKey = new String(KeyBytes.loginVeryokenBytes, StandardCharsets.UTF_8);
    public static final String myOnlineKey = new String(KeyBytes.myOnlineBytes, StandardCharsets.UTF_8);
    public static final String gmSwitchKey = new String(KeyBytes.gmSwitchBytes, StandardCharsets.UTF_8);
    public static final String moreSwitchKey = new String(KeyBytes.moreSwitchBytes, StandardCharsets.UTF_8);
    public static final String giftSwitchKey = new String(KeyBytes.giftSwitchBytes, StandardCharsets.UTF_8);
    public static final String loginTimeKey = new String(KeyBytes.loginTimeBytes, StandardCharsets.UTF_8);
    public static final String devMacKey = new String(KeyBytes.devMacBytes, StandardCharsets.UTF_8);
    public static final String devImeiKey = new String(KeyBytes.devImeiBytes, StandardCharsets.UTF_8);
    public static final String obtainImeiKey = new String(KeyBytes.obtainImeiBytes, StandardCharsets.UTF_8);
    public static final String obtainImei2Key = new String(KeyBytes.obtainImei2Bytes, StandardCharsets.UTF_8);
    public static final String obtainAndroidIdKey = new String(KeyBytes.obtainAndroidIdBytes, StandardCharsets.UTF_8);
    public static final String obtainMacKey = new String(KeyBytes.obtainMacBytes, StandardCharsets.UTF_8);
    public static final String devAndroidIdKey = new String(KeyBytes.devAndroidIdBytes, StandardCharsets.UTF_8);
    public static final String devOaidKey = new String(KeyBytes.devOaidBytes, StandardCharsets.UTF_8);
    public static final String fileMd5Key = new String(KeyBytes.fileMd5Bytes, StandardCharsets.UTF_8);
    public static final String devImei2Key = new String(KeyBytes.devImei2Bytes, StandardCharsets.UTF_8);
    public static final String lsDevKey = new String(KeyBytes.lsDevBytes, StandardCharsets.UTF_8);
    public static final String initRequestPermissionsKey = new String(KeyBytes.initRequestPermissionsBytes, StandardCharsets.UTF_8);
    /**
     * Package-private, so the raw arrays are reachable only inside com.fenterex, while the decoded
     * strings above are public. Adding a key means adding an array here and a matching field in
     * SdkConstants.
     */
    static final class KeyBytes {
        /**
         * 12 bytes, so obtainImei2Key is 12 characters long. Its first 11 bytes are the same as
         * obtainImeiBytes, with one extra byte at the end.
         */
        static final byte[] obtainImei2Bytes = {111, 98, 116, 97, 105, 110, 95, 105, 109, 101, 105, 50};
        static final byte[] loginTimeBytes = {108, 111, 103, 105, 110, 95, 116, 105, 109, 101};
        static final byte[] loginIsAutoBytes = {108, 111, 103, 105, 110, 95, 105, 115, 97, 117, 111, 116, 111};
        static final byte[] fileMd5Bytes = {102, 105, 108, 101, 95, 109, 100, 53};
        static final byte[] loginAccountBytes = {108, 111, 103, 105, 110, 95, 97, 99, 99, 111, 117, 110, 116};
        static final byte[] loginNicknameBytes = {108, 111, 103, 105, 110, 95, 110, 105, 99, 107, 110, 97, 109, 101};
        static final byte[] lsDmpLogBytes = {108, 115, 95, 100, 109, 112, 95, 108, 111, 103};
        static final byte[] linkPrefsBytes = {108, 105, 110, 107, 95, 112, 114, 101, 102, 115};
        static final byte[] loginCodeBytes = {108, 111, 103, 105, 110, 95, 99, 111, 100, 101};
        static final byte[] loginUidBytes = {108, 111, 103, 105, 110, 95, 117, 105, 100};
        static final byte[] loginPwdBytes = {108, 111, 103, 105, 110, 95, 112, 119, 100};
        static final byte[] devMacBytes = {100, 101, 118, 95, 109, 97, 99};
        static final byte[] obtainAndroidIdBytes = {111, 98, 116, 97, 105, 110, 95, 97, 110, 100, 114, 111, 105, 100, 95, 105, 100};
        static final byte[] obtainMacBytes = {111, 98, 116, 97, 105, 110, 95, 109, 97, 99};
        /**
         * The shortest array, at 6 bytes, which gives lsDevKey a length of 6.
         */
        static final byte[] lsDevBytes = {108, 115, 95, 100, 101, 118};
        static final byte[] loginGameNameBytes = {108, 111, 103, 105, 110, 95, 103, 97, 109, 101, 110, 97, 109, 101};
        static final byte[] gmSwitchBytes = {103, 109, 95, 115, 119, 105, 116, 99, 104};
        static final byte[] lsPayFrequencyBytes = {108, 115, 95, 112, 97, 121, 95, 102, 114, 101, 113, 117, 101, 110, 99, 121};
        static final byte[] obtainImeiBytes = {111, 98, 116, 97, 105, 110, 95, 105, 109, 101, 105};
        /**
         * The longest array, at 24 bytes, which gives initRequestPermissionsKey a length of 24.
         */
        static final byte[] initRequestPermissionsBytes = {105, 110, 105, 116, 95, 114, 101, 113, 117, 101, 115, 116, 95, 112, 101, 114, 109, 105, 115, 115, 105, 111, 110, 115};
        static final byte[] loginVeryokenBytes = {108, 111, 103, 105, 110, 95, 118, 101, 114, 121, 111, 107, 101, 110};
        static final byte[] userIdcardBytes = {117, 115, 101, 114, 95, 105, 100, 99, 97, 114, 100};
        static final byte[] devImeiBytes = {100, 101, 118, 95, 105, 109, 101, 105};
        static final byte[] devOaidBytes = {100, 101, 118, 95, 111, 97, 105, 100};
        static final byte[] userMoneyBytes = {117, 115, 101, 114, 95, 109, 111, 110, 101, 121};
        static final byte[] devAndroidIdBytes = {100, 101, 118, 95, 97, 110, 100, 114, 111, 105, 100, 95, 105, 100};
        static final byte[] loginTokenBytes = {108, 111, 103, 105, 110, 95, 116, 111, 107, 101, 110};
        /**
         * The same 8 bytes as devImeiBytes plus one trailing byte, so devImei2Key and devImeiKey
         * share an 8-character prefix.
         */
        static final byte[] devImei2Bytes = {100, 101, 118, 95, 105, 109, 101, 105, 50};
        static final byte[] moreSwitchBytes = {109, 111, 114, 101, 95, 115, 119, 105, 116, 99, 104};
        static final byte[] giftSwitchBytes = {103, 105, 102, 116, 95, 115, 119, 105, 116, 99, 104};
        static final byte[] myOnlineBytes = {109, 121, 95, 111, 110, 108, 105, 110, 101};
    }
}
