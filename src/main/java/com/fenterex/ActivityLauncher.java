/*
 * Static helpers that open the notice screen, the login/register screen or a titled web page from
 * any Context, or show a full-screen notice dialog. Each activity launch adds
 * FLAG_ACTIVITY_NEW_TASK, so a non-activity context such as the application can start it. The
 * notice and login launches also add CLEAR_TOP.
 */
package com.fenterex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.fenterex.lib.views.activitys.NoticeActivity;
import com.fenterex.lib.views.activitys.WebViewActivity;

public final class ActivityLauncher {
    /**
     * Does nothing for a null or empty url; the url travels in the url_web_pay extra.
     */
    public static void startNoticeActivity(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, NoticeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is what a non-Activity context needs to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url_web_pay", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * type reaches LoginRegisterActivity under its KEY_VIEW_STATE key; no check is made on its
     * value.
     */
    public static void startLoginActivity(Context context, int type) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(LoginRegisterActivity.KEY_VIEW_STATE, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    public static void showNoticeDialog(Context context, String url) {
        // Null or empty url shows nothing. The dialog cannot be cancelled.
        if (url != null && !"".equals(url)) {
            FullScreenNoticeDialog dialog = new FullScreenNoticeDialog(context);
            dialog.setCancelable(false);
            dialog.url = url;
            dialog.show();
        }
    }

    /**
     * Unlike the others this has no url check and no CLEAR_TOP, so a null url still starts
     * WebViewActivity.
     */
    public static void startWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
