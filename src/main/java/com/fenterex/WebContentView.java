/*
 * Builds a white vertical layout: a 44dp bar with a retry label at the start and a close icon at
 * the end, and a ProgressWebView below it that takes the rest of the height. The close icon and
 * the page's close request both go through close(), which forwards to the callback. The retry
 * label forwards to onRetry. The callback is read at the time of each tap or request, so it can be
 * set after construction. The other progress events have empty handlers.
 */
package com.fenterex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterex.lib.views.weidgets.ProgressWebView;

/**
 * Content of WebViewActivity: a bar with 刷新 (retry) and a close button over a ProgressWebView.
 * Closing from the bar or from the page (its "mengyou" hide, closecurrnetwindow) goes to the
 * callback's onClose.
 */
public final class WebContentView extends LinearLayout {
    /**
     * Created once in the constructor and exposed by getProgressWebView so that callers can drive
     * the page directly.
     */
    private final ProgressWebView webView;
    /**
     * Null until setWebViewCloseCallBack is called. Until then, retry and close do nothing.
     */
    private WebViewCloseCallBack callBack;

    public WebContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        FrameLayout bar = new FrameLayout(context);
        int padding = DensityUtil.dp2px(context, 10f);
        TextView retryText = new TextView(context);
        retryText.setText("刷新");
        retryText.setTextSize(15);
        retryText.setTextColor(ResourceUtil.getColor(context, "ls_theme_color_1"));
        retryText.setGravity(Gravity.CENTER);
        retryText.setPadding(padding, 0, padding, 0);
        retryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onRetry();
                }
            }
        });
        // Start and end gravity inside a FrameLayout pin the two controls to opposite edges of the
        // bar.
        bar.addView(retryText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setPadding(padding, 0, padding, 0);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        bar.addView(closeButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 44f)));

        webView = new ProgressWebView(context, null);
        // Of these callbacks, only onCloseRequested does anything, and it shares the close path
        // with the close icon.
        webView.setProgressListener(new ProgressWebView.ProgressListener() {
            @Override
            public void onAlipayRedirect() {
            }

            @Override
            public void onLoadFailed() {
            }

            @Override
            public void onPageLoaded() {
            }

            @Override
            public void onTitleReceived(String title) {
            }

            @Override
            public void onCloseRequested() {
                close();
            }
        });
        // The activity is passed on only when this view was built with an Activity context.
        // Otherwise the web view never receives one.
        if (context instanceof Activity) {
            webView.setActivity((Activity) context);
        }
        // A zero height with weight 1 makes the web view fill all space below the fixed-height
        // bar.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Shared by the close icon and the page's close request, so both reach the same onClose.
     */
    private void close() {
        if (callBack != null) {
            callBack.onClose();
        }
    }

    public ProgressWebView getProgressWebView() {
        return webView;
    }

    /**
     * Loads after a short delay with the "mengyou" bridge, whose hide closes like the close button.
     */
    public void loadUrl(String url) {
        webView.setWebViewLoadUrl(url);
    }

    public void setWebViewCloseCallBack(WebViewCloseCallBack callBack) {
        this.callBack = callBack;
    }

    public interface WebViewCloseCallBack {
        void onRetry();

        void onClose();
    }
}
