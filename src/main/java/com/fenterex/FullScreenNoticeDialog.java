/*
 * Full-screen dialog that shows the page at url in a ProgressWebView and keeps
 * LoginState.noticeShowing in step with its visibility. url must be set before the dialog is first
 * shown, because onCreate reads it once. Page downloads are handed to an ACTION_VIEW intent. The
 * back key and close requests from the page both dismiss the dialog and clear the flag. While the
 * window has focus, a background thread invalidates the content view every 100 ms until it is
 * interrupted.
 */
package com.fenterex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;

import com.fenterex.lib.views.weidgets.ProgressWebView;

public final class FullScreenNoticeDialog extends Dialog {
    View contentView;
    private ProgressWebView webView;
    /**
     * Read only in onCreate; if it is empty there, the layout is shown without a web view and
     * noticeShowing is not set by onCreate.
     */
    public String url;
    private Context context;
    /**
     * Any message clears the showing flag and dismisses the dialog; the no-argument Handler binds
     * to the constructing thread's Looper, so the dialog must be built on a thread that has one.
     */
    Handler handler = new Handler(){
        @Override
        public final void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            LoginState.noticeShowing = false;
            dismiss();
        }
    };
    public FullScreenNoticeDialog(Context context) {
        super(context, ResourceUtils.getResourceId(context, "style", "LSDialog"));
        this.context = context;
    }
    @Override
    public final void onBackPressed() {
      super.onBackPressed();
      // The flag is cleared and dismiss runs only when this message is handled 100 ms later.
      handler.sendEmptyMessageDelayed(0, 100);
    }
    @Override
    @SuppressLint("NewApi")
    protected final void onCreate(Bundle savedInstanceState) {

        // Full-width, full-height attributes and zero decor padding make the window cover the
        // screen.
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        super.onCreate(savedInstanceState);

        // Inflated with no parent, so the root's size comes from the layout params passed to
        // setContentView below.
        contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
            ResourceUtils.getResourceId(context, "layout", "ls_notice_tp_dialog"), null);
        if (!TextUtils.isEmpty(url)) {
            webView = contentView.findViewById(ResourceUtils.getResourceId(context, "id",
                "ls_notice_webview"));

            DownloadListener downloadListener = new DownloadListener() {
                @Override
                public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                    System.out.println("LsTransDialog收到web下载请求，url："+url);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Download requests are not handled in the web view; the URL is passed to
                    // whatever app handles ACTION_VIEW for it.
                    getContext().startActivity(intent);
                }
            };
            webView.setDownloadListener(downloadListener);
            webView.dialog = this;
            webView.setProgressListener(new ProgressWebView.ProgressListener() {
                @Override
                public final void onTitleReceived(String title) {
                    
                }

                @Override
                public final void onPageLoaded() {
                    
                }
                @Override
                public final void onLoadFailed() {
                    
                }    
                @Override
                public final void onCloseRequested() {
                    // A close request from the page dismisses directly, without going through the
                    // handler, so the showing flag is cleared here.
                    LoginState.noticeShowing = false;
                    dismiss();
                }
                @Override
                public final void onAlipayRedirect() {

                }
            });

            if(webView != null){
                webView.setWebViewLoadUrl(url);
            }

            // Set only when a page is loaded; the redraw thread also sets it each time it starts.
            LoginState.noticeShowing = true;
        }
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    public final void setTitle(CharSequence title) {
        // Keeps the text in a field without calling super, so the window title is not changed.
        this.title = title;
    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // A new redraw thread starts every time focus is gained and replaces the previous one.
            if (redrawThread != null) redrawThread.interrupt();
            redrawThread = new Thread(new RedrawTask());
            redrawThread.start();
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // Stops the redraw loop; the showing flag is left as it is here.
        if (redrawThread != null) redrawThread.interrupt();
    }

    private CharSequence title;
    private Thread redrawThread;
    /**
     * Sets the showing flag, then calls postInvalidate every 100 ms; postInvalidate may be called
     * off the UI thread.
     */
    final class RedrawTask implements Runnable {
        @Override
        public final void run() {
            LoginState.noticeShowing = true;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt status cleared by sleep, so the loop condition ends
                    // the thread after one more invalidate.
                    Thread.currentThread().interrupt();
                }
                contentView.postInvalidate();
            }
        }
    }
}
