/*
 * Static holders for the platform object (set by LSCore.init) and the common parameters. getRefer
 * and getToken never return empty or null: getRefer falls back to a default and getToken to "".
 */
package com.fenterex.lib.core;

import android.content.Context;
import android.text.TextUtils;

import com.fenterex.AccountInfo;
import com.fenterex.ReferReader;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.model.SDKCommonParams;
import com.fenterex.lib.platform.BasePlatform;

/**
 * SDK 的全局对象: 平台实现、公共参数、渠道号和登录 token
 */
public class GameCore {

    /**
     * APK 里没有渠道信息时使用的渠道号, 格式与渠道号相同("主渠道.子渠道")
     */
    private static final String DEFAULT_REFER = "0.0";

    public static BasePlatform sdkapi;

    public static SDKCommonParams sdkCommonParams;

    public static String getRefer(Context context) {
        String refer = ReferReader.getRefer(context);
        // An empty or null value from ReferReader falls back to "0.0".
        if (TextUtils.isEmpty(refer)) {
            return DEFAULT_REFER;
        }
        return refer;
    }

    public static String getToken(Context context) {
        AccountInfo user = CoreData.getInstance().getUser();
        // With no user or no token the result is "", which LSCore.isLogin reads as logged out.
        if (user == null || user.getToken() == null) {
            return "";
        }
        return user.getToken();
    }
}
