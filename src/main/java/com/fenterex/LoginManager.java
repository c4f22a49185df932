/*
 * Starts each login or registration request after LoginApi.prepare and shows a loading dialog
 * while it runs. On success it switches the activity to state 3 after a registration, opens the
 * bind screen, or tells the game and closes the login activity. The game is told once per
 * AccountInfo object, tracked in reportedUser.
 */
package com.fenterex;

import android.content.Context;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.ad.dmp.ActionLogImp;
import com.fenterex.lib.http.Callback;
import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.fenterex.lib.utils.ToastUtil;
import com.fenterex.lib.views.activitys.LSBindInfoActivity;

import org.json.JSONObject;

/**
 * 登录界面的各种登录方式, 以及登录成功后通知游戏
 */
public final class LoginManager {

    private static LoginManager instance;
    /**
     * 已经通知过游戏的用户, 同一次登录只通知一次
     */
    private AccountInfo reportedUser;

    private LoginManager() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public static void sendVerificationCode(LoginRegisterActivity activity, String phone, Callback callback) {
        LoginApi.prepare();
        LoginApi.sendCode(activity, phone, callback);
    }

    public void accountLogin(Context context, String account, String password, LoginRegisterActivity activity) {
        LoginApi.prepare();
        LoginApi.login(context, account, password, false, loginCallback(activity, account, password, false, false));
    }

    public void guestLogin(Context context, String guestAccount, LoginRegisterActivity activity) {
        LoginApi.prepare();
        LoginApi.guestLogin(context, guestAccount, loginCallback(activity, guestAccount, "", true, false));
    }

    /**
     * 快速注册, 密码由服务器生成; 成功后显示注册成功界面
     */
    public void registerAccount(Context context, String account, LoginRegisterActivity activity) {
        LoginApi.prepare();
        // Passes fromServer true and register true, so success ends in state 3 instead of
        // finishing the activity.
        LoginApi.register(context, account, "", loginCallback(activity, account, "", true, true));
    }

    public void phoneLogin(LoginRegisterActivity activity, String phone, String code) {
        LoginApi.prepare();
        LoginApi.phoneLogin(activity, phone, code, loginCallback(activity, phone, "", false, false));
    }

    /**
     * 把最近一次成功的登录告诉游戏: "token,uid,account"
     */
    public void flushPendingRequests() {
        AccountInfo user = CoreData.getInstance().getUser();
        // The check compares by identity. The same stored object is reported only once, while a
        // new login that stores a new AccountInfo is reported again.
        if (user == null || user == reportedUser) {
            return;
        }
        reportedUser = user;
        // For example, token abc, uid 42 and account u1 give abc,42,u1.
        CoreData.getInstance().getListener().login(0, user.getToken() + "," + user.getUid() + "," + user.getAccount());
    }

    private Callback loginCallback(final LoginRegisterActivity activity, final String account, final String password,
                                   final boolean fromServer, final boolean register) {
        // The dialog is shown when the callback is built, before the request starts, and is
        // dismissed first thing when the answer arrives on the main thread.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        return new Callback() {
            @Override
            public void callback(String result) {
                loadingDialog.dismiss();
                try {
                    if (!LoginUtil.parseLoginResult(activity, result, account, password, fromServer)) {
                        // If the answer is not JSON this throws, and the catch below shows the
                        // exception message instead.
                        ToastUtil.toast(activity, new JSONObject(result).optString("msg"));
                        return;
                    }
                } catch (Exception e) {
                    ToastUtil.toast(activity, "登录异常：" + e.getMessage());
                    return;
                }
                if (register) {
                    ActionLogImp.logRegister(activity, "account");
                    activity.switchState(3);
                    return;
                }
                // While binding is required, the game is not told here and the bind screen
                // follows; otherwise the game hears of the login now.
                if (LoginState.bindPhone || LoginState.bindId) {
                    activity.startActivity(LSBindInfoActivity.newIntent(activity));
                } else {
                    flushPendingRequests();
                }
                activity.finish();
            }
        };
    }
}
