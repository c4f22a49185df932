package com.fenterex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.views.weidgets.ProgressWebView;

/**
 * The welfare ball's page. It is loaded as soon as the config names it, and show() puts it in a
 * full-screen dialog over the game activity.
 */
public final class WebViewHolder {
    public ProgressWebView webView;
    private Dialog dialog;

    private WebViewHolder() {
    }

    /**
     * Null when there is no context or url, or when no web view can be made on this device.
     */
    public static WebViewHolder create(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        final WebViewHolder holder = new WebViewHolder();
        try {
            holder.webView = new ProgressWebView(context, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        holder.webView.addJavascriptInterface(new WebJsBridge(holder.webView, new WebJsBridge.ContentViewListener() {
            @Override
            public void show() {
                holder.show();
            }

            @Override
            public void hide() {
                holder.dismiss();
            }

            @Override
            public void updateCancelable(int flag) {
                if (holder.dialog != null) {
                    holder.dialog.setCancelable(flag != 1);
                }
            }
        }), "mengyou");
        holder.webView.loadUrlWithDelay(url, 0, false);
        return holder;
    }

    public void show() {
        Activity activity = CoreData.getInstance().getActivity();
        if (activity == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page's own close calls (closecurrnetwindow, paycallback) dismiss this dialog.
        webView.dialog = dialog;
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
