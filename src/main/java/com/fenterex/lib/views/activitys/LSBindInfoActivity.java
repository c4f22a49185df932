/*
 * Walks the signed-in user through binding a phone number (request an SMS code, then enter a
 * 4-digit code) and/or an identity card (name plus card number), steered by static LoginState
 * flags. initViews reads LoginState.bindPhone and bindId plus the force flags phoneFlowActive and
 * idStepNext to pick the first panel, hide or show the close view, and set the step-flow titles.
 * Clicks all go through onClick: nextButton and retryText ask BindInfoPresenter for a code, while
 * bindCodeButton and bindIdButton call LoginApi with the current user's token. Success listeners
 * clear the matching LoginState flags, then slide to the other panel or finish. onDestroy reports
 * to the login listener depending on whether finish() was called.
 */
package com.fenterex.lib.views.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenterex.AccountInfo;
import com.fenterex.BindIdCallback;
import com.fenterex.BindInfoPresenter;
import com.fenterex.BindPhoneCallback;
import com.fenterex.DensityUtil;
import com.fenterex.DeviceInfoUtil;
import com.fenterex.LoginApi;
import com.fenterex.LoginManager;
import com.fenterex.LoginState;
import com.fenterex.ResourceUtil;
import com.fenterex.ShakeAnimation;
import com.fenterex.StepBackRunnable;
import com.fenterex.StepEntry;
import com.fenterex.StepFlowView;
import com.fenterex.StepItem;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.utils.ToastUtil;
import com.fenterex.lib.views.weidgets.CodeEditView;

import java.util.Locale;

public class LSBindInfoActivity extends Activity implements View.OnClickListener {
    private LinearLayout phoneInputLayout;
    private LinearLayout codeInputLayout;
    private CodeEditView codeInputView;
    private TextView accountText;
    private Button nextButton;
    private Button bindCodeButton;
    private TextView sendPhoneText;
    private EditText phoneEdit;
    private TextView retryText;
    /**
     * Only created in bindPhoneViews, so it stays null when only the ID panel is wired;
     * remainingSeconds and onDestroy check for that.
     */
    private CountDownTimer retryTimer;
    private BindInfoPresenter smsHelper;
    /**
     * The number the last successful code request went to; nextButton compares against it during
     * the countdown, and retryText resends to it.
     */
    private String phoneNumber;
    /**
     * Built lazily on first use because the slide distance comes from the measured width of the
     * change area, which is only known after layout.
     */
    private TranslateAnimation slideInRight;
    private TranslateAnimation slideInLeft;
    private ShakeAnimation shakeAnimation = new ShakeAnimation();
    private RelativeLayout contentLayout;
    private TextView errorTips;
    /**
     * True only when the starting Intent carried the loginCallback extra, as newIntent does; other
     * launches default to false.
     */
    private boolean loginCallback;
    /**
     * Set by finish() so onDestroy can tell an explicit finish from any other way the activity is
     * destroyed.
     */
    private boolean finishCalled;

    private View shutView;

    /**
     * Stays null when only ID binding is needed, because initViews never calls showStepFlow on
     * that branch.
     */
    private StepFlowView stepFlow;

    private TextView changePhoneLink;

    private LinearLayout idInputLayout;
    private EditText idNameEdit;
    private EditText idCardEdit;
    private Button bindIdButton;

