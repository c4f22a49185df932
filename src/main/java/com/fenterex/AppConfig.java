package com.fenterex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Addresses of the SDK platform. The root addresses are fixed; the pages come from the init
 * answer (ConfigLoader) or the order answer (OrderResultCallback).
 */
public class AppConfig {

    public static String rootUrl = "http://sdk.platform.example";
    // Pages under these addresses belong to the SDK itself, so ProgressWebView offers no way back
    // from them.
    public static String h5RootUrl = rootUrl + "/h5";
    public static String payRootUrl = rootUrl + "/pay";
    public static String noticeRootUrl = rootUrl + "/notice";

    public static String loginUrl;
    public static String eventUrl;
    public static String quitUrl;
    public static String orderUrl;
    public static String regUrl;
    public static String partner;
    public static Map<String, String> noticeMap = new HashMap<>();

    public static String forgetPwdUrl;
    public static String isBindPhone;
    public static String serverDesc;
    public static String privacy;
    public static String serverList;
    public static String help;

    public static String popupUrl;
    public static String tradeUrl;
    public static String orderSn;

    public static String buildIdCardUrl(String idCard) {
        try {
            return rootUrl + "/h5/idcard?id_card=" + URLEncoder.encode(idCard, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
