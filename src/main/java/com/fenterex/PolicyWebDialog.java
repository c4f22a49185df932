/*
 * A full-screen dialog with a title bar, a close button, a divider, and a ProgressWebView that
 * fills the rest. Dialog runs onCreate on the first show, so showPage calls super.show before it
 * touches titleView or webView. Back steps through web history before it closes the dialog. url
 * remembers the last page loaded, so showing the same url again only changes the title.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterex.lib.views.weidgets.ProgressWebView;

/**
 * Full-window web page with a title bar and a close button. The web view exists once the dialog
 * has been shown; a page already loaded is not loaded again.
 */
public class PolicyWebDialog extends Dialog {
    /**
     * Null until the first show runs onCreate.
     */
    public ProgressWebView webView;
    /**
     * Last url that showPage loaded; an empty or repeated url leaves it unchanged.
     */
    public String url;
    private TextView titleView;

    public PolicyWebDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        FrameLayout titleBar = new FrameLayout(getContext());
        titleView = new TextView(getContext());
        titleView.setTextSize(16);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // 60dp on both sides keeps the centred title clear of the close button at the end of the
        // bar.
        int sidePadding = DensityUtil.dp2px(getContext(), 60);
        titleView.setPadding(sidePadding, 0, sidePadding, 0);
        titleBar.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView closeView = new TextView(getContext());
        closeView.setText(ResourceUtil.getString(getContext(), "ls_web_close"));
        closeView.setTextSize(14);
        closeView.setTextColor(ResourceUtil.getColor(getContext(), "ls_text_gray_dark"));
        closeView.setGravity(Gravity.CENTER);
        int closePadding = DensityUtil.dp2px(getContext(), 14);
        closeView.setPadding(closePadding, 0, closePadding, 0);
        closeView.setBackground(DrawableFactory.createPressableBackground());
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleBar.addView(closeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(getContext(), 44)));

        View divider = new View(getContext());
        divider.setBackgroundColor(ResourceUtil.getColor(getContext(), "ls_bg_gray"));
        // The height is 1 raw pixel, not 1dp.
        root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        webView = new ProgressWebView(getContext(), null);
        // LOAD_DEFAULT uses cached content when HTTP cache headers allow it.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // A close request from the page (or an empty url) dismisses this dialog.
        webView.dialog = this;
        // Zero height with weight 1 gives the web view all height below the bar and divider.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        if (getWindow() != null) {
            // Set after setContentView so the dialog window fills the screen instead of wrapping
            // its content.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void showPage(String title, String url) {
        // On the first call this runs onCreate, so titleView is non-null on the next line.
        super.show();
        titleView.setText(title);
        // Example: showPage("A", u1) loads u1; a second call with u1 only sets the title; a call
        // with u2 loads u2; an empty url keeps whatever page is showing.
        if (webView != null && !TextUtils.isEmpty(url) && !url.equals(this.url)) {
            webView.setNeedClearHistory(true);
            webView.loadUrlWithDelay(url, 0, false);
            this.url = url;
        }
    }
}
