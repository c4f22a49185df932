package com.fenterex;

import android.content.Context;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

/**
 * Groups what the login flow shares. Only context and loginActivity are set here; accountPopup and
 * webDialog start null.
 */
public final class LoginContextHolder {
    public Context context;
    public LoginRegisterActivity loginActivity;
    public AccountPopupHelper accountPopup;
    public WebPopupDialog webDialog;

    public LoginContextHolder(Context context, LoginRegisterActivity loginActivity) {
        this.context = context;
        this.loginActivity = loginActivity;
    }
}
