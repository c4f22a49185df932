/*
 * Shows the address from the intent extra "key_url" in a WebContentView, with no exit animation,
 * and does not close when touched outside. The view's callback reloads that same address on retry
 * and closes the activity on close. Back walks the web history before leaving.
 */
package com.fenterex.lib.views.activitys;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.fenterex.WebContentView;
import com.fenterex.WindowUtil;

public class WebViewActivity extends Activity {
    private WebContentView contentView;

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() with zero ids, so the activity closes without an exit
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // contentView is assigned in onCreate, so it is set by the time back is pressed.
        if (contentView.getProgressWebView().canGoBack()) {
            contentView.getProgressWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.applyTransparentStatus(getWindow());
        setFinishOnTouchOutside(false);
        // setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View contentLayout = findViewById(android.R.id.content);
            contentLayout.setElevation(10);
        }

        getIntent().getStringExtra("key_title");
        String url = getIntent().getStringExtra("key_url");

        contentView = new WebContentView(this);
        contentView.setWebViewCloseCallBack(new WebContentView.WebViewCloseCallBack() {

            @Override
            public void onRetry() {
                // Reloads the address captured in onCreate, not whatever page the view has
                // navigated to since.
                contentView.loadUrl(url);
            }

            @Override
            public void onClose() {
                finish();
            }
        });
        setContentView(contentView);


        contentView.loadUrl(url);
    }
}
