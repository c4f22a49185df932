/*
 * Hosts in-app web pages in a WebView with a thin progress bar pinned to the visible top edge, a
 * tap-to-retry error panel shown when the main frame fails, and two JavaScript bridges. Control
 * runs through the main-looper handler: loadUrlWithDelay stores the URL and posts message 0 after
 * a delay, the WebViewClient posts -1 on main-frame errors, and bridge calls from page script post
 * 2, 3 or 4 to show a notice or close. Shared flags tie the callbacks together: sdkPage, set on
 * each page start, decides whether the device id and token are handed out, and loadAborted keeps
 * the error panel hidden once a payment redirect has taken over. Closing clears
 * LoginState.webViewShowing, dismisses the held dialog and finishes the activity if one was set.
 */
package com.fenterex.lib.views.weidgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.ad.dmp.ActionLogImp;
import com.fenterex.lib.core.GameCore;
import com.fenterex.ActivityLauncher;
import com.fenterex.NetworkChecker;
import com.fenterex.LoginState;
import com.fenterex.LoginPrefs;
import com.fenterex.WebJsBridge;
import com.fenterex.DeviceInfoUtil;
import com.fenterex.ResourceUtil;
import com.fenterex.DensityUtil;
import com.fenterex.LoginUtil;
import com.fenterex.AppConfig;

import org.json.JSONObject;

public class ProgressWebView extends WebView {

