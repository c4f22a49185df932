package com.fenterex;

import android.os.Bundle;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

/**
 * The login screen's page dialog (agreement, privacy policy). LoginWebNavigator shows it and
 * loads the page into webView itself; the page shows and hides it through "mengyou".
 */
public final class LoginPageDialog extends PolicyWebDialog {

    public LoginPageDialog(LoginRegisterActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.addJavascriptInterface(new WebJsBridge(webView, new WebJsBridge.ContentViewListener() {
            @Override
            public void show() {
                LoginPageDialog.this.show();
            }

            @Override
            public void hide() {
                dismiss();
            }

            @Override
            public void updateCancelable(int flag) {
                setCancelable(flag != 1);
            }
        }), "mengyou");
    }
}
