/*
 * Shows a small banner at the top of the screen that logs in with the preset account and password,
 * then moves on or falls back to the full login screen. show() records the start time and posts
 * message 3, which starts the request 1.5 s later. The request callback posts message 1 on
 * success, no earlier than 3 s after show(), or message 2 after 300 ms on failure; each one closes
 * the banner and opens the next screen. The switch view's enabled flag marks the banner as live,
 * and once it is cleared the pending callback drops its result.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterex.lib.http.Callback;
import com.fenterex.lib.utils.ToastUtil;
import com.fenterex.lib.views.activitys.LSBindInfoActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * 快速登录浮窗（顶部浮窗）
 */
public final class FastLoginDialog extends Dialog implements View.OnClickListener {

    /**
     * Both must be set before show(): message 3 logs in with them, and show() formats account into
     * the label text.
     */
    public String account;
    public String password;
    /**
     * Wall-clock time of the latest show(), used to keep the banner up for at least 3 s after it
     * appears.
     */
    long shownAtMillis;
    /**
     * Null until onCreate runs, which Dialog does on the first show(); hence the null checks in
     * the handler and in show().
     */
    ContentLayout contentLayout;
    /**
     * Runs on the main looper, so every step touches views on the UI thread. Message 3 starts the
     * login, 1 finishes a successful one and 2 hands off to the login screen; all queued ones are
     * removed when the user switches account or the window detaches.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (contentLayout != null) {
                        // Disabling first makes a late login callback and onBackPressed ignore
                        // this finished banner.
                        contentLayout.switchAccountView.setEnabled(false);
                    }
                    dismiss();
                    Context ctx = getContext();
                    // Either binding flag sends the user to the bind info screen
                    // instead of flushing pending requests.
                    if (LoginState.bindPhone || LoginState.bindId) {
                        getContext().startActivity(LSBindInfoActivity.newIntent(ctx));
                    } else {
                        LoginManager.getInstance().flushPendingRequests();
                    }
                    break;
                case 2:
                    if (contentLayout != null) {
                        contentLayout.switchAccountView.setEnabled(false);
                    }
                    dismiss();
                    // Same launch as the switch-account tap in onClick.
                    ActivityLauncher.startLoginActivity(
                            getContext(),
                            1
                    );
                    break;
                case 3:
                    Context context = getContext();
                    String loginAccount = account;
                    String loginPassword = password;
                    // With either credential empty, no request is sent: the user is told and the
                    // banner leaves for the login screen 300 ms later.
                    if ("".equals(loginAccount) || "".equals(loginPassword)) {
                        ToastUtil.toast(
                                context,
                                "登录出了点小差错，请尝试重新登录"
                        );
                        handler.sendEmptyMessageDelayed(2, 300L);
                        return;
                    }
                    // Without a connection the request is skipped and the same 300 ms fallback to
                    // the login screen is used.
                    if (!NetworkChecker.isConnected(context)) {
                        ToastUtil.toast(
                                context,
                                "网络连接异常,请稍后重试!"
                        );
                        handler.sendEmptyMessageDelayed(2, 300L);
                        return;
                    }
                    // Called right before each login request, in this order.
                    LoginApi.prepare();
                    LoginApi.login(
                            context,
                            loginAccount,
                            loginPassword,
                            false,
                            new com.fenterex.lib.http.Callback() {
                                @Override
                                public final void callback(String result) {
                                    // A disabled switch view means the banner was already closed
                                    // by a tap, a back press or a final message, so the result is
                                    // dropped and no further message is posted.
                                    if (contentLayout != null && !contentLayout.switchAccountView
                                            .isEnabled()) {
                                        return;
                                    }
                                    try {
                                        // A false return means the login failed; the server's msg
                                        // field is then shown and the flow falls back to the login
                                        // screen. A missing msg field throws JSONException, which
                                        // the catch below handles.
                                        if (!LoginUtil.parseLoginResult(
                                                context,
                                                result,
                                                loginAccount,
                                                loginPassword,
                                                false
                                        )) {
                                            String message;
                                            // Only this exact server message clears the saved
                                            // credentials; every other failure goes straight to
                                            // the toast.
                                            if ((message = new JSONObject(result)
                                                    .getString("msg")).contentEquals(
                                                    "密码错误!"
                                            )) {
                                                // All three stay "" when no stored account matches
                                                // loginAccount.
                                                String savedPhone = "";
                                                String savedAppName = "";
                                                String savedUid = "";
                                                // Drops the stored compressed password so a later
                                                // automatic login does not reuse it.
                                                LoginPrefs.setZippedPassword(
                                                        context,
                                                        ""
                                                );
                                                LoginPrefs.setPolicyAccepted(
                                                        context,
                                                        false
                                                );
                                                // Looks up stored entries for this account, keeps
                                                // their phone, app name and uid, and removes them so
                                                // the account can be saved again below.
                                                List<AccountInfo> accounts = AccountStore.getAccounts();
                                                if (accounts != null) {
                                                    for (int i = 0; i < accounts.size(); i++) {
                                                        if (accounts.get(i)
                                                                .getAccount()
                                                                .equals(loginAccount)) {
                                                            savedPhone = accounts.get(i).getPhone();
                                                            savedAppName = accounts.get(i)
                                                                    .getAppname();
                                                            savedUid = accounts.get(i)
                                                                    .getUid();
                                                            AccountStore.removeAccount(
                                                                    loginAccount
                                                            );
                                                        }
                                                    }
                                                }
                                                // Re-adds the account with an empty password, so it
                                                // stays listed but needs the password typed again;
                                                // its uid is also saved as the last login name.
                                                AccountInfo info = new AccountInfo();
                                                info.setAccount(loginAccount);
                                                info.setPhone(savedPhone);
                                                info.setAppname(savedAppName);
                                                info.setUid(savedUid);
                                                info.setPassword("");
                                                AccountStore.saveAccount(info);
                                                LoginPrefs.setLastLoginName(
                                                        context,
                                                        savedUid
                                                );
                                            }
                                            // Reached by every failed login, whether or not the
                                            // password was wrong.
                                            LoginPrefs.setPolicyAccepted(
                                                    context,
                                                    false
                                            );
                                            // A delay of 0 shows the server message at once; the
                                            // fallback to the login screen follows 300 ms later.
                                            ToastUtil.toastDelayed(
                                                    context,
                                                    message,
                                                    0L
                                            );
                                            handler.sendEmptyMessageDelayed(2, 300L);
                                            return;
                                        }
                                        // 浮窗至少展示 3 秒后再进入下一步
                                        long elapsed = System.currentTimeMillis() - shownAtMillis;
                                        // Example: shown at t = 0, message 3 fires at 1500 ms and
                                        // the response arrives at 2200 ms. Elapsed is 2200, so
                                        // message 1 is posted with an 800 ms delay and runs at
                                        // 3000 ms; a response at 3500 ms sends message 1 at once.
                                        if (elapsed < 3000L) {
                                            handler.sendEmptyMessageDelayed(1, (3000L - elapsed));
                                            return;
                                        }
                                        handler.sendEmptyMessage(1);
                                    } catch (Exception e) {
                                        // Any exception from parsing or from the JSON lookup takes
                                        // the same failure path, with the exception's message in
                                        // the toast.
                                        LoginPrefs.setPolicyAccepted(
                                                context,
                                                false
                                        );
                                        ToastUtil.toast(
                                                context,
                                                "登录异常：" + e.getMessage()
                                        );
                                        handler.sendEmptyMessageDelayed(2, 300L);
                                    }
                                }
                            }
                    );
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Resolved during field initialisation, after the Dialog constructor has set the context. The
     * text is filled with account in show().
     */
    private final String tipFormat = ResourceUtils.getString(
            getContext(),
            "ls_fast_login_tips"
    );

