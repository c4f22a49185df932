/*
 * Gathers device, network and app facts for an Android app and turns some of them into a stable
 * device id. Most hardware identifiers (MAC, IMEI, second-slot IMEI, Android id) are read once,
 * then cached in LoginPrefs and served from there. Live reads are limited either by a
 * per-identifier counter or by LoginPrefs.isQueryAllowed. getDeviceId sits on top: it reuses a
 * stored id when one exists, and otherwise combines getImei, getImeiByReflection, getMacAddress
 * and a phone number and hashes them with md5. The other methods are standalone helpers for
 * formatting, package metadata, the clipboard and launching apps, and every one catches its own
 * exceptions.
 */
package com.fenterex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.utils.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

public final class DeviceInfoUtil {


    /**
     * 获取当前连接的wifi名称
     */
    public static String getWifiSsid(Context context) {
        // Stays null if any system call throws, for example when there is no connection info, and
        // is then turned into "".
        String wifiSsid = null;
        try {
            Context applicationContext = context.getApplicationContext();
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            wifiSsid = connectionInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wifiSsid == null) {
            wifiSsid = "";
        }
        // On API 17 and above the SSID comes wrapped in double quotes, so "\"HomeNet\"" becomes
        // "HomeNet"; a value without both quotes is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
            wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
        }

