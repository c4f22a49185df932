package com.fenterex;

import android.text.TextUtils;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

/**
 * Help page (AppConfig.help). Without one from the server it shows the plain help text.
 */
public final class QaDialog extends PolicyWebDialog {

    public QaDialog(LoginRegisterActivity activity) {
        super(activity);
    }

    @Override
    public void show() {
        showPage(ResourceUtil.getString(getContext(), "ls_qa_title"), AppConfig.help);
        if (TextUtils.isEmpty(AppConfig.help)) {
            webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(ResourceUtil.getString(getContext(), "ls_qa_tips")),
                    "text/html", "utf-8", null);
        }
    }
}
