package com.fenterex;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

/**
 * The login screen's page dialog (agreement, privacy policy). LoginWebNavigator shows it and
 * loads the page into webView itself.
 */
public final class ProtocolDialog2 extends PolicyWebDialog {

    public ProtocolDialog2(LoginRegisterActivity activity) {
        super(activity);
    }
}
