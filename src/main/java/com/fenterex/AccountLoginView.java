/*
 * Builds the account-and-password login screen. initView looks up each child view by resource
 * name, wires the text watchers and the keyboard done action, then pre-fills the fields from saved
 * login data and decides whether the history toggle and back button are shown. initData attaches
 * one shared click listener to nine controls and a checked-change listener to the show-password
 * box. Click handlers hand work to the LoginHolder given through setPresenter, whose loginActivity
 * receives state switches and login calls and whose qaDialog and accountPopup fields they fill.
 * initView must run before initData, because initData dereferences the views it finds.
 */
package com.fenterex;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterex.lib.utils.ToastUtil;

import java.util.List;

/**
 * 账号密码登录界面
 */
public final class AccountLoginView extends BaseInflatedView {

	/**
	 * 游客登录
	 */
	private TextView fastGameButton;
	/**
	 * 手机登录
	 */
	private TextView phoneLoginButton;
	/**
	 * 账号输入框
	 */
	private EditText accountInput;
	/**
	 * 删除输入框内容 X
	 */
	private ImageView clearAccountButton;
	/**
	 * 密码输入框
	 */
	private EditText passwordInput;
	/**
	 * 删除输入框内容 X
	 */
	private ImageView clearPwdButton;
	/**
	 * 显示密码
	 */
	private CheckBox showPwdCheckBox;
	/**
	 * 显示更多多角
	 */
	private CheckBox accountMoreCheckBox;
	/**
	 * 右边 问题按钮
	 */
	private View qaButton;
	/**
	 * Container passed to the account popup as its anchor when the history toggle is clicked.
	 */
	private View accountLayout;
	/**
	 * 立即登录
	 */
	private TextView loginButton;
	/**
	 * 忘记密码按钮
	 */
	private View forgotPwdButton;
	/**
	 * 返回按钮
	 */
	private View backButton;
	/**
	 * 是否有账号历史记录
	 */
	private boolean hasAccountHistory;

	/**
	 * Source of loginActivity, qaDialog and accountPopup for the click handlers. It stays null
	 * until setPresenter runs, and every click branch except the two clear buttons dereferences
	 * it.
	 */
	private LoginHolder presenter;

	/**
	 * 设置按钮状态
	 */
	private void setAccMoreBtnStatus(int visibility) {
		// 如果历史记录存在，并且需要显示，才会修改按钮的status
		if (this.accountMoreCheckBox != null && this.hasAccountHistory) {
			accountMoreCheckBox.setVisibility(visibility);
		}
	}

	public final void setPresenter(LoginHolder presenter) {
		this.presenter = presenter;
	}

	/**
	 * Overload for callers holding an untyped reference; the cast throws ClassCastException if the
	 * object is not a LoginHolder.
	 */
	public final void setPresenter(Object presenter) {
		setPresenter((LoginHolder) presenter);
	}