        // The platform placeholder for an unavailable SSID is reported as an empty string, the
        // same as no Wi-Fi.
        if ("<unknown ssid>".equals(wifiSsid)) {
            wifiSsid = "";
        }
        return wifiSsid;
    }

    /**
     * @param context
     * @return 获取IP地址
     */
    public static String getLocalIpAddress(Context context) {
        // Stays null when there is no active connection, when the network type is neither mobile
        // nor Wi-Fi, or when a call throws.
        String ipAddress = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                System.out.println("当前无网络连接,请在设置中打开网络");
            } else {
                // 2.1、当前使用2G/3G/4G网络
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Scans every interface, not only the cellular one, and returns the first
                    // non-loopback IPv4 address found.
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                            .hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                                .hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                ipAddress = inetAddress.getHostAddress();
                                return ipAddress;
                            }
                        }
                    }
                }
                // 2.2、当前使用无线网络
                else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddressInt = wifiInfo.getIpAddress();
                    ipAddress = (ipAddressInt & 0xFF) + "." + ((ipAddressInt >> 8) & 0xFF) + "."
                            + ((ipAddressInt >> 16) & 0xFF) + "." + (ipAddressInt >> 24 & 0xFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * 获取AppName
     */
    public static String getAppName(Context context) {
        String name = "";
        try {
            // Any Throwable, including an Error, is swallowed and leaves the name as "".
            name = String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Throwable e) {
        }
        return name;
    }


    /**
     * MAC地址
     */
    public static String getMacAddress(Context context) {
        // A cached non-empty MAC is returned at once and uses up none of the query budget.
        String macAdress = LoginPrefs.getString(context, ParamKeys.initRequestPermissionsKey, "");
        if (!TextUtils.isEmpty(macAdress)) {
            return macAdress;
        }

        boolean queryAllowed = true;
        // 限制查询次数
        int count = LoginPrefs.getInt(context, ParamKeys.userMoneyKey);
        if (count < 2) {
            LoginPrefs.putInt(context, ParamKeys.userMoneyKey, count + 1);
            queryAllowed = true;
        } else {
            queryAllowed = false;
        }

        if (!queryAllowed) {
            return macAdress;
        }

        try {
            // Tries eth1 first and then wlan0. If neither interface exists, it falls back to the
            // interface that holds the first non-loopback IPv4 address.
            NetworkInterface ni = NetworkInterface.getByName("eth1");
            if (ni == null) {
                ni = NetworkInterface.getByName("wlan0");
            }

            if (ni == null) {
                macAdress = getMacFromInterface();
            } else {
                StringBuilder sb = new StringBuilder();

                // This may be null for some interfaces. The loop below would then throw, and the
                // catch falls back to getMacFromInterface.
                byte[] bytes = ni.getHardwareAddress();

                for (byte b : bytes) {
                    // Each byte is written as two uppercase hex digits plus a colon, so {0x1A,
                    // 0x2B} builds "1A:2B:" and the trailing colon is cut next.
                    sb.append(String.format("%02X:", b));
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                macAdress = sb.toString();
            }
        } catch (Exception e) {
            macAdress = getMacFromInterface();
        }

        // The value is cached even when it is empty. A later call still queries again while the
        // counter allows it, because the cache check skips empty values.
        LoginPrefs.putString(context, ParamKeys.initRequestPermissionsKey, macAdress);
        return macAdress;
    }

    /**
     * @param context
     * @return 获取当前网络类型
     */
    public static String getNetworkTypeName(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network throws here, and the catch turns it into the literal "NULL".
            return networkInfo.getTypeName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "NULL";
    }

    /**
     * Returns the first address, across all interfaces, that is not loopback and has no colon in
     * its text (so IPv6 forms are excluded), or null if none is found.
     */
    private static InetAddress findNonLoopbackAddress() {
        InetAddress inetAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostAddress().contains(":")) {
                        break;
                    } else {
                        // Resetting to null on each rejected address lets the outer check tell
                        // "found" apart from "reached the end of this interface".
                        inetAddress = null;
                    }
                }
                // Ends the outer loop too once a match is found, so only the first matching
                // address is kept.
                if (inetAddress != null) {
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    /**
     * Asks for every launcher activity on the device and keeps the first one in this app's own
     * package. Returns null when the app has no launcher entry.
     */
    @Nullable
    public static ActivityInfo getLauncherActivityInfo(Context context) {
        Intent entryIntent = new Intent(Intent.ACTION_MAIN);
        entryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        String selfPackage = context.getPackageName();

        List<ResolveInfo> list = pm.queryIntentActivities(entryIntent, 0);
        for (ResolveInfo resolveInfo : list) {
            String pkgName = resolveInfo.activityInfo.packageName;
            if (pkgName.equals(selfPackage)) {
                return resolveInfo.activityInfo;
            }
        }
        return null;
    }

    public static String getAndroidId(Context context) {
        // Same pattern as the other identifiers: the cache is checked first, and a live read
        // happens only when LoginPrefs.isQueryAllowed permits it.
        String id = LoginPrefs.getString(context, ParamKeys.devAndroidIdKey, "");

        if (!TextUtils.isEmpty(id)) return id;

        if (!LoginPrefs.isQueryAllowed(context)) {
            return id;
        }

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(androidId)) {
                // Falls back to the System settings table only when the Secure table gives back an
                // empty value.
                androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            }

            if (!TextUtils.isEmpty(androidId)) {
                id = androidId;
                LoginPrefs.putString(context, ParamKeys.devAndroidIdKey, id);
                return id;
            }
        } catch (Exception e) {
        }

        // An empty or failed read is not cached, so the next allowed call tries again.
        return "";
    }


    public static Spanned fromHtml(String html) {
        Spanned result;
        // API 24 and above needs an explicit mode flag. Older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }


    /**
     * Builds six independent digits, each from 0 to 9, so leading zeros are kept: "043921" is
     * possible, out of 10^6 codes.
     */
    public static String generateRandomCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder codeBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            codeBuilder.append(random.nextInt(10));
        }
        return codeBuilder.toString();
    }

    /**
     * 获取devid = md5（imei + imeiReflection + macAddress + phonenum + "53aea7b28c16f31789540f516c73adf5"）
     * 若上面参数全部获取不到，那md5的结果＝uuid + "53aea7b28c16f31789540f516c73adf5"(md5加密后)
     */
    public static String getDeviceId(Context context) {
        // Looks up the id in three steps: the PreferenceUtils cache, then the first DevInfo record
        // from DevInfoStore (which is copied back into the cache), and only then a fresh
        // calculation.
        String mdevid = PreferenceUtils.getString(context, ParamKeys.giftSwitchKey, "");
        if (!TextUtils.isEmpty(mdevid)) {
            return mdevid;
        } else {
            List<DevInfo> devInfoList = DevInfoStore.readDevInfoList();
            if (devInfoList != null && devInfoList.size() != 0) {
                mdevid = devInfoList.get(0).getDev();
            }
            if (!TextUtils.isEmpty(mdevid)) {
                PreferenceUtils.putString(context, ParamKeys.giftSwitchKey, mdevid);
                return mdevid;
            }
        }

        // Each of these reads may use up its own query budget or cache a value as a side effect,
        // so calling getDeviceId counts against getImei and getMacAddress limits.
        String imei = getImei(context);
        String imeiReflection = getImeiByReflection(context);
        String macAddress = getMacAddress(context);
        String phonenum = ExtraInfoUtil.getPhoneNumber(context);

        // A UUID is used only when no phone number, no usable MAC (empty or one of the two listed
        // values) and neither IMEI are available. Because the UUID is random, that id changes on
        // every call unless it gets saved.
        if (TextUtils.isEmpty(phonenum) && (TextUtils.isEmpty(macAddress) || "02:00:00:00:00:02".equals(macAddress)
                || "02:00:00:00:00:00".equals(macAddress)) && TextUtils.isEmpty(imei) && TextUtils.isEmpty(imeiReflection)) {

            String uuid = UUID.randomUUID().toString();
            mdevid = uuid + "53aea7b28c16f31789540f516c73adf5";
        } else {

            mdevid = imei + imeiReflection + macAddress + phonenum + "53aea7b28c16f31789540f516c73adf5";
        }

        // md5 returns lowercase hex already. A non-empty input always gives a 32-character id
        // here, because the suffix keeps the string from being empty.
        mdevid = md5(mdevid).toLowerCase();
        // The id is saved to both stores only when GameCore.sdkCommonParams is set. Otherwise it
        // is recalculated on each call.
        if (GameCore.sdkCommonParams != null) {
            PreferenceUtils.putString(context, ParamKeys.giftSwitchKey, mdevid);
            DevInfo devInfo = new DevInfo();
            devInfo.setDev(mdevid);
            devInfo.setDevImei(imei);
            DevInfoStore.saveDevInfo(devInfo);
        }
        return mdevid;
    }

    public static String getSignatureHash(Context context, String algorithm) {
        String sign = "";
        try {
            Signature sig;
            // API 28 and above reads signers through signingInfo; older releases use the
            // signatures array. Either way only the first signer is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){

                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signatures  = pi.signingInfo.getApkContentsSigners();
                sig = signatures[0];

            }else {

                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                sig = pi.signatures[0];
            }
            byte[] signature = sig.toByteArray();
            // The algorithm name is passed straight to MessageDigest. An unknown name throws, and
            // the method returns "".
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(signature);
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Hex is uppercase and each byte is zero-padded, so byte 0x0A becomes "0A" and the
                // output has two characters per digest byte.
                String hex = Integer.toHexString(0xFF & b).toUpperCase(Locale.US);
                if (hex.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }
            sign = hexString.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return sign;
    }

    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        String result = tz.getDisplayName(false, TimeZone.SHORT);
        // This one localized display name is replaced with the fixed string "GMT+08:00". Every
        // other name is returned unchanged.
        if (result.contentEquals("格林尼治标准时间")) {
            return "GMT+08:00";
        }
        return result;
    }

    public static String getVersionName(Context context) {
        // This default is returned only when the package lookup throws NameNotFoundException.
        String versionName = "1.0.0.0";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static String formatLoginTime(Context context, long lastLoginTime) {
        // A zero timestamp means no recorded login and gets its own resource string.
        if (lastLoginTime == 0) {
            return ResourceUtil.getString(context, "ls_no_login_log");
        }
        String retUserInfo = ResourceUtil.getString(context, "ls_last_login_time_");
        // Elapsed whole seconds. The bucket text is passed as the single format argument to the
        // resource string. For example, 5400 s fails the under-3600 test but passes the
        // under-43200 test, giving 5400/3600 = 1 and "1小时前".
        long time = (System.currentTimeMillis() - lastLoginTime) / 1000;
        if (time < 60) {
            retUserInfo = String.format(retUserInfo, "刚刚");
        } else if (time < 60 * 60) {
            retUserInfo = String.format(retUserInfo, time / 60 + "分钟内");
        } else if (time < 60 * 60 * 12) {
            retUserInfo = String.format(retUserInfo, time / 60 / 60 + "小时前");
        } else if (time < 60 * 60 * 24) {
            retUserInfo = String.format(retUserInfo, "1天内");
        } else if (time < 60 * 60 * 24 * 7) {
            retUserInfo = String.format(retUserInfo, time / 60 / 60 / 24 + "天前");
        } else if (time < 60 * 60 * 24 * 30) {
            retUserInfo = String.format(retUserInfo, "1周前");
        } else if (time < 60 * 60 * 24 * 365) {
            retUserInfo = String.format(retUserInfo, "1月前");
        } else {
            retUserInfo = String.format(retUserInfo, "1年前");
        }
        return retUserInfo;
    }

    public static String md5(String str) {

        String result = "";

        // Null or empty input returns "" without hashing.
        if (!TextUtils.isEmpty(str)) {

            try {

                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bs = digest.digest(str.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder(bs.length * 2);

                for (byte b : bs) {

                    // Masking makes the byte unsigned, and values below 0x10 get a leading zero,
                    // so byte 0x0A becomes "0a" and the result is always 32 lowercase hex
                    // characters.
                    int tmp = b & 0xFF;
                    if (tmp < 0x10)
                        hex.append("0");
                    hex.append(Integer.toHexString(tmp));
                }

                result = hex.toString();

            } catch (Exception e) {

            }
        }

        return result;
    }

    public static Properties loadAssetProperties(Context context, String filename) {
        InputStream istream = null;
        // Returns null if the asset cannot be opened. If loading fails after the Properties object
        // is created, that object is returned as it stands.
        Properties config = null;
        try {
            istream = context.getResources().getAssets().open(filename);
            config = new Properties();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    istream, StandardCharsets.UTF_8));
            config.load(reader);
            istream.close();
            istream = null;
            return config;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * 复制文本到剪贴板并提示
     */
    public static boolean copyToClipboard(Context context, String data, String msg) {
        boolean isSuccess = true;
        // Null or empty text returns false at once, without touching the clipboard or showing a
        // toast.
        if (data == null || "".equals(data)) {
            return false;
        }
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); // 得到剪贴板管理器
            if (cmb != null) {
                ClipData mClipData = ClipData.newPlainText(null, data);
                cmb.setPrimaryClip(mClipData);
                if (cmb.hasPrimaryClip()) {
                    cmb.getPrimaryClip().getItemAt(0).getText();
                }
            }
            // The toast is shown and true is returned even when no clipboard service was
            // available.
            ToastUtil.toast(context, msg);
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;

    }

    // 获取imei
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        // The IMEI cache sits under ParamKeys.loginVeryokenKey, and the attempt counter under
        // ParamKeys.userIdcardKey. It works like getMacAddress: at most two uncached live
        // attempts.
        String deviceId = LoginPrefs.getString(context, ParamKeys.loginVeryokenKey, "");
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        boolean queryAllowed = true;
        // 限制查询次数
        int count = LoginPrefs.getInt(context, ParamKeys.userIdcardKey);
        if (count < 2) {
            LoginPrefs.putInt(context, ParamKeys.userIdcardKey, count + 1);
            queryAllowed = true;
        } else {
            queryAllowed = false;
        }

        if (!queryAllowed) {
            return deviceId;
        }

        try {
            // The counter has already been raised at this point, so on API 29 and above each call
            // still uses up an attempt while always returning "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 返回空值
                return "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // android 6.0 没权限问题
                    return "";
                }
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 26 and above tries the IMEI first and the MEID only when that is empty. Older
            // releases use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceId = telephonyManager.getImei();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = telephonyManager.getMeid();
                }
            } else {
                deviceId = telephonyManager.getDeviceId();
            }

            if (!TextUtils.isEmpty(deviceId)) {
                LoginPrefs.putString(context, ParamKeys.loginVeryokenKey, deviceId);
                return deviceId;
            }
        } catch (Exception e) {
        }
        return "";
    }

    // 通过反射获取第二个卡槽的imei，首次获取到时只保存不返回
    public static String getImeiByReflection(Context context) {
        // A cached value under ParamKeys.moreSwitchKey is returned on later calls, so only the
        // call that first saves it returns "".
        String teldeviceId = LoginPrefs.getString(context, ParamKeys.moreSwitchKey, "");
        if (!TextUtils.isEmpty(teldeviceId)) {
            return teldeviceId;
        }

        if (!LoginPrefs.isQueryAllowed(context)) {
            return teldeviceId;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 返回空值
                return "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // android 6.0 没权限问题
                    return "";
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Calls the hidden getImei(int) through reflection with slot index 1. A missing method
            // or a null result throws, and the catch returns "".
            Method method = telephonyManager.getClass().getDeclaredMethod("getImei", int.class);
            Object object = method.invoke(telephonyManager, 1);
            teldeviceId = object.toString();

            if (!TextUtils.isEmpty(teldeviceId)) {
                LoginPrefs.putString(context, ParamKeys.moreSwitchKey, teldeviceId);
            }
        } catch (Exception e) {
        }
        return "";
    }

    private static String getMacFromInterface() {
        try {
            // A null address from findNonLoopbackAddress, or a null hardware address, throws here
            // and leads to the fixed fallback value below.
            byte[] mac = NetworkInterface.getByInetAddress(findNonLoopbackAddress()).getHardwareAddress();
            StringBuilder buf = new StringBuilder();
            for (int idx = 0; idx < mac.length; idx++) {
                if (idx != 0) {
                    buf.append(':');
                }
                // Masking makes the byte unsigned, and single hex digits get a leading zero before
                // the whole string is uppercased, so byte 0x0A becomes "0A".
                String s = Integer.toHexString(mac[idx] & 0xFF);
                if (s.length() == 1) {
                    s = '0' + s;
                }
                buf.append(s);
            }
            return buf.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            // getDeviceId treats this fallback like a missing MAC when it decides whether to use a
            // UUID.
            return "02:00:00:00:00:02";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context context) {
        try {
            // Exceptions such as a missing permission give "", but the platform call itself may
            // return null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 唤醒APP
     *
     * @param context 上下文信息
     * @param appName 应用PackageName
     */
    public static boolean launchApp(Context context, String appName) {
        try {
            // Returns false when the package has no launch intent, and also when starting the
            // activity throws.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appName);
            if (null != intent) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
