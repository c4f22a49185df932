/*
 * A full-screen dialog whose only content is a ProgressWebView built in code and loaded with
 * AppConfig.popupUrl when the dialog is first created. The page controls the dialog through a
 * mengyou bridge like NoticeDialog's: hide dismisses it, show shows it again, and updateCancelable
 * with 1 locks it.
 */
package com.fenterex;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.fenterex.lib.views.weidgets.ProgressWebView;

public final class WebPopupDialog extends Dialog {

    private Activity activity;
    private ProgressWebView webView;

    /**
     * Back navigates web history before closing the dialog.
     */
    @Override
    public final void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new ProgressWebView(getContext(), null);
        setContentView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (getWindow() != null) {
            // The window is stretched to match_parent in both directions so the web view fills the
            // screen.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        WebJsBridge.ContentViewListener contentViewListener = new WebJsBridge.ContentViewListener() {
            @Override
            public final void hide() {
                dismiss();
            }

            @Override
            public final void show() {
                WebPopupDialog.this.show();
            }

            @Override
            public final void updateCancelable(int flag) {
                setCancelable(flag != 1);
            }
        };
        webView.addJavascriptInterface(new WebJsBridge(webView, contentViewListener), "mengyou");
        webView.setProgressListener(new ProgressWebView.ProgressListener() {
            @Override
            public final void onPageLoaded() {
            }

            @Override
            public final void onTitleReceived(String title) {
            }

            @Override
            public final void onAlipayRedirect() {
            }

            @Override
            public final void onLoadFailed() {
            }

            @Override
            public final void onCloseRequested() {
                dismiss();
            }
        });
        // popupUrl is read only here, and onCreate runs once per dialog instance, so a later
        // change to it needs a new dialog.
        webView.loadUrlWithDelay(AppConfig.popupUrl, 0, false);
    }

    public WebPopupDialog(Activity activity) {
        // The platform Animation_Dialog style is passed as the dialog theme.
        super(activity, android.R.style.Animation_Dialog);
        this.activity = activity;
    }
}
