/*
 * Holds the default pay and exit steps: pay opens the cashier page for a successful order, and
 * exit tells the game's listener to quit.
 */
package com.fenterex.lib.platform;

import android.content.Context;
import android.text.TextUtils;

import com.fenterex.ActivityLauncher;
import com.fenterex.AppConfig;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.LSListener;
import com.fenterex.lib.model.order.LSOrder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 平台的支付与退出
 */
public class BasePlatform {

    /**
     * 下单成功(code 0 且已有订单号)时在 NoticeActivity 打开收银台页面; 失败已由下单回调报给游戏
     *
     * @param result 下单请求的原始应答
     */
    public void pay(Context context, LSOrder order, String result) {
        try {
            // optInt falls back to -1, so a reply without code counts as failed, as does one that
            // isn't JSON.
            if (new JSONObject(result).optInt("code", -1) != 0) {
                return;
            }
        } catch (JSONException e) {
            return;
        }
        String osn = order.getDosn();
        if (TextUtils.isEmpty(osn)) {
            return;
        }
        try {
            // The order number is URL-encoded, so "A B" is sent as "A+B"; UTF-8 is always
            // supported, so the catch is not expected to run.
            ActivityLauncher.startNoticeActivity(context,
                    AppConfig.payRootUrl + "/cashier?osn=" + URLEncoder.encode(osn, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知游戏退出
     */
    public void exit(Context context) {
        LSListener listener = CoreData.getInstance().getListener();
        // With no listener registered, exit does nothing.
        if (listener != null) {
            listener.exit();
        }
    }
}
