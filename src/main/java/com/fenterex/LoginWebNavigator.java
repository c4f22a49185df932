/*
 * Shows the login web dialog, points it at the login or registration page, and forwards phone
 * logins to LoginManager. The LoginPageDialog is created on first use and reused afterwards.
 */
package com.fenterex;

import android.text.TextUtils;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

public final class LoginWebNavigator {
    private LoginPageDialog pageDialog;
    public LoginRegisterActivity loginActivity;
    public WebPopupDialog webDialog;
    public QaDialog qaDialog;

    public final void loadLoginUrl(int mode) {
        if (pageDialog == null) {
            pageDialog = new LoginPageDialog(loginActivity);
        }

        pageDialog.show();
        LoginPageDialog dialog = pageDialog;
        String url;
        // Mode 0 selects loginUrl; every other value selects regUrl.
        if (mode == 0) {
            url = AppConfig.loginUrl;
        } else {
            url = AppConfig.regUrl;
        }
        // only reload when the requested page differs from the one already shown
        if (dialog.webView != null && !TextUtils.isEmpty(url) && !url.equals(dialog.url)) {
            dialog.webView.setNeedClearHistory(true);
            dialog.webView.loadUrlWithDelay(url, 0, false);
            // Recording url is what stops a repeat call with the same mode, e.g. 0 twice, from
            // loading the page again; the dialog is still shown both times.
            dialog.url = url;
        }
    }

    public LoginWebNavigator(LoginRegisterActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    public final void handlePhoneLogin(String phone, String code) {
        LoginManager.getInstance().phoneLogin(loginActivity, phone, code);
    }

}