    /**
     * Reads the remaining countdown back from retryText by dropping its last character; for
     * example "42s" becomes "42" and returns 42. When the text is anything else, such as the retry
     * label set in onFinish, parsing throws and the method falls through to 0. With no timer it
     * always returns 0.
     */
    private int remainingSeconds() {
        if (retryTimer != null) {
            String text = retryText.getText().toString();
            try {
                return Integer.parseInt(text.substring(0, text.length() - 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Wires the phone-number panel and the code panel: the IME "next" key, the 11-character check,
     * the retry countdown and the 4-digit code check. Must run before onClick touches retryTimer
     * or codeInputView.
     */
    private void bindPhoneViews() {
        nextButton = findViewById(ResourceUtil.getResId(this, "id", "ls_btn_next"));
        nextButton.setOnClickListener(this);

        bindCodeButton = findViewById(ResourceUtil.getResId(this, "id", "ls_btn_bind_code"));
        bindCodeButton.setOnClickListener(this);

        sendPhoneText = findViewById(ResourceUtil.getResId(this, "id", "ls_tv_send_phone"));
        changePhoneLink = findViewById(ResourceUtil.getResId(this, "id", "ls_tv_input_phone_code_change"));
        changePhoneLink.setOnClickListener(this);
        phoneEdit = findViewById(ResourceUtil.getResId(this, "id", "ls_et_input_phone"));

        // The keyboard's Next action only submits when the button is already enabled, so it obeys
        // the same 11-character rule as a tap.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (nextButton.isEnabled()) {
                        nextButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        retryText = findViewById(ResourceUtil.getResId(this, "id", "ls_tv_input_phone_code_retry"));
        retryText.setOnClickListener(this);

        // 60.5 seconds in 1-second ticks; integer division makes the first tick show 60500 / 1000
        // = "60s", and the text then counts down from there.
        retryTimer = new CountDownTimer(60500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Disables retry on the first tick only, so a restarted timer keeps the link
                // inactive even if something re-enabled it.
                if (retryText.isEnabled()) {
                    retryText.setEnabled(false);
                    retryText.setTextColor(ResourceUtil.getColor(LSBindInfoActivity.this,"ls_text_gray_dark"));
                }
                retryText.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                retryText.setEnabled(true);
                retryText.setText(ResourceUtil.getStringRes(LSBindInfoActivity.this, "ls_retry_send"));
                retryText.setTextColor(ResourceUtil.getColor(LSBindInfoActivity.this,"ls_blue"));
            }
        };

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the next button only at exactly 11 characters. The isEnabled checks make
                // the background swap happen once per state change rather than on every keystroke.
                if (s.length() == 11 && !nextButton.isEnabled()) {
                    nextButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this,"drawable","ls_btn_bg"));
                    nextButton.setEnabled(true);
                } else if (s.length() != 11 && nextButton.isEnabled()) {
                    nextButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this,"drawable","ls_btn_bg_gray"));
                    nextButton.setEnabled(false);
                }
            }
        });

        codeInputView = findViewById(ResourceUtil.getResId(this, "id", "ls_CodeEditView"));
        // Done action with no fullscreen editor, so the code boxes stay visible while typing.
        codeInputView.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        codeInputView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (bindCodeButton.isEnabled()) {
                        bindCodeButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        codeInputView.setOnInputEndCallBack(new CodeEditView.InputEndCallBack() {
            @Override
            public void onInputEnd(String code) {
                // The bind button is enabled only when all 4 code digits are present; any other
                // length greys it out again.
                if (code.length() == 4) {
                    bindCodeButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this, "drawable","ls_btn_bg"));
                    bindCodeButton.setEnabled(true);
                } else {
                    bindCodeButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this, "drawable", "ls_btn_bg_gray"));
                    bindCodeButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Sets loginCallback so onDestroy reports back to the login flow; intents built any other way
     * leave that reporting off.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, LSBindInfoActivity.class);
        intent.putExtra("loginCallback", true);
        return intent;
    }

    /**
     * Called once from onCreate, either directly or after a button on the force dialog has
     * narrowed the flags. It chooses the first panel and whether the close view may dismiss the
     * screen. If neither bindPhone nor bindId is set, no panel is made visible and no input is
     * wired.
     */
    private void initViews() {
        setContentView(ResourceUtil.getResId(this, "layout", "ls_activity_bind_info"));
        // A touch outside the window does not finish the activity, so the close view and back key
        // are the only ways out.
        setFinishOnTouchOutside(false);
        phoneInputLayout = findViewById(ResourceUtil.getResId(this, "id", "ls_ll_input_phone"));
        codeInputLayout = findViewById(ResourceUtil.getResId(this, "id", "ls_ll_input_code"));
        idInputLayout = findViewById(ResourceUtil.getResId(this, "id", "ls_ll_input_id"));
        accountText = findViewById(ResourceUtil.getResId(this, "id", "ls_tv_user_acc"));
        AccountInfo user = CoreData.getInstance().getUser();
        if (user != null) {
            accountText.setText(user.getAccount());
        }

        shutView = findViewById(ResourceUtil.getResId(this,"id", "ls_view_shut"));
        shutView.setOnClickListener(this);
        contentLayout = findViewById(ResourceUtil.getResId(this, "id", "ls_rl_content"));
        errorTips = findViewById(ResourceUtil.getResId(this, "id", "ls_tv_error_tips"));

        if (LoginState.bindPhone && LoginState.bindId) {
            bindPhoneViews();
            bindIdViews();

            String bindPhoneStr = getString(ResourceUtil.getResId(this, "string", "ls_input_phone"));
            String bindPhoneDoStr = getString(ResourceUtil.getResId(this, "string", "ls_verity_phone"));
            String bindIdStr= getString(ResourceUtil.getResId(this, "string", "ls_verity_id_card"));

            // A forced phone flow starts on the phone panel with the close view hidden; the step
            // titles are in panel order so switchView's nextStep moves in step.
            if (LoginState.phoneFlowActive) {
                phoneInputLayout.setVisibility(View.VISIBLE);
                shutView.setVisibility(View.INVISIBLE);
                showStepFlow(bindPhoneStr, bindPhoneDoStr, bindIdStr);
            } else if (LoginState.idStepNext) {
                idInputLayout.setVisibility(View.VISIBLE);
                shutView.setVisibility(View.INVISIBLE);
                showStepFlow(bindIdStr, bindPhoneStr, bindPhoneDoStr);
            } else {
                phoneInputLayout.setVisibility(View.VISIBLE);
                shutView.setVisibility(View.VISIBLE);
                showStepFlow(bindPhoneStr, bindPhoneDoStr, bindIdStr);
            }
        } else if (LoginState.bindPhone) {
            phoneInputLayout.setVisibility(View.VISIBLE);
            bindPhoneViews();

            String bindPhoneStr = getString(ResourceUtil.getResId(this, "string", "ls_input_phone"));
            String bindPhoneDoStr = getString(ResourceUtil.getResId(this, "string", "ls_verity_phone"));

            showStepFlow(bindPhoneStr, bindPhoneDoStr);

            if (LoginState.phoneFlowActive) {
                shutView.setVisibility(View.INVISIBLE);
            } else {
                shutView.setVisibility(View.VISIBLE);
            }
        } else if (LoginState.bindId) {
            idInputLayout.setVisibility(View.VISIBLE);
            bindIdViews();

            if (LoginState.idStepNext) {
                shutView.setVisibility(View.INVISIBLE);
            } else {
                shutView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves from one panel to the next. forceBind hides the close view so a forced step can't be
     * dismissed. The destination slides in from the right by the change area's width, captured on
     * the first call and reused afterwards. The step indicator is advanced and any old error text
     * is cleared.
     */
    private void switchView(View currentView, View destinationView, boolean forceBind) {
        currentView.setVisibility(View.GONE);
        destinationView.setVisibility(View.VISIBLE);
        shutView.setVisibility(forceBind ? View.INVISIBLE : View.VISIBLE);

        if (slideInRight == null) {
            slideInRight = new TranslateAnimation(findViewById(ResourceUtil.getResId(this, "id", "ls_fl_change_area")).getWidth()
                    , 0, 0, 0);
            slideInRight.setDuration(200);
        }
        destinationView.startAnimation(slideInRight);

        if (stepFlow != null) {
            stepFlow.nextStep();
        }
        errorTips.setText("");
    }

    /**
     * Adds a fresh step indicator below the error text with 27dp side margins and a 14dp top
     * margin; the number of titles sets the number of steps.
     */
    private void showStepFlow(String... titles) {
        stepFlow = new StepFlowView(this, titles);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, ResourceUtil.getResId(this, "id", "ls_tv_error_tips"));
        lp.setMargins(DensityUtil.dp2px(this, 27), DensityUtil.dp2px(this, 14), DensityUtil.dp2px(this, 27), 0);
        contentLayout.addView(stepFlow, lp);
    }

    /**
     * Wires the ID panel. The bind button is enabled only while both the name and the card number
     * are non-empty, so each field's watcher checks the other field.
     */
    private void bindIdViews() {
        TextView tips = findViewById(ResourceUtil.getResId(this, "id", "ls_tv_input_id_tips"));
        String tipStr = ResourceUtil.getStringRes(this, "ls_bind_id_tips");
        tips.setText(DeviceInfoUtil.fromHtml(tipStr));

        bindIdButton = findViewById(ResourceUtil.getResId(this, "id", "ls_btn_bind_id"));
        bindIdButton.setOnClickListener(this);

        idNameEdit = findViewById(ResourceUtil.getResId(this, "id", "ls_et_id_name"));
        // idCardEdit is assigned further down; this watcher only reads it on later text changes,
        // after this method has returned.
        idNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && idCardEdit.getText().length() > 0) {
                    if (!bindIdButton.isEnabled()) {
                        bindIdButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this,"drawable","ls_btn_bg"));
                        bindIdButton.setEnabled(true);
                    }
                } else if (bindIdButton.isEnabled()) {
                    bindIdButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this,"drawable","ls_bg_common_gray"));
                    bindIdButton.setEnabled(false);
                }
            }
        });

        idCardEdit = findViewById(ResourceUtil.getResId(this, "id", "ls_et_id_card"));
        String cardNumberLimit = ResourceUtil.getStringRes(this, "ls_str_edittext_content");
        // Limits the characters the card field accepts to those listed in the
        // ls_str_edittext_content string resource.
        idCardEdit.setKeyListener(DigitsKeyListener.getInstance(cardNumberLimit));
        idCardEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (bindIdButton.isEnabled()) {
                        bindIdButton.performClick();
                        return true;
                    }
                }

                return false;
            }
        });
        idCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && idNameEdit.getText().length() > 0) {
                    if (!bindIdButton.isEnabled()) {
                        bindIdButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this,"drawable","ls_btn_bg"));
                        bindIdButton.setEnabled(true);
                    }
                } else if (bindIdButton.isEnabled()) {
                    bindIdButton.setBackgroundResource(ResourceUtil.getResId(LSBindInfoActivity.this,"drawable","ls_bg_common_gray"));
                    bindIdButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Records an explicit finish before delegating, for the check in onDestroy.
     */
    @Override
    public void finish() {
        finishCalled = true;
        super.finish();
    }

    /**
     * Back is refused with a toast while the visible panel belongs to a forced flow. For example,
     * the code panel shown with phoneFlowActive true keeps the activity open. isShown also
     * requires every ancestor to be visible, so hidden panels never count.
     */
    @Override
    public void onBackPressed() {
        boolean bindPhoneForce = (phoneInputLayout.isShown() || codeInputLayout.isShown()) && LoginState.phoneFlowActive;
        boolean bindIdForce = idInputLayout.isShown() && LoginState.idStepNext;

        if (bindPhoneForce || bindIdForce) {
            ToastUtil.toast(this, ResourceUtil.getStringRes(this, "ls_force_bind_tips"));
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        // Drops every click while the step indicator is animating, so panels and steps can't drift
        // out of sync.
        if (stepFlow != null && stepFlow.animating) {
            return;
        }
        if (v == nextButton) {
            final String phone = phoneEdit.getText().toString();
            int seconds = remainingSeconds();
            // During the countdown, the same number simply returns to the code panel without a new
            // request. A different number gets a toast with the seconds left and a shake.
            if (seconds > 0) {
                if (phone.equals(phoneNumber)) {
                    switchView(phoneInputLayout, codeInputLayout, LoginState.phoneFlowActive);
                } else {
                    ToastUtil.toast(this, "您需要等待" + seconds + "秒才能获取验证码");
                    contentLayout.startAnimation(shakeAnimation);
                }
                return;
            }
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.toast(this, ResourceUtil.getStringRes(this, "ls_please_enter_correct_phone_number"));
                contentLayout.startAnimation(shakeAnimation);
                return;
            }
            // The panel switch, focus, remembered number and countdown all happen only after the
            // presenter reports success; on failure the user stays on the phone panel with the
            // message shown.
            smsHelper.requestBindCode(phone, new BindInfoPresenter.BindResultListener() {
                @Override
                public void onSuccess() {
                    switchView(phoneInputLayout, codeInputLayout, LoginState.phoneFlowActive);
                    codeInputView.getEditText().setFocusable(true);
                    codeInputView.getEditText().setFocusableInTouchMode(true);
                    codeInputView.getEditText().requestFocus();
                    phoneNumber = phone;
                    // Locale.CHINA fixes formatting of the sent-to message regardless of the
                    // device locale.
                    sendPhoneText.setText(String.format(Locale.CHINA, getString(ResourceUtil.getResId(LSBindInfoActivity.this, "string", "ls_code_send_to_")), phoneNumber));
                    retryText.setEnabled(false);
                    retryText.setTextColor(ResourceUtil.getColor(LSBindInfoActivity.this,"ls_text_gray_dark"));
                    retryTimer.start();
                }

                @Override
                public void onFailure(String msg) {
                    errorTips.setText(msg);
                    contentLayout.startAnimation(shakeAnimation);
                }
            });
        } else if (v == bindCodeButton) {//验证码绑定
            BindInfoPresenter presenter = smsHelper;
            String phone = phoneEdit.getText().toString();
            String code = codeInputView.getText();
            // On success, phone binding and the force dialog are marked done. If an ID binding is
            // still pending, the user moves to the ID panel, forced according to idStepNext;
            // otherwise the presenter's activity, this one as built in onCreate, is finished.
            BindInfoPresenter.BindResultListener listener = new BindInfoPresenter.BindResultListener() {
                @Override
                public void onSuccess() {
                    LoginState.bindPhone = false;
                    LoginState.phoneFlowActive = false;
                    LoginState.showForceDialog = false;
                    if (LoginState.bindId) {
                        switchView(codeInputLayout, idInputLayout, LoginState.idStepNext);
                        idNameEdit.setFocusable(true);
                        idNameEdit.setFocusableInTouchMode(true);
                        idNameEdit.requestFocus();
                    } else {
                        smsHelper.activity.finish();
                    }

                }

                @Override
                public void onFailure(String msg) {
                    // Wipes the entered digits so the user retypes the whole code after a failure.
                    codeInputView.clear();
                    contentLayout.startAnimation(shakeAnimation);
                    errorTips.setText(msg);
                }
            };
            // prepareRequest is called before every bind request; BindPhoneCallback receives the
            // presenter, phone and listener to deliver the result.
            LoginApi.prepareRequest();
            LoginApi.bindPhone(presenter.activity, phone, code, CoreData.getInstance().getUser().getToken(),
                    new BindPhoneCallback(presenter, phone, listener));
        } else if (v == bindIdButton) {
            BindInfoPresenter presenter = smsHelper;
            String name = idNameEdit.getText().toString();
            String cardNumber = idCardEdit.getText().toString();
            // Mirror of the phone listener: clears the ID flags, then either continues to the
            // phone panel when phone binding is still pending or finishes.
            BindInfoPresenter.BindResultListener listener = new BindInfoPresenter.BindResultListener() {
                @Override
                public void onSuccess() {
                    LoginState.bindId = false;
                    LoginState.idStepNext = false;
                    LoginState.showForceDialog = false;

                    if (LoginState.bindPhone) {
                        switchView(idInputLayout, phoneInputLayout, LoginState.phoneFlowActive);
                    } else {
                        smsHelper.activity.finish();
                    }
                }

                @Override
                public void onFailure(String msg) {
                    errorTips.setText(msg);
                    contentLayout.startAnimation(shakeAnimation);
                }
            };
            LoginApi.prepareRequest();
            LoginApi.bindIdCard(presenter.activity, name, cardNumber, CoreData.getInstance().getUser().getToken(),
                    new BindIdCallback(presenter, cardNumber, listener));
        } else if (v == shutView) {
            // The close view follows the same rules as the back key, including the forced-step
            // refusal.
            onBackPressed();
        } else if (v == changePhoneLink) {//更换手机号
            // Returns from the code panel to the phone panel, sliding in from the left by the
            // change area's width. The retry countdown keeps running, so choosing the same number
            // again skips a new request in the nextButton branch.
            codeInputView.clear();
            codeInputLayout.setVisibility(View.GONE);
            phoneInputLayout.setVisibility(View.VISIBLE);
            if (slideInLeft == null) {
                slideInLeft = new TranslateAnimation(-findViewById(ResourceUtil.getResId(this, "id", "ls_fl_change_area")).getWidth()
                        , 0, 0, 0);
                slideInLeft.setDuration(200);
            }
            phoneInputLayout.startAnimation(slideInLeft);
            if (stepFlow != null) {
                StepFlowView flow = stepFlow;
                // Steps the indicator back by hand. Setting animating first makes the guard at the
                // top of onClick drop other clicks while the flag is set. Stepping back from step
                // 0 throws. The current step marker is scaled down to nothing, and
                // StepBackRunnable runs when that finishes, given the current title and the
                // previous item.
                if (!flow.animating) {
                    flow.animating = true;
                    if (flow.currentStep == 0) {
                        throw new IndexOutOfBoundsException("prevStep() called but there is not steps left to go bak.");
                    }
                    StepEntry currentEntry = flow.steps.get(flow.currentStep).entry;
                    StepItem previousItem = flow.steps.get(flow.currentStep - 1).item;
                    TextView currentTitle = flow.steps.get(flow.currentStep).title;
                    StepBackRunnable endAction = new StepBackRunnable(flow, currentTitle, previousItem);
                    // shrink the current step marker, then step back
                    currentEntry.view.animate().scaleX(0.0F).scaleY(0.0F).withEndAction(endAction);
                }
            }
            errorTips.setText("");

            // Makes the phone field focusable and focuses it so the user can edit the number
            // straight away.
            phoneEdit.setFocusable(true);
            phoneEdit.setFocusableInTouchMode(true);
            phoneEdit.requestFocus();
        } else if (v == retryText) {
            // Disabled at once so repeated taps can't send several requests. On success the
            // restarted timer keeps it disabled; on failure it is re-enabled with the message
            // shown.
            retryText.setEnabled(false);
            smsHelper.requestBindCode(phoneNumber, new BindInfoPresenter.BindResultListener() {
                @Override
                public void onSuccess() {
                    retryText.setTextColor(ResourceUtil.getColor(LSBindInfoActivity.this, "ls_text_gray_dark"));
                    retryTimer.start();
                }

                @Override
                public void onFailure(String msg) {
                    retryText.setEnabled(true);
                    errorTips.setText(msg);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_STATE_UNCHANGED leaves the keyboard as it was when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        // The presenter must exist before any click handler runs, since every request path goes
        // through it.
        smsHelper = new BindInfoPresenter(this);
        loginCallback = getIntent().getBooleanExtra("loginCallback", false);
        // When a forced bind needs a choice, a non-cancelable dialog sets exactly one of bindPhone
        // or bindId, and only then builds the views; until a button is pressed, no layout is set.
        // initViews then takes the matching single-flag branch.
        if (LoginState.showForceDialog) {
            new AlertDialog.Builder(this)
                    .setMessage(ResourceUtil.getStringRes(this, "ls_force_bind_tips"))
                    .setCancelable(false)
                    .setPositiveButton("实名认证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginState.bindPhone = false;
                            LoginState.bindId = true;
                            initViews();
                        }
                    })
                    .setNegativeButton("绑定手机", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginState.bindPhone = true;
                            LoginState.bindId = false;
                            initViews();
                        }
                    })
                    .show();
        } else {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown keeps onTick and onFinish from touching views after
        // destruction; the timer is null when phone views were never wired.
        super.onDestroy();
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        // For a login-flow launch, destruction without finish() while the launcher activity is
        // singleTask reports code -1 to the login listener. Every other case flushes the login
        // manager's pending requests.
        if (loginCallback) {
            ActivityInfo info = DeviceInfoUtil.getLauncherActivityInfo(this);
            if (!finishCalled && info != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                CoreData.getInstance().getListener().login(-1, "Abnormal shutdown");
            } else {
                LoginManager.getInstance().flushPendingRequests();
            }
        }
    }
}
