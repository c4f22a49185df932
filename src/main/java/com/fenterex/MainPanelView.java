/*
 * Builds the main login panel in code: a title, a tappable account row with a drop-down arrow, an
 * enter-game button, and phone-login and other-account buttons. The constructor picks the account
 * and password to show from LoginPrefs, falling back to the newest AccountStore entry. onClick
 * reads presenter.loginActivity and keeps the account popup on the presenter, so setPresenter must
 * run before the first click. A popup selection replaces the account and password that the
 * enter-game button logs in with.
 */
package com.fenterex;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

import java.util.List;

/**
 * 登录主界面: the last account with one-tap login, a drop-down of the saved accounts, and the way
 * to phone login (state 4) or account login (state 5).
 */
public final class MainPanelView extends LinearLayout implements View.OnClickListener {
    public TextView accountText;
    /**
     * Along with password, this is what the enter-game button sends; it changes on popup
     * selection.
     */
    public String account;
    public String password;
    /**
     * Null until setPresenter; onClick dereferences it without a check.
     */
    private LoginContextHolder presenter;
    private View accountLayout;
    private TextView moreView;
    private TextView loginButton;
    private TextView phoneLoginButton;
    private TextView otherAccountButton;

    public MainPanelView(LoginRegisterActivity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setBackground(ResourceUtil.getDrawable(activity, "ls_bg_login_white"));
        int padding = dp(20);
        setPadding(padding, padding, padding, padding);
        // Sized as a FrameLayout child: 300dp wide, with height wrapping the content.
        setLayoutParams(new FrameLayout.LayoutParams(dp(300), LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(activity);
        titleView.setText(ResourceUtil.getString(activity, "ls_main_title"));
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout accountRow = new LinearLayout(activity);
        accountRow.setOrientation(HORIZONTAL);
        accountRow.setGravity(Gravity.CENTER_VERTICAL);
        accountRow.setPadding(dp(12), 0, dp(12), 0);
        accountRow.setBackground(DrawableFactory.createButtonBackground());
        accountText = new TextView(activity);
        accountText.setTextSize(15);
        accountText.setTextColor(Color.BLACK);
        accountText.setSingleLine(true);
        accountText.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the text all space left after the arrow, and a long
        // account is cut with an ellipsis at the end.
        accountRow.addView(accountText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        moreView = new TextView(activity);
        moreView.setText("\u25bc");
        moreView.setTextSize(12);
        moreView.setTextColor(ResourceUtil.getColor(activity, "ls_text_gray_dark"));
        accountRow.addView(moreView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams accountParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
        accountParams.topMargin = dp(18);
        addView(accountRow, accountParams);
        // Kept so onClick can tell a tap on the row from the other buttons.
        accountLayout = accountRow;

        loginButton = new TextView(activity);
        loginButton.setText(ResourceUtil.getString(activity, "ls_main_enter_game"));
        loginButton.setTextSize(16);
        loginButton.setTextColor(Color.WHITE);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setBackground(PhoneLoginView.createBackground(activity));
        LayoutParams loginParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
        loginParams.topMargin = dp(16);
        addView(loginButton, loginParams);

        LinearLayout bottomRow = new LinearLayout(activity);
        bottomRow.setOrientation(HORIZONTAL);
        phoneLoginButton = createSmallButton(activity, ResourceUtil.getString(activity, "ls_main_phone_login"));
        // Both buttons have weight 1, so they split the bottom row evenly with a 12dp gap.
        bottomRow.addView(phoneLoginButton, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        otherAccountButton = createSmallButton(activity, ResourceUtil.getString(activity, "ls_main_other_account"));
        LayoutParams otherParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        otherParams.leftMargin = dp(12);
        bottomRow.addView(otherAccountButton, otherParams);
        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(36));
        bottomParams.topMargin = dp(12);
        addView(bottomRow, bottomParams);

        // 以最后登录的账号为准, 否则取历史记录的最后一条
        account = LoginPrefs.getLastAccount(activity);
        // If the last account is set but no password is stored, the enter-game button later falls
        // back to state 5.
        password = LoginPrefs.getUnzippedPassword(activity);
        List<AccountInfo> historyAccounts = AccountStore.getAccounts();
        // Example: no last account and history [a, b, c] gives account c with c's password; the
        // history entry is used only when the last account is empty.
        if (TextUtils.isEmpty(account) && historyAccounts != null && historyAccounts.size() > 0) {
            account = historyAccounts.get(historyAccounts.size() - 1).getAccount();
            password = historyAccounts.get(historyAccounts.size() - 1).getPassword();
        }
        accountText.setText(account);
        // The arrow shows only with two or more saved accounts; while it is GONE, onClick ignores
        // taps on the row.
        moreView.setVisibility(historyAccounts != null && historyAccounts.size() >= 2 ? VISIBLE : GONE);

        accountLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        phoneLoginButton.setOnClickListener(this);
        otherAccountButton.setOnClickListener(this);
    }

    private TextView createSmallButton(LoginRegisterActivity activity, String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(13);
        button.setTextColor(ResourceUtil.getColor(activity, "ls_text_gray_dark"));
        button.setGravity(Gravity.CENTER);
        button.setBackground(DrawableFactory.createButtonBackground());
        return button;
    }

    private int dp(float value) {
        return DensityUtil.dp2px(getContext(), value);
    }

    public final void setPresenter(LoginContextHolder presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        // 动画未结束时忽略点击
        Animation animation = getAnimation();
        // A started but unfinished animation on the panel drops the click.
        if (animation != null && !animation.hasEnded()) {
            return;
        }
        LoginRegisterActivity activity = presenter.loginActivity;
        if (v == loginButton) {
            // 没有保存密码时转到账号登录界面
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                activity.switchState(5);
                return;
            }
            // Only reached when both account and password are non-empty.
            LoginManager.getInstance().accountLogin(activity, account, password, activity);
        } else if (v == phoneLoginButton) {
            activity.switchState(4);
        } else if (v == otherAccountButton) {
            activity.switchState(5);
        } else if (v == accountLayout && moreView.getVisibility() == VISIBLE) {
            // Created lazily once and kept on the presenter, so later taps reuse the same popup.
            if (presenter.accountPopup == null) {
                presenter.accountPopup = new AccountPopupHelper(activity, "ls_account_item");
            }
            presenter.accountPopup.toggle(accountLayout, null, 120, new AccountPopupHelper.AccountPopupListener() {
                @Override
                public void onAccountSelected(String username, String pwd, long loginTime) {
                    account = username;
                    password = pwd;
                    accountText.setText(username);
                }

                @Override
                public void onCloseRequested() {
                    // Hiding the arrow also stops later row taps from opening the popup, because
                    // of the visibility check in onClick.
                    moreView.setVisibility(GONE);
                }
            });
        }
    }
}
