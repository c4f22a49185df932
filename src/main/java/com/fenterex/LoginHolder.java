package com.fenterex;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

/**
 * Only loginActivity is set here. accountPopup and webDialog start null.
 */
public final class LoginHolder {
    public LoginRegisterActivity loginActivity;
    public AccountPopupHelper accountPopup;
    public QaDialog qaDialog;
    public WebPopupDialog webDialog;

    public LoginHolder(LoginRegisterActivity loginRegisterActivity) {
        this.loginActivity = loginRegisterActivity;
    }

}