    /**
     * The top-in animation style is looked up by resource name at runtime.
     */
    public FastLoginDialog(Context context) {
        super(
                context,
                ResourceUtils.getResId(
                        context,
                        "style",
                        "LSDialog.Animation.TopIn"
                )
        );
    }

    @Override
    public final void onBackPressed() {
        // While the banner is live, back acts like a tap on switch account and opens the login
        // screen before the dialog is cancelled.
        if (contentLayout != null && contentLayout.switchAccountView.isEnabled()) {
            contentLayout.switchAccountView.callOnClick();
        }
        super.onBackPressed();
    }

    @Override
    public final void onClick(View view) {
        // Only the switch view is registered with this listener, in onCreate.
        if (view == contentLayout.switchAccountView) {
            contentLayout.switchAccountView.setEnabled(false);
            // Clears queued messages 1, 2 and 3 so no later step opens another screen; the
            // disabled view also makes an in-flight login callback return early.
            handler.removeCallbacksAndMessages(null);
            dismiss();
            ActivityLauncher.startLoginActivity(
                    getContext(),
                    1
            );
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps do not close the banner; it ends through the handler, the switch view or
        // back.
        setCanceledOnTouchOutside(false);
        contentLayout = new ContentLayout(getContext());
        contentLayout.switchAccountView.setOnClickListener(this);
        // The banner content is 350 × 44 dp, anchored at the top centre.
        int width = DensityUtils.dipToPx(
                getContext(),
                350.0F
        );
        int height = DensityUtils.dipToPx(
                getContext(),
                44.0F
        );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width,
                height,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        // Chained assignment: the 55 dp margin goes on the params and is kept for sizing the
        // window.
        int topMargin = params.topMargin = DensityUtils.dipToPx(
                getContext(),
                55.0F
        );
        setContentView(
                contentLayout,
                params
        );
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The window is made tall enough for margin plus content: at density 2.0 the content
            // is 700 × 88 px, the margin 110 px and the window 700 × 198 px.
            getWindow().setLayout(
                    width,
                    height + topMargin
            );
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any queued message so no step runs once the banner's window is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void show() {
        shownAtMillis = System.currentTimeMillis();
        // super.show() runs onCreate on the first show, so contentLayout exists only after this
        // call; the WindowUtil calls surround it in this order.
        WindowUtil.beforeShow(getWindow());
        super.show();
        WindowUtil.afterShow(getWindow());
        WindowUtil.completeShow(getWindow());
        // Starts the login 1.5 s after the banner appears.
        handler.sendEmptyMessageDelayed(
                3,
                1500L
        );
        // Re-enables the switch view on each show so the callback and back press act again. The
        // view is enabled after message 3 is posted, which is safe because that message cannot run
        // on the main thread before this method returns.
        if (contentLayout != null) {
            contentLayout.switchAccountView.setEnabled(true);
        }

        if (contentLayout != null) {
            TextView label = contentLayout.userLabel;
            // tipFormat takes account as its only argument, and the result is parsed as HTML, so
            // markup in the format string styles the account name.
            String tip = String.format(
                    tipFormat,
                    account
            );
            // The two-argument fromHtml needs API 24.
            label.setText(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(
                            tip,
                            Html.FROM_HTML_MODE_LEGACY
                    ) : Html.fromHtml(tip)
            );
        }
    }

    /**
     * Builds the banner views in code: a user label at the start, an optional spinner after it,
     * and the switch-account text at the end.
     */
    final class ContentLayout extends RelativeLayout {
        private TextView userLabel;
        /**
         * Package-private so the dialog can register its click listener and use the enabled state
         * as the banner's live flag.
         */
        TextView switchAccountView;

        public ContentLayout(Context context) {
            super(context);
            setBackground(
                    ResourceUtils.getDrawable(
                            getContext(),
                            "ls_bg_login_white"
                    )
            );
            // The label sits 19 dp from the start edge, vertically centred, with the user icon 10
            // dp before its text.
            userLabel = new TextView(getContext());
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            labelParams.setMarginStart(dp(19));
            labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            userLabel.setLayoutParams(labelParams);
            userLabel.setCompoundDrawablesWithIntrinsicBounds(
                    ResourceUtils.getDrawable(
                            getContext(),
                            "ls_icon_user"
                    ),
                    null,
                    null,
                    null
            );
            userLabel.setCompoundDrawablePadding(dp(10));
            userLabel.setGravity(Gravity.CENTER_VERTICAL);
            userLabel.setTextColor(
                    ResourceUtils.getColor(
                            getContext(),
                            "ls_text_gray_dark"
                    )
            );
            userLabel.setTextSize(13.0F);
            userLabel.setIncludeFontPadding(false);
            // A generated id lets the spinner's END_OF rule point at the label.
            int labelId = View.generateViewId();
            userLabel.setId(labelId);
            addView(userLabel);
            // The spinner is added only on API 23 and later, where RotateDrawable has a public
            // constructor and setDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ProgressBar progressBar = new ProgressBar(getContext());
                RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                        dp(13),
                        dp(13)
                );
                progressParams.setMarginStart(dp(7));
                // END_OF places the spinner right after the label.
                progressParams.addRule(
                        RelativeLayout.END_OF,
                        labelId
                );
                progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
                RotateDrawable loadingDrawable = new RotateDrawable();
                loadingDrawable.setDrawable(
                        ResourceUtils.getDrawable(
                                getContext(),
                                "ls_icon_fast_login_loading"
                        )
                );
                loadingDrawable.setLevel(10000);
                progressBar.setIndeterminateDrawable(loadingDrawable);
                progressBar.setLayoutParams(progressParams);
                progressBar.setScrollBarFadeDuration(1000);
                addView(progressBar);
            }

            // The switch view fills the banner's height and has 12 dp padding on each side, so the
            // whole end area is its tap target.
            switchAccountView = new TextView(getContext());
            RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            switchParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            switchAccountView.setPadding(
                    dp(12),
                    0,
                    dp(12),
                    0
            );
            switchAccountView.setTextColor(
                    ResourceUtils.getColor(
                            getContext(),
                            "ls_blue"
                    )
            );
            switchAccountView.setText(
                    ResourceUtils.getString(
                            getContext(),
                            "ls_fast_switch_acc"
                    )
            );
            switchAccountView.setLayoutParams(switchParams);
            switchAccountView.setGravity(Gravity.CENTER);
            switchAccountView.setTextSize(13.0F);
            switchAccountView.setIncludeFontPadding(false);
            addView(switchAccountView);
        }

        /**
         * The cast truncates, so 13 dp at density 1.5 gives 19 px.
         */
        private int dp(int value) {
            // Converts dp to pixels with the display density of this view's context.
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    getContext().getResources().getDisplayMetrics()
            );
        }
    }
}
