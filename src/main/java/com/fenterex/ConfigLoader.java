/*
 * Applies a server configuration JSON to the static AppConfig fields, then acts on parts of it. It
 * opens notice dialogs, sets up a floating welfare window backed by a web view when ball mode is
 * on, and shows one INIT dialog per window URL. A null config does nothing. Floating-window state
 * lives in the FloatWindowManager singleton and is changed under that object's lock.
 */
package com.fenterex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

import com.fenterex.lib.CoreData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoader {

    public static void applyConfig(final Context context, final JSONObject config) {
        JSONArray ball;
        if (config == null) {
            return;
        }
        // isNull is true both for a missing key and for an explicit JSON null. Each URL is
        // therefore overwritten only when the server sent a real value; otherwise the earlier
        // value stays.
        if (!config.isNull("login")) {
            AppConfig.loginUrl = config.optString("login");
        }
        if (!config.isNull("event")) {
            AppConfig.eventUrl = config.optString("event");
        }
        if (!config.isNull("quit")) {
            AppConfig.quitUrl = config.optString("quit");
        }
        if (!config.isNull("order")) {
            AppConfig.orderUrl = config.optString("order");
        }
        if (!config.isNull("reg")) {
            AppConfig.regUrl = config.optString("reg");
        }
        if (!config.isNull("partner")) {
            // Besides the static field, the partner value is written through LoginPrefs under the
            // ParamKeys.obtainMacKey key.
            AppConfig.partner = config.optString("partner");
            LoginPrefs.setScopedString(context, ParamKeys.obtainMacKey, AppConfig.partner);
        }
        JSONArray notice = config.optJSONArray("notice");
        if (notice != null) {
            try {
                // Each notice string is recorded in noticeMap and a notice dialog is opened for
                // it. A JSONException stops the loop, leaving later entries unprocessed, and is
                // only printed.
                for (int i = 0; i < notice.length(); i++) {
                    String key = notice.getString(i);
                    AppConfig.noticeMap.put(key, notice.getString(i));
                    ActivityLauncher.showNoticeDialog(context, key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject h5 = config.optJSONObject("h5");
        if (h5 != null) {
            if (!h5.isNull("forgetpwd")) {
                AppConfig.forgetPwdUrl = h5.optString("forgetpwd");
            }
            if (!h5.isNull("is_bind_phone")) {
                AppConfig.isBindPhone = h5.optString("is_bind_phone");
            }
            if (!h5.isNull("server_desc")) {
                AppConfig.serverDesc = h5.optString("server_desc");
            }
            if (!h5.isNull("privacy")) {
                AppConfig.privacy = h5.optString("privacy");
            }
            if (!h5.isNull("server_list")) {
                AppConfig.serverList = h5.optString("server_list");
            }
            if (!h5.isNull("help")) {
                AppConfig.help = h5.optString("help");
            }
        }
        // The ball block is skipped when ballMode is 0, when the key is missing or null, or when
        // the array is empty. Only the first URL in the array is used.
        if (FeatureFlags.ballMode != 0 && !config.isNull("ball") && (ball = config.optJSONArray("ball")) != null && ball.length() > 0) {
            final String ballUrl = ball.optString(0);
            if (!TextUtils.isEmpty(ballUrl)) {
                final WebViewHolder webViewHolder = WebViewHolder.create(CoreData.getInstance().getContext(), ballUrl);
                FloatWindowManager fwm = FloatWindowManager.getInstance();

                Activity activity = CoreData.getInstance().getActivity();
                // On show, webViewHolder.show() is posted to the view's message queue rather than
                // called inline. On close, the "mengyou" JavaScript interface is removed before
                // the web view is destroyed.
                OnWelfareClickListener listener = new OnWelfareClickListener() {
                    @Override
                    public final void onShow(FloatWelfareView view) {
                        if (webViewHolder != null) {
                            view.post(new Runnable() {
                                @Override
                                public final void run() {
                                    webViewHolder.show();
                                }
                            });
                        }
                    }

                    @Override
                    public final void onClose() {
                        if (webViewHolder != null) {
                            webViewHolder.webView.removeJavascriptInterface("mengyou");
                            webViewHolder.webView.destroy();
                        }
                    }
                };
                // An existing window manager and view are re-shown, refreshed and re-attached.
                // Otherwise, with a live activity, a half-hidden welfare view is created, given
                // the listener built above, and attached. A view that already exists keeps the
                // listener it was created with. With no activity and no existing view, nothing is
                // attached.
                synchronized (fwm) {
                    if (fwm.windowManager != null && fwm.welfareView != null) {
                        fwm.welfareView.animate().cancel();
                        fwm.welfareView.show();
                        fwm.refreshFrame();
                        fwm.attachView(fwm.welfareView, fwm.layoutParams);
                    }
                    if (activity != null) {
                        if (fwm.windowManager == null) {
                            fwm.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        }
                        if (fwm.welfareView == null) {
                            fwm.welfareView = new FloatWelfareView(activity);
                            fwm.welfareView.setListener(listener);
                            fwm.welfareView.setHalfHide(true);
                            fwm.layoutParams = FloatWindowManager.buildLayoutParams(activity);
                            fwm.attachView(fwm.welfareView, fwm.layoutParams);
                        }
                    }
                }
            }
        }
        JSONArray window = config.optJSONArray("window");
        if (window != null) {
            // Each window URL uses its array index as the dialog slot. A later config with the
            // same index and context can therefore reload the INIT dialog already cached in that
            // slot.
            for (int i = 0; i < window.length(); i++) {
                DialogManager.getInstance().showDialog(CoreData.getInstance().getContext(), DialogManager.DialogType.INIT, i, window.optString(i));
            }
        }
    }
}