    /**
     * Child of the WebView itself, placed with AbsoluteLayout params in content coordinates, which
     * is why onScrollChanged has to move it.
     */
    private final ProgressBar progressBar;
    private ProgressListener listener;
    private Activity activity;
    private final Context context;
    /**
     * Bound to the main looper so that JavascriptInterface methods, which the WebView calls off
     * the UI thread, can post work that touches views; codes are 0 load or retry, -1 show error, 2
     * notice dialog, 3 and 4 close.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    setOnTouchListener(null);
                    // An empty or null URL shows a toast and closes the page instead of loading.
                    if (TextUtils.isEmpty(url)) {
                        Toast.makeText(context, "主人，网址是空的，即将为您关闭..", Toast.LENGTH_SHORT).show();
                        finishWithDialog(dialog);
                        break;
                    }
                    if (NetworkChecker.isNetworkAvailable(context)) {
                        loadUrl(url);
                    } else if (container.getParent() == null) {
                        // Uses a fixed code in the same bracketed "[code]" then message format
                        // that case -1 builds from the reported error.
                        errorText.setText(getContext().getString(ResourceUtil.getIdentifier(getContext(), "string", "ls_web_error_tips"), "[" + -6 + "]\n\nCannot connect to the network"));
                        // Blanking the page first hides whatever the failed load left behind under
                        // the overlay.
                        loadUrl("about:blank");
                        addView(container);
                    }
                    break;
                case -1:
                    setOnTouchListener(null);
                    // loadAborted is set when a payment-app URL is launched, so errors caused by
                    // leaving the page do not show the panel.
                    if (!loadAborted && container.getParent() == null) {
                        errorText.setText(getContext().getString(ResourceUtil.getIdentifier(getContext(), "string", "ls_web_error_tips"), "[" + message.arg1 + "]\n\n" + message.obj));
                        loadUrl("about:blank");
                        addView(container);
                    }
                    break;
                case 2:
                    ActivityLauncher.showNoticeDialog(context, (String) message.obj);
                    break;
                case 3:
                // Both close codes behave the same; closecurrnetwindow picks 4 for type "1" and 3
                // otherwise, and paycallback always sends 3.
                case 4:
                    if (listener != null) {
                        listener.onCloseRequested();
                    }
                    finishWithDialog(dialog);
                    break;
            }
        }
    };
    private FrameLayout container;
    private TextView errorText;
    public Dialog dialog;
    /**
     * One-shot flag consumed by doUpdateVisitedHistory, which clears history once and then resets
     * it.
     */
    private boolean needClearHistory = false;
    private boolean loadAborted = false;
    /**
     * Volatile because onPageStarted writes it on the UI thread while bridge methods read it on
     * the JavaScript thread.
     */
    private volatile boolean sdkPage = false;
    public String url;
    /**
     * Channel reported by paycallback on success; shouldOverrideUrlLoading replaces it when a
     * payment-app URL is intercepted.
     */
    private String payChannel = "qianbao";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        container = new FrameLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout errorLayout = new LinearLayout(getContext());
        errorLayout.setBackgroundResource(ResourceUtil.getIdentifier(getContext(), "drawable", "ls_bg_common_white"));
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setMinimumHeight(DensityUtil.dip2px(getContext(), 180f));
        // Tapping the panel removes it and posts message 0, which reloads the stored url or shows
        // the panel again if the network is still down.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (container.getParent() != null) {
                    ((ViewGroup) container.getParent()).removeView(container);
                }
                handler.sendEmptyMessage(0);
            }
        });

        // Panel is 280dp wide and centred inside the full-screen container.
        container.addView(errorLayout, new FrameLayout.LayoutParams(DensityUtil.dip2px(getContext(), 280f), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorText = new TextView(context);
        errorText.setGravity(Gravity.CENTER);
        errorText.setTextColor(ResourceUtil.getColor(getContext(), "ls_text_gray"));
        float shadowRadius = DensityUtil.dip2px(getContext(), 6f);
        // Shadow offset is half the radius in both directions.
        errorText.setShadowLayer(shadowRadius, shadowRadius / 2f, shadowRadius / 2f, Color.WHITE);
        errorLayout.addView(errorText);
        TextView retryText = new TextView(getContext());
        retryText.setText(ResourceUtil.getString(getContext(), "ls_click_retry"));
        retryText.setIncludeFontPadding(false);
        retryText.setTextColor(ResourceUtil.getColor(getContext(), "ls_theme_color_1"));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = DensityUtil.dip2px(getContext(), 28f);
        errorLayout.addView(retryText, retryParams);

        Drawable progressDrawable = ResourceUtil.getDrawable(context, "ls_update_progressbar");
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(progressDrawable);
        // Full width, 3dp tall, at x 0 and y 2dp; after any scroll onScrollChanged sets x and y to
        // the scroll position, so the bar follows the visible top-left corner.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 3f), 0, DensityUtil.dip2px(context, 2f)));
        addView(progressBar);
        setWebViewClient(new ProgressWebViewClient());
        setWebChromeClient(new ProgressChromeClient());
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        // 16777216 bytes is a 16 MiB cap on the app cache stored in the application cache
        // directory.
        webSettings.setAppCacheMaxSize(16777216L);
        webSettings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Downloads are not fetched here; the URL is handed to whatever activity handles
        // ACTION_VIEW.
        setDownloadListener(new DownloadHandler());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        setFadingEdgeLength(0);
        // "SdkWeb" is always present; the second bridge, "mengyou", is only added by
        // loadUrlWithDelay when addCloseBridge is true.
        addJavascriptInterface(new JsBridge(getContext()), "SdkWeb");
    }

    @Override
    public void destroy() {
        // Removing pending messages stops a delayed message 0 from calling loadUrl on a view that
        // is being destroyed.
        stopLoading();
        removeJavascriptInterface("SdkWeb");
        removeJavascriptInterface("mengyou");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.destroy();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Keeps the progress bar at the current scroll offset so it stays visible at the top while
        // the page scrolls.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.x = l;
        layoutParams.y = t;
        progressBar.setLayoutParams(layoutParams);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setNeedClearHistory(boolean flag) {
        needClearHistory = flag;
    }

    public void setProgressListener(ProgressListener progressListener) {
        listener = progressListener;
    }

    /**
     * Waits 200 ms before loading and always registers the close bridge.
     */
    public void setWebViewLoadUrl(String url) {
        loadUrlWithDelay(url, 200, true);
    }

    public final void finishWithDialog(Dialog dialog) {
        // Cleared before dismissing so other code sees the web page as gone even if no dialog or
        // activity is attached.
        LoginState.webViewShowing = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public final void loadUrlWithDelay(String url, int delay, boolean addCloseBridge) {
        this.url = url;
        // Reset so that a new load can show the error panel again after an earlier payment
        // redirect set it.
        loadAborted = false;
        if (addCloseBridge) {
            // hide() only notifies the listener; unlike handler codes 3 and 4 it does not dismiss
            // the dialog or finish the activity.
            addJavascriptInterface(new WebJsBridge(this, new WebJsBridge.ContentViewListener() {
                @Override
                public final void hide() {
                    if (listener != null) {
                        listener.onCloseRequested();
                    }
                }

                @Override
                public final void updateCancelable(int flag) {
                }

                @Override
                public final void show() {
                }
            }), "mengyou");
        }
        // The actual loadUrl happens in handler case 0, which also does the empty-URL and network
        // checks.
        handler.sendEmptyMessageDelayed(0, delay);
    }

    // Inner classes
    final class DownloadHandler implements DownloadListener {
        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // An unparseable URL or no matching activity makes startActivity throw, since nothing
            // here catches it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        }
    }

    /**
     * Methods run on a WebView background thread, so any view work is posted to handler rather
     * than done here.
     */
    public final class JsBridge {
        private final Context appContext;
        private String cachedVersion;
        private String cachedGameName;
        private String cachedDeviceId;

        public JsBridge(Context context) {
            appContext = context;
        }

        @JavascriptInterface
        public final void closecurrnetwindow(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String type = jsonObject.getString("type");
                if (type.equals("1")) {
                    handler.sendEmptyMessage(4);
                } else {
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final String getdev() {
            // The id is cached on first call whether or not sdkPage is set, but only returned to
            // pages under the configured root.
            if (TextUtils.isEmpty(cachedDeviceId)) {
                cachedDeviceId = DeviceInfoUtil.getDeviceId(appContext);
            }
            return sdkPage ? cachedDeviceId : "";
        }

        @JavascriptInterface
        public final String getgamename() {
            // Returned to any page, unlike the device id and token.
            if (TextUtils.isEmpty(cachedGameName)) {
                cachedGameName = DeviceInfoUtil.getAppName(appContext);
            }
            return cachedGameName;
        }

        @JavascriptInterface
        public final String getrefer() {
            return LoginState.getRefer(appContext);
        }

        @JavascriptInterface
        public final String gettoken() {
            // Pages outside the configured root get an empty string instead of the token.
            return sdkPage ? GameCore.getToken(appContext) : "";
        }

        @JavascriptInterface
        public final String getversion() {
            if (TextUtils.isEmpty(cachedVersion)) {
                cachedVersion = DeviceInfoUtil.getVersionName(appContext);
            }
            return cachedVersion;
        }

        @JavascriptInterface
        public final void paycallback(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing code defaults to -1, so the purchase is not logged, but the result is
                // still passed to paySuccess.
                int code = jsonObject.optInt("code", -1);
                String msg = jsonObject.optString("msg", "");
                CoreData.getInstance().getListener().paySuccess(code, msg);
                if (code == 0) {
                    ActionLogImp.logPurchase(getContext(), payChannel);
                }
                // Closes after every parsed callback, success or not; if any earlier step throws,
                // the catch skips this and the page stays open.
                handler.sendEmptyMessage(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void showWebDialog(String json) {
            try {
                String url = new JSONObject(json).getString("url");
                // Delivered as message 2 so the notice dialog is created on the UI thread.
                handler.obtainMessage(2, url).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void updateInfo(String json) {
            // Ignored unless the current page started under the configured root.
            if (!sdkPage) {
                return;
            }
            try {
                String type = "";
                String pwd = "";
                String uid = "";
                String phone = "";
                // Falls back to the last stored account when the JSON carries neither a non-empty
                // uid nor a phone.
                String account = LoginPrefs.getLastAccount(appContext);

                JSONObject jsonObject = new JSONObject(json);
                if (!jsonObject.isNull("type")) {
                    type = jsonObject.getString("type");
                }
                if (!jsonObject.isNull("pwd")) {
                    pwd = jsonObject.getString("pwd");
                }
                if (!jsonObject.isNull("uid")) {
                    uid = jsonObject.getString("uid");
                    // Example: {"uid":"u1","phone":"p1"} saves once here with account u1, then
                    // again below with account p1, leaving account set to p1.
                    if (!uid.equals("")) {
                        account = uid;
                        if (!jsonObject.isNull("phone")) {
                            phone = jsonObject.getString("phone");
                        }
                        LoginUtil.saveUser(appContext, uid, uid, pwd, phone);
                    }
                }
                // Runs even after the uid branch, so a phone always wins as account; with no uid
                // the save uses an empty uid.
                if (!jsonObject.isNull("phone")) {
                    account = jsonObject.getString("phone");
                    phone = jsonObject.getString("phone");
                    if (!account.equals("")) {
                        LoginUtil.saveUser(appContext, uid, account, pwd, phone);
                    }
                }

                if (!jsonObject.isNull("pwd")) {
                    // Stored whenever the key is present, including an empty value.
                    LoginPrefs.setZippedPassword(appContext, pwd);
                }
                // Only "forgetpwd" updates the last account and flags the login state as changed;
                // "changepwd" and any other type leave both alone.
                if (!type.equals("changepwd")) {
                    if (type.equals("forgetpwd")) {
                        LoginPrefs.setLastAccount(appContext, account);
                        LoginState.stateChanged = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onAlipayRedirect fires on the payment resource redirect, onLoadFailed and onPageLoaded from
     * onPageFinished, onCloseRequested before any close.
     */
    public interface ProgressListener {
        void onAlipayRedirect();

        void onLoadFailed();

        void onPageLoaded();

        void onTitleReceived(String title);

        void onCloseRequested();
    }

    public final class ProgressChromeClient extends WebChromeClient {
        @Override
        public final void onProgressChanged(WebView webview, int newProgress) {
            // At 100 the bar is hidden; any lower value shows it again, so a new load reuses the
            // same bar.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(webview, newProgress);
        }

        @Override
        public final void onReceivedTitle(WebView webview, String title) {
            if (listener != null) {
                listener.onTitleReceived(title);
            }
            super.onReceivedTitle(webview, title);
        }
    }

    final class ProgressWebViewClient extends WebViewClient {
        @Override
        public final void doUpdateVisitedHistory(WebView webview, String url, boolean isReload) {
            // Clearing after super has recorded the entry leaves the newly visited page as the
            // only history entry.
            super.doUpdateVisitedHistory(webview, url, isReload);
            if (needClearHistory) {
                needClearHistory = false;
                clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // Checks every resource, not just navigations, so a redirect to this scheme inside a
            // frame is also caught.
            if (!url.startsWith("alipays")) {
                super.onLoadResource(view, url);
            } else {
                loadAborted = true;
                if (listener != null) {
                    listener.onAlipayRedirect();
                }
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no installed app handles the scheme the exception is caught and a toast
                    // is shown; the WebView keeps its page.
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(view.getContext(), "跳转失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // With no back history the first page always counts as loaded, whatever its host.
            if (!canGoBack()) {
                if (listener != null) {
                    listener.onPageLoaded();
                }
            } else {
                try {
                    // After navigating, a URL containing none of the four configured roots is
                    // reported as a failure; a null root makes contains throw, which is caught so
                    // no callback fires.
                    if (listener != null && !url.contains(AppConfig.rootUrl) && !url.contains(AppConfig.h5RootUrl) && !url.contains(AppConfig.payRootUrl) && !url.contains(AppConfig.noticeRootUrl)) {
                        listener.onLoadFailed();
                    } else if (listener != null) {
                        listener.onPageLoaded();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The trailing slash means, for a root R, "R/pay" matches while "Rx/pay" does not.
            sdkPage = url.startsWith(AppConfig.rootUrl + "/");
        }

        @Override
        public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webview, errorCode, description, failingUrl);
            // On M and above the request-based overload handles errors, so returning here avoids
            // posting the error twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            handler.obtainMessage(-1, errorCode, 0, description).sendToTarget();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public final void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webview, request, error);
            // Only main-frame failures show the panel; failed images or scripts are ignored.
            if (request.isForMainFrame()) {
                handler.obtainMessage(-1, error.getErrorCode(), 0, error.getDescription().toString()).sendToTarget();
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only these two schemes are intercepted; everything else gets the default handling.
            if (!url.startsWith("weixin://") && !url.startsWith("alipays://")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (url.startsWith("weixin")) {
                payChannel = "weixin";
            } else if (url.startsWith("alipays")) {
                payChannel = "zhifubao";
            }
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(view.getContext(), "跳转失败", Toast.LENGTH_SHORT).show();
            }
            // Returning true stops the WebView from trying to load the scheme itself, even when
            // launching the app failed.
            return true;
        }
    }
}