	@Override
	public final void initData() {
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 增加判断，防止重复点击
				Animation animation = getAnimation();
				// Drops taps while this view's own animation is still running, so a transition in
				// progress cannot start a second action.
				if (animation != null && !animation.hasEnded()) {
					return;
				}

				if (v == fastGameButton) {
					// 以匿名方式直接登录
					LoginHolder holder = presenter;
					// A random code from DeviceInfoUtil becomes the account for this login;
					// loginActivity fills both the first and last arguments.
					String guestAccount = DeviceInfoUtil.generateRandomCode();
					LoginManager.getInstance().guestLogin(holder.loginActivity, guestAccount, holder.loginActivity);
				} else if (v == phoneLoginButton) { // 切换登录方式到 手机登录
					presenter.loginActivity.switchState(4);
				} else if (v == qaButton) {
					LoginHolder holder = presenter;
					// The dialog is created on first use and cached on the holder, so this branch
					// and the forgot-password branch share one instance.
					if (holder.qaDialog == null) {
						holder.qaDialog = new QaDialog(holder.loginActivity);
					}
					holder.qaDialog.show();
				} else if (v == accountMoreCheckBox) { // 点击更多
					LoginHolder holder = presenter;
					// A new popup helper replaces any earlier one on every click, then toggle
					// anchors it to accountLayout with the checkbox as its toggle.
					holder.accountPopup = new AccountPopupHelper(holder.loginActivity, "ls_account_item");
					holder.accountPopup.toggle(
							accountLayout,
							accountMoreCheckBox,
							120,
							new AccountPopupHelper.AccountPopupListener() {
								@Override
								public void onAccountSelected(String account, String password, long lastLoginTime) {
									// Fills both fields from the chosen entry and moves each
									// cursor to the end; the text watchers then update the login
									// button and the clear icons.
									accountInput.setText(account);
									accountInput.setSelection(account.length());
									passwordInput.setText(password);
									passwordInput.setSelection(password.length());
								}

								@Override
								public void onCloseRequested() {
									// The toggle is hidden while hasAccountHistory is still true,
									// because setAccMoreBtnStatus acts only when that flag is set;
									// clearing the flag afterwards stops later calls from showing
									// it again.
									setAccMoreBtnStatus(View.INVISIBLE);
									hasAccountHistory = false;
								}
							});
				} else if (v == clearAccountButton) {
					accountInput.setText("");
				} else if (v == clearPwdButton) {
					passwordInput.setText("");
				} else if (v == forgotPwdButton) {
					LoginHolder holder = presenter;
					if (holder.qaDialog == null) {
						holder.qaDialog = new QaDialog(holder.loginActivity);
					}
					holder.qaDialog.show();
				} else if (v == backButton) {
					// 返回
					presenter.loginActivity.switchState(1);
				} else if (v == loginButton) {
					// 账号和密码都不为空时才登录
					LoginHolder holder = presenter;
					String account = accountInput.getText().toString();
					String password = passwordInput.getText().toString();
					// Account is checked before password; each empty field shows a toast and
					// returns before any login call is made.
					if (TextUtils.isEmpty(account)) {
						ToastUtil.toast(holder.loginActivity, "\u8bf7\u8f93\u5165\u8d26\u53f7");
						return;
					}
					if (TextUtils.isEmpty(password)) {
						ToastUtil.toast(holder.loginActivity, "\u8bf7\u8f93\u5165\u5bc6\u7801");
						return;
					}
					LoginManager.getInstance().accountLogin(holder.loginActivity, account, password, holder.loginActivity);
				}
			}
		};
		phoneLoginButton.setOnClickListener(onClickListener);
		backButton.setOnClickListener(onClickListener);
		qaButton.setOnClickListener(onClickListener);
		accountMoreCheckBox.setOnClickListener(onClickListener);
		clearAccountButton.setOnClickListener(onClickListener);
		clearPwdButton.setOnClickListener(onClickListener);
		forgotPwdButton.setOnClickListener(onClickListener);
		loginButton.setOnClickListener(onClickListener);
		fastGameButton.setOnClickListener(onClickListener);


		showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// HideReturnsTransformationMethod shows the password as plain text, while
				// PasswordTransformationMethod masks it again.
				passwordInput.setTransformationMethod(isChecked ?
						HideReturnsTransformationMethod.getInstance() :
						PasswordTransformationMethod.getInstance());
			}
		});
	}

	@Override
	public final void initView(Context context) {
		// Every id is resolved by resource name at runtime through ResourceUtil, so these names
		// must match the inflated layout.
		forgotPwdButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_tv_forgot_pwd"));
		accountLayout = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_account_layout"));
		qaButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_iv_qa"));
		accountMoreCheckBox = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_cb_account_more"));
		clearAccountButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_iv_clear_acc"));
		clearPwdButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_iv_clear_pwd"));
		fastGameButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_tv_fast_game"));
		fastGameButton.setBackground(DrawableFactory.createButtonBackground());
		phoneLoginButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_tv_login_phone"));
		phoneLoginButton.setBackground(DrawableFactory.createButtonBackground());
		accountInput = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_et_acc"));
		passwordInput = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_et_pwd"));
		loginButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_btn_login"));
		loginButton.setBackground(PhoneLoginView.createBackground(getContext()));
		showPwdCheckBox = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_cb_show_pwd"));
		backButton = findViewById(ResourceUtil.getResId(getContext(), "id", "ls_iv_back"));

		// 修改键盘
		accountInput.setSelection(accountInput.getText().length());
		// Limits the account field's keyboard to number input.
		accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		accountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The login button is enabled only while both fields are non-empty; each watcher
				// tests its own text plus the other field, so an edit in either one updates it.
				if (s.length() > 0 && passwordInput.getText().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
				// The clear icon is GONE for an empty field and VISIBLE otherwise.
				clearAccountButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		passwordInput.setSelection(passwordInput.getText().length());
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0 && accountInput.getText().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }

				clearPwdButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// 密码框输入完成
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's done key submits through performClick only when the login button
				// is enabled, which reuses the click handler's checks; other actions return false
				// so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

		// 初始化内容需要放在监听器之后再操作， 以最后登录的为准
		final String lastAccount = LoginPrefs.getLastAccount(this.context);
		final String lastPassword = LoginPrefs.getUnzippedPassword(this.context);

		List<AccountInfo> historyAccounts = AccountStore.getAccounts();

		// Saved last account and password take priority when both are non-empty; otherwise the
		// last history entry fills the fields. lastAccount must not be null here, since equals is
		// called on it.
		if (!lastAccount.equals("") &&
				!"".equals(lastPassword)) {
			accountInput.setText(lastAccount);
			passwordInput.setText(lastPassword);
		} else if (historyAccounts != null && historyAccounts.size() > 0) {
			// With three history entries, for example, index 2, the last element, supplies both
			// account and password.
			accountInput.setText(historyAccounts.get(historyAccounts.size() - 1).getAccount());
			passwordInput.setText(historyAccounts.get(historyAccounts.size() - 1).getPassword());
		}

		// 如果没有历史记录,隐藏返回按钮
		if (historyAccounts == null || historyAccounts.isEmpty()) {
			// INVISIBLE keeps the back button's space in the layout while hiding it.
			backButton.setVisibility(View.INVISIBLE);
		}

		// The toggle shows only with two or more history entries: with exactly one, the fields are
		// filled above but the toggle is GONE and hasAccountHistory is false, so
		// setAccMoreBtnStatus does nothing.
		if (historyAccounts != null && historyAccounts.size() >= 2) {
			// 显示可以选择历史记录的 n角
			accountMoreCheckBox.setVisibility(View.VISIBLE);
			hasAccountHistory = true;
		} else {
			// 不显示可以选择历史记录的 n角
			accountMoreCheckBox.setVisibility(View.GONE);
			hasAccountHistory = false;
		}
	}

	public AccountLoginView(Context context) {
		super(context, "ls_view_login_by_acc");
	}
}
