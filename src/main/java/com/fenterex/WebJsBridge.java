package com.fenterex;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.fenterex.lib.views.weidgets.ProgressWebView;

/**
 * Registered as "mengyou" on the SDK's web views. Page script calls arrive on the JavaBridge
 * thread and are handed to the listener on the web view's main thread; the view may not be
 * attached yet (a notice dialog loads its page before it is shown), so View.post is not used.
 */
public class WebJsBridge {
    private final ContentViewListener listener;
    private final Handler mainHandler;

    public WebJsBridge(ProgressWebView webView, ContentViewListener listener) {
        this.listener = listener;
        this.mainHandler = new Handler(webView.getContext().getMainLooper());
    }

    @JavascriptInterface
    public void show() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.show();
                }
            }
        });
    }

    @JavascriptInterface
    public void hide() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.hide();
                }
            }
        });
    }

    /**
     * 1 makes the page's window non-cancelable, any other value allows cancelling again.
     */
    @JavascriptInterface
    public void updateCancelable(final int flag) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.updateCancelable(flag);
                }
            }
        });
    }

    public interface ContentViewListener {
        void show();

        void hide();

        void updateCancelable(int flag);
    }
}
