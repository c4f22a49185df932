/*
 * Turns a login response into a saved account and a set of global login flags. parseLoginResult
 * checks code, fills an AccountInfo through buildUser, and stores it in AccountStore, the CoreData
 * singleton and LoginPrefs. It then sets the LoginState flags from data and marks the state ready.
 * saveUser shares buildUser but writes only to AccountStore.
 */
package com.fenterex;

import android.content.Context;
import android.text.TextUtils;

import com.fenterex.lib.CoreData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录结果的解析与保存
 */
public final class LoginUtil {

    /**
     * code 为 0 时保存用户(CoreData、AccountStore、LoginPrefs)并按 data 设置 LoginState, 返回 true;
     * 否则返回 false, 由调用方读取 msg。
     *
     * @param fromServer 密码由服务器生成(注册、游客), 取 data 里的 password
     */
    public static boolean parseLoginResult(Context context, String result, String account, String password, boolean fromServer) throws JSONException {
        // Text that is not a JSON object throws JSONException, which the method passes on to its
        // caller; a response without code reads as -1 and so counts as failure.
        JSONObject json = new JSONObject(result);
        if (json.optInt("code", -1) != 0) {
            return false;
        }
        // Unlike the opt reads below, getJSONObject throws when code is 0 but data is missing.
        JSONObject data = json.getJSONObject("data");
        String acc = data.optString("account");
        if (TextUtils.isEmpty(acc)) {
            acc = account;
        }
        // With fromServer, a data object without password falls back to the given password;
        // without fromServer, any password in data is ignored.
        String pwd = fromServer ? data.optString("password", password) : password;

        AccountInfo user = buildUser(context, data.optString("uid"), acc, pwd, data.optString("phone"));
        user.setToken(data.optString("token"));
        user.setIdcard(data.optString("idcard"));
        AccountStore.saveAccount(user);
        CoreData.getInstance().setUser(user);
        LoginPrefs.setLastAccount(context, acc);
        LoginPrefs.setZippedPassword(context, pwd);

        LoginState.bindPhone = data.optInt("bind_phone") == 1;
        LoginState.bindId = data.optInt("bind_id") == 1;
        // Reads bindPhone as set on the previous line. Example: bind_phone 1, force_phone 1,
        // bind_id 1, force_id 0 gives phoneFlowActive true, idStepNext false and showForceDialog
        // false.
        LoginState.phoneFlowActive = LoginState.bindPhone && data.optInt("force_phone") == 1;
        LoginState.idStepNext = LoginState.bindId && data.optInt("force_id") == 1;
        LoginState.showForceDialog = LoginState.phoneFlowActive && LoginState.idStepNext;
        // Set only after every other flag is written.
        LoginState.ready = true;
        return true;
    }

    /**
     * 把账号存进账号列表, 记为刚刚登录
     */
    public static void saveUser(Context context, String uid, String account, String password, String phone) {
        AccountStore.saveAccount(buildUser(context, uid, account, password, phone));
    }

    private static AccountInfo buildUser(Context context, String uid, String account, String password, String phone) {
        AccountInfo info = new AccountInfo();
        info.setUid(uid);
        info.setAccount(account);
        info.setPassword(password);
        info.setPhone(phone);
        info.setAppname(DeviceInfoUtil.getAppName(context));
        // loginTime is wall-clock milliseconds at build time, so each save stamps the account as
        // just logged in.
        info.setLoginTime(System.currentTimeMillis());
        return info;
    }
}
