/*
 * Hosts a payment page in a full-screen ProgressWebView and reports the outcome through the
 * listener held by CoreData. onCreate reads the address from the intent extra "url_web_pay" and
 * loads it. It then lays a close icon over the top end of the page and a hidden round return
 * button over the bottom end. A script bridge named "mengyou" lets the page close the activity or
 * show that button. LoginState.payInProgress is true from onCreate until onDestroy, and the
 * finished flag lets onDestroy tell whether finish() ran before the activity was destroyed.
 */
package com.fenterex.lib.views.activitys;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterex.LoginState;
import com.fenterex.DeviceInfoUtil;
import com.fenterex.ResourceUtil;
import com.fenterex.DensityUtil;
import com.fenterex.WindowUtil;
import com.fenterex.WebJsBridge;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.utils.ToastUtil;
import com.fenterex.lib.views.weidgets.ProgressWebView;

public class NoticeActivity extends Activity implements ProgressWebView.ProgressListener {
    private ProgressWebView webView;
    private ImageView closeButton;
    private String url;
    /**
     * Set only inside finish(); onDestroy reads it to decide whether to report an abnormal
     * shutdown.
     */
    private boolean finished;

    @Override
    public void finish() {
        // Set before super.finish() so the flag is already true when onDestroy runs.
        finished = true;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        String url = this.webView.getUrl();
        // Back first walks the web history; a page at about:blank never navigates back and falls
        // through to reporting.
        if (webView != null && webView.canGoBack() && !"about:blank".equals(url)) {
            webView.goBack();
            return;
        }
        // A missing web view or a blank page is reported as a cancel; any other page gets code -2,
        // since the result cannot be read from here.
        if (webView == null || "about:blank".equals(url)) {
            CoreData.getInstance().getListener().payCancel();
        } else {
            CoreData.getInstance().getListener().paySuccess(-2, "Unknown pay status");
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.applyTransparentStatus(getWindow());
        // Cleared again in onDestroy, however the activity ends.
        LoginState.payInProgress = true;
        url = getIntent().getStringExtra("url_web_pay");
        webView = new ProgressWebView(this, null);
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A null or empty address reports -1 and finishes, but the rest of onCreate still runs and
        // builds the buttons on the finishing activity.
        if (!TextUtils.isEmpty(url)) {
            webView.setActivity(this);
            webView.loadUrlWithDelay(url, 0, false);
        } else {
            ToastUtil.toast(this, "订单异常");
            CoreData.getInstance().getListener().paySuccess(-1, "Payment information is empty");
            finish();
        }

        closeButton = new ImageView(this);

        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(v -> finish());

        // Gravity.END with 24dp on every side puts the icon in the top end corner of the content
        // frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END);
        int closeMargin = DensityUtil.dp2px(this, 24.0F);
        params.setMargins(closeMargin, closeMargin, closeMargin, closeMargin);
        // The content frame already holds the web view from setContentView, so the icon is drawn
        // on top of the page.
        FrameLayout rootView = findViewById(android.R.id.content);
        rootView.addView(closeButton, params);

        // Once registered, onPageLoaded hides the close icon, so it is only usable until the first
        // page finishes loading.
        webView.setProgressListener(this);


        // From the page, hide() closes the activity; show() and updateCancelable() do nothing
        // here.
        webView.addJavascriptInterface(new WebJsBridge(webView, new WebJsBridge.ContentViewListener() {
            @Override
            public void show() {
            }

            @Override
            public void hide() {
                finish();
            }

            @Override
            public void updateCancelable(int cancelable) {

            }
        }) {
            /**
             * 设置返回游戏按钮是否显示
             */
            @JavascriptInterface
            public void fhyxan(int visible) {
                // JavascriptInterface methods run on a WebView background thread, so the view
                // change is posted to the UI thread; returnButton is still null if the page calls
                // this before it is built below.
                if (NoticeActivity.this.isFinishing()) {
                    return;
                }
                if (NoticeActivity.this.returnButton == null) {
                    return;
                }
                // Only 1 shows the button; any other value makes it INVISIBLE, which keeps its
                // space in the layout.
                NoticeActivity.this.runOnUiThread(() -> returnButton.setVisibility(visible == 1 ? View.VISIBLE : View.INVISIBLE));
            }
        }, "mengyou");

        //返回游戏按钮
        returnButton = new TextView(this);
        returnButton.setText(ResourceUtil.getResource(this, "string", "ls_return_to_game"));
        returnButton.setTextSize(15);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(ResourceUtil.getColor(this, "ls_theme_color_1"));
        // 204 of 255 leaves the oval about 80% opaque.
        gradientDrawable.setAlpha(204);
        returnButton.setBackground(gradientDrawable);
        returnButton.setTextColor(Color.WHITE);
        returnButton.setVisibility(View.INVISIBLE);
        returnButton.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dp2px(this, 4.0F);
        returnButton.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams returnBtnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        returnBtnParams.gravity = Gravity.END | Gravity.BOTTOM;
        // 4dp padding doubled gives an 8dp margin from the bottom end corner.
        int returnMargin = padding * 2 ;
        returnBtnParams.setMargins(returnMargin, returnMargin, returnMargin, returnMargin);

        // Leaving through this button gives no known payment result, so it reports -2 before
        // closing.
        returnButton.setOnClickListener(v -> {
            CoreData.getInstance().getListener().paySuccess(-2, "Unknown pay status");
            finish();
        });

        //等待按钮测量后使高度与宽度一样
        returnButton.post(() -> returnButton.setHeight(returnButton.getMeasuredWidth()));

        // Adds to the same content frame as the web view and close icon, so the button floats over
        // the page.
        addContentView(returnButton, returnBtnParams);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }

        LoginState.payInProgress = false;

        // Runs only when the activity was destroyed without finish(), and reports only if the
        // launcher activity uses singleTask launch mode.
        if (!finished) {
            ActivityInfo launcherActivityInfo = DeviceInfoUtil.getLauncherActivityInfo(this);
            if (launcherActivityInfo != null && launcherActivityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                CoreData.getInstance().getListener().paySuccess(-2, "Abnormal shutdown");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation ids suppress the transition when the activity is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPageLoaded() {
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onAlipayRedirect() {

    }

    /**
     * Goes through finish(), so the finished flag is set and onDestroy sends no abnormal-shutdown
     * report.
     */
    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public void onTitleReceived(String title) {

    }

    /**
     * 返回游戏按钮
     */
    TextView returnButton;

}
