/*
 * A dialog hosting a ProgressWebView whose page can hide, show or lock it through a JavaScript
 * bridge named mengyou. A url set before the first show is loaded in onCreate; later ones go
 * through loadUrl. If the page hides the dialog after disableCancel and after the order callback
 * set pendingReward, it opens the notice activity on AppConfig.tradeUrl and sets
 * LoginState.noticeShown, which the order flow reads.
 */
package com.fenterex;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.views.weidgets.ProgressWebView;

public final class NoticeDialog extends Dialog {

    /**
     * Set only by disableCancel; together with pendingReward it decides whether hiding opens the
     * trade page.
     */
    boolean confirmRequired = false;
    public String url;
    private ProgressWebView webView;
    public View rootView;
    public boolean pendingReward = false;

    public NoticeDialog(Context context) {
        super(context, ResourceUtil.getResId(context, "style", "LSNoTitleActivityDialog"));
    }

    /**
     * Back steps through web history first and falls through to normal dialog back handling only
     * once no history is left.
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
        rootView = LayoutInflater.from(getContext())
                .inflate(ResourceUtil.getResId(getContext(), "layout", "ls_notice_tp_dialog"), null, false);
        // If the layout lacks this id, webView stays null and the bridge, the listener and the
        // loading are all skipped.
        webView = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_notice_webview"));

        if (webView != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            WebJsBridge.ContentViewListener contentViewListener = new WebJsBridge.ContentViewListener() {
                @Override
                public final void hide() {
                    // The flag is cleared first so a second hide does not open the trade page
                    // again.
                    if (confirmRequired && pendingReward) {
                        pendingReward = false;
                        ActivityLauncher.startNoticeActivity(CoreData.getInstance().getContext(), AppConfig.tradeUrl);
                        LoginState.noticeShown = true;
                    }
                    dismiss();
                }

                @Override
                public final void show() {
                    NoticeDialog.this.show();
                }

                @Override
                public final void updateCancelable(int flag) {
                    // A flag of 1 locks the dialog; any other value makes it cancelable again.
                    setCancelable(flag != 1);
                }
            };
            webView.addJavascriptInterface(new WebJsBridge(webView, contentViewListener), "mengyou");
            webView.setProgressListener(new ProgressWebView.ProgressListener() {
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
                public final void onPageLoaded() {
                }

                @Override
                public final void onCloseRequested() {
                    dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }

        setContentView(rootView);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public final void show() {
        // super.show() runs onCreate on the first show, so rootView exists before the scale-in
        // from 10% to full size over 700 ms begins.
        super.show();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(rootView, "scaleX", new float[]{0.1f, 0.5f, 1.0f}).setDuration(700L),
                ObjectAnimator.ofFloat(rootView, "scaleY", new float[]{0.1f, 0.5f, 1.0f}).setDuration(700L));
        set.start();
    }

    public final void destroyWebView() {
        if (webView != null) {
            webView.removeJavascriptInterface("mengyou");
            webView.destroy();
        }
    }

    public final void disableCancel() {
        confirmRequired = true;
        setCancelable(false);
    }

    /**
     * Before onCreate webView is null, so the call is ignored and url is not stored; set the url
     * field directly in that case.
     */
    public final void loadUrl(String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            this.url = url;
            webView.setNeedClearHistory(true);
            webView.loadUrlWithDelay(url, 0, false);
        }
    }
}
