/*
 * Plain static fields with no locking or volatile, shared by any class that reads them and kept
 * until the process ends.
 */
package com.fenterex;

import android.content.Context;

import com.fenterex.lib.core.GameCore;

import org.json.JSONObject;

/**
 * 登录流程的全局状态
 */
public final class LoginState {

    /**
     * 用户同意隐私协议(或无需同意)后为 true, 之后各统计 SDK 才初始化和上报
     */
    public static boolean ready;

    /**
     * 服务器要求绑定手机 / 实名认证 (登录结果的 bind_phone / bind_id)
     */
    public static boolean bindPhone;
    public static boolean bindId;
    /**
     * 绑定手机是强制步骤
     */
    public static boolean phoneFlowActive;
    /**
     * 实名认证是强制步骤
     */
    public static boolean idStepNext;
    /**
     * 两步都强制时, 先让用户选择绑定手机或实名认证
     */
    public static boolean showForceDialog;

    /**
     * 网页修改了账号或密码, 登录界面回到前台时重新读取
     */
    public static boolean stateChanged;

    public static boolean noticeShown;
    public static boolean noticeShowing;
    public static boolean webViewShowing;
    public static boolean payInProgress;

    /**
     * 上报付费的最低金额(分)
     */
    public static int minPayAmount;
    /**
     * Holds whatever JSON is assigned to it and is null until then.
     */
    public static JSONObject configJson;

    /**
     * Only forwards to GameCore.getRefer; no value is cached here.
     */
    public static String getRefer(Context context) {
        return GameCore.getRefer(context);
    }
}
