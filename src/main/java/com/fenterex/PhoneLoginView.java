/*
 * Handles phone-number login with an SMS verification code, inflated from the
 * ls_view_login_by_phone layout. initView looks up the views and attaches text watchers and editor
 * actions that enable or disable the get-code and login buttons. initData, which uses those views
 * and so must run after initView, gives all seven clickable views one listener that dispatches on
 * view identity. Most actions first require the protocol checkbox to be checked; otherwise they
 * open the agreement dialog and store the click so it is replayed after the user agrees. A
 * successful code request starts a countdown, and its countingDown flag is shared with the phone
 * watcher.
 */
package com.fenterex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenterex.lib.http.Callback;
import com.fenterex.lib.utils.ToastUtil;

import org.json.JSONObject;

public final class PhoneLoginView extends BaseInflatedView {
   private CheckBox protocolCheckBox;
   private TextView getCodeView;
   private EditText phoneInput;
   private EditText codeInput;
   private TextView loginButton;
   private ProtocolDialog agreePolicyDialog;
   private LoginWebNavigator presenter;
   private View qaView;
   private View clearButton;
   private View haveAccountView;
   private View fastGameView;
   /**
    * Created once in initView. It is started only by a code response with code 0.
    */
   public CountDownTimer countDownTimer;
   /**
    * True from a successful code request until the timer's onFinish, and it keeps get-code
    * disabled while the phone text changes.
    */
   private boolean countingDown;
   private View backButton;
   /**
    * Stores a replay of the last click made while the protocol was unchecked. The agree callback
    * runs it once and clears it.
    */
   private Runnable pendingAction;

   public PhoneLoginView(Context context) {
      super(context, "ls_view_login_by_phone");
   }

   /**
    * Finds the agreement and privacy texts inside the tips string and makes each one a link that
    * loads a page through the presenter. Each span also covers one extra character on both sides:
    * agreement text found at index 10 with length 6 gives a span from 9 to 17.
    */
   private void setProtocolTips(TextView tv) {
      String protocolTipsText = tv.getResources().getString(ResourceUtil.getIdentifier(tv.getContext(), "string", "ls_protocol_tips"));
      SpannableString spannableString = new SpannableString(protocolTipsText);

      // Set clickable span for the service agreement
      String agreementText = tv.getResources().getString(ResourceUtil.getIdentifier(tv.getContext(), "string", "ls_service_agreement"));
      int agreementIndex = protocolTipsText.indexOf(agreementText);
      spannableString.setSpan(new ClickableSpan() {
         @Override
         public final void onClick(@NonNull View widget) {
            // Index 0 loads the service agreement, and the privacy span below uses 1.
            PhoneLoginView.this.presenter.loadLoginUrl(0);
         }

         @Override
         public final void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(ResourceUtil.getColor(PhoneLoginView.this.getContext(), "ls_theme_color_1"));
            ds.bgColor = Color.TRANSPARENT;
         }
      }, agreementIndex - 1, agreementIndex + agreementText.length() + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

      // Set clickable span for the privacy policy
      String privacyPolicyText = tv.getResources().getString(ResourceUtil.getIdentifier(tv.getContext(), "string", "ls_privacy_policy"));
      int privacyPolicyIndex = protocolTipsText.indexOf(privacyPolicyText);
      spannableString.setSpan(new ClickableSpan() {
         @Override
         public void onClick(@NonNull View view) {
            presenter.loadLoginUrl(1);
         }

         @Override
         public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(ResourceUtil.getColor(getContext(), "ls_theme_color_1"));
            // No background behind the link text
            ds.bgColor = Color.TRANSPARENT;
         }
      }, privacyPolicyIndex - 1, privacyPolicyIndex + privacyPolicyText.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // Make the TextView clickable
      tv.setText(spannableString);
      // Without LinkMovementMethod the ClickableSpans would not get taps; a transparent highlight
      // color hides the tap highlight.
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      tv.setHighlightColor((Color.TRANSPARENT));
   }

   /**
    * A StateListDrawable uses the first state set that matches, so the disabled entry comes first
    * and wins even while a disabled button is pressed. Pressed uses the light theme color, and
    * every other state uses the normal theme color.
    */
   public static Drawable createBackground(Context context) {
      float radius = DensityUtil.dpToPx(context, 3.0F);
      GradientDrawable normal = createRoundedDrawable(radius, ResourceUtil.getColor(context, "ls_theme_color_1"));
      GradientDrawable disabled = createRoundedDrawable(radius, ResourceUtil.getColor(context, "ls_theme_color_1_light"));
      GradientDrawable pressed = createRoundedDrawable(radius, ResourceUtil.getColor(context, "ls_theme_color_1_light"));
      // An alpha of 119 out of 255 is about 47% opacity.
      disabled.setAlpha(119);

      StateListDrawable states = new StateListDrawable();
      states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
      states.addState(new int[]{android.R.attr.state_pressed}, pressed);
      states.addState(new int[]{-android.R.attr.state_pressed}, normal);
      return states;
   }

   private static GradientDrawable createRoundedDrawable(float cornerRadius, @ColorInt int color) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setCornerRadius(cornerRadius);
      drawable.setColor(color);
      return drawable;
   }

   /**
    * Builds the dialog on first use and reuses it afterward. Agreeing checks the protocol box and
    * then replays the stored click, which now passes the protocol check.
    */
   public final ProtocolDialog getAgreePolicyTipsDialog() {
      if (this.agreePolicyDialog == null) {
         agreePolicyDialog = new ProtocolDialog(this.getContext(), new ProtocolDialog.AgreeCallback() {
            @Override
            public final void onAgree() {
               if (protocolCheckBox != null) {
                  protocolCheckBox.setChecked(true);
               }
               if (pendingAction != null) {
                  pendingAction.run();
                  // Cleared after running, so a later agreement does not repeat the same click.
                  pendingAction = null;
               }
            }

            @Override
            public final void onProtocolClick(int protocol) {
               presenter.loadLoginUrl(protocol);
            }
         });
      }

      return this.agreePolicyDialog;
   }

   public final void setPresenter(LoginWebNavigator presenter) {
      this.presenter = presenter;
   }

   /**
    * Casts its argument, so any object that is not a LoginWebNavigator throws ClassCastException.
    */
   public final void setPresenter(Object presenter) {
      setPresenter((LoginWebNavigator) presenter);
   }

   @Override
   public final void initData() {
      // One instance serves every clickable view; each branch matches a view by reference and
      // returns after handling it.
      class ClickListener implements View.OnClickListener {
         @Override
         public final void onClick(View view) {
            Animation animation = PhoneLoginView.this.getAnimation();
            // Clicks are ignored while an animation on this view is still running.
            if (animation == null || animation.hasEnded()) {
               // This runs before any per-view branch, so any click made while unchecked replaces
               // the stored replay, even for views that do not need agreement.
               if (!protocolCheckBox.isChecked()) {
                  // Repeat this click once the user agrees to the protocol
                  pendingAction = new Runnable() {
                     @Override
                     public final void run() {
                        view.performClick();
                     }
                  };
               }

               // Opens the help dialog without a protocol check, creating it on the navigator the
               // first time.
               if (view == qaView) {
                  LoginWebNavigator navigator = presenter;
                  if (navigator.qaDialog == null) {
                     navigator.qaDialog = new QaDialog(navigator.loginActivity);
                  }
                  navigator.qaDialog.show();
                  return;
               }

               if (view == haveAccountView) {
                  if (!protocolCheckBox.isChecked()) {
                     getAgreePolicyTipsDialog().show();
                     return;
                  }
                  presenter.loginActivity.switchState(5);
                  return;
               }

               if (view == fastGameView) {
                  if (!protocolCheckBox.isChecked()) {
                     getAgreePolicyTipsDialog().show();
                     return;
                  }

                  // Registers a new account under a freshly generated random code, using the login
                  // activity for both the second and third arguments.
                  String randomCode = DeviceInfoUtil.generateRandomCode();
                  LoginManager.getInstance().registerAccount(presenter.loginActivity, randomCode, presenter.loginActivity);
                  return;
               }

               if (view == getCodeView) {
                  if (!protocolCheckBox.isChecked()) {
                     getAgreePolicyTipsDialog().show();
                     return;
                  }
                  LoginWebNavigator navigator = presenter;
                  String phone = phoneInput.getText().toString();
                  // A response with code 0 disables get-code and starts the countdown. Any other
                  // code shows the response's msg. A parse failure, or a missing msg, shows the
                  // exception message instead.
                  Callback codeCallback = new Callback(){
                     @Override
                     public void callback(String result) {
                        try {
                           JSONObject response = new JSONObject(result);
                           if (response.optInt("code", -1) == 0) {
                              PhoneLoginView.this.getCodeView.setEnabled(false);
                              PhoneLoginView.this.countingDown = true;
                              PhoneLoginView.this.countDownTimer.start();
                           } else {
                              ToastUtil.toastDelayed(PhoneLoginView.this.getContext(), response.getString("msg"), 0L);
                           }
                        } catch (Exception e) {
                           ToastUtil.toastDelayed(PhoneLoginView.this.getContext(), e.getMessage(), 0L);
                        }

                     }
                  };
                  // The phone number is only checked for a leading 1; otherwise a toast is shown
                  // and no request is sent.
                  if (!phone.startsWith("1")) {
                     ToastUtil.toast(navigator.loginActivity,
                           ResourceUtil.getString(navigator.loginActivity, "ls_please_enter_correct_phone_number"));
                     return;
                  }
                  LoginManager.getInstance();
                  LoginManager.sendVerificationCode(navigator.loginActivity, phone, codeCallback);
                  return;
               }

               if (view == loginButton) {
                  if (!protocolCheckBox.isChecked()) {
                     getAgreePolicyTipsDialog().show();
                     return;
                  }
                  // The texts are sent as typed; the watchers enable this button only when the
                  // phone is non-empty and the code has more than 3 characters.
                  presenter.handlePhoneLogin(phoneInput.getText().toString(), codeInput.getText().toString());
                  return;
               }

               if (view == clearButton) {
                  // The phone watcher reacts to the empty text by hiding this button and disabling
                  // login and get-code.
                  phoneInput.setText("");
                  return;
               }

               if (view == backButton) {
                  if (!protocolCheckBox.isChecked()) {
                     getAgreePolicyTipsDialog().show();
                     return;
                  }
                  presenter.loginActivity.switchState(1);
               }
            }
         }
      }

      View.OnClickListener clickListener = new ClickListener();

      qaView.setOnClickListener(clickListener);
      haveAccountView.setOnClickListener(clickListener);
      fastGameView.setOnClickListener(clickListener);
      loginButton.setOnClickListener(clickListener);
      backButton.setOnClickListener(clickListener);
      getCodeView.setOnClickListener(clickListener);
      clearButton.setOnClickListener(clickListener);
   }


   @Override
   public final void initView(Context context) {
      // Sets up the protocol links first; the presenter is read only when a link is tapped.
      this.setProtocolTips(this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_tv_protocol_tips")));
      this.phoneInput = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_et_input_phone"));
      this.phoneInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

         }

         @Override
         public final void afterTextChanged(Editable editable) {
            // INVISIBLE keeps the clear button's space in the layout.
            PhoneLoginView.this.clearButton.setVisibility(editable.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            if (editable.length() == 0) {
               PhoneLoginView.this.loginButton.setEnabled(false);
               PhoneLoginView.this.getCodeView.setEnabled(false);
            } else {
               // A running countdown keeps get-code disabled until it finishes.
               PhoneLoginView.this.getCodeView.setEnabled(!PhoneLoginView.this.countingDown);
               // This branch only turns login on and never off. Example: phone "1" with code
               // "1234" enables it, while code "123" leaves it as it was.
               if (PhoneLoginView.this.codeInput.getText().length() > 3) {
                  PhoneLoginView.this.loginButton.setEnabled(true);
               }

            }
         }
      });
      this.phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // The IME send action on the phone field acts as a get-code tap when that button is
            // enabled; returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEND && PhoneLoginView.this.getCodeView.isEnabled()) {
               PhoneLoginView.this.getCodeView.performClick();
               return true;
            } else {
               return false;
            }
         }
      });
      this.codeInput = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_et_input_verification_code"));
      this.codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // The done action on the code field submits the login when the button is enabled.
            if (actionId == EditorInfo.IME_ACTION_DONE && PhoneLoginView.this.loginButton.isEnabled()) {
               PhoneLoginView.this.loginButton.performClick();
               return true;
            } else {
               return false;
            }
         }
      });
      this.codeInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

         }

         @Override
         public final void afterTextChanged(Editable editable) {
            // Example: code "123" disables login; code "1234" with a non-empty phone enables it.
            PhoneLoginView.this.loginButton.setEnabled(editable.length() > 3 && PhoneLoginView.this.phoneInput.getText().length() > 0);
         }
      });
      this.getCodeView = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_tv_get_code"));
      // The first matching state wins: enabled uses the theme color and anything else uses light
      // gray.
      int[][] states = new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
      int[] colors = new int[]{ResourceUtil.getColor(this.getContext(), "ls_theme_color_1"), ResourceUtil.getColor(this.getContext(), "ls_text_gray_light")};
      this.getCodeView.setTextColor(new ColorStateList(states, colors));
      this.loginButton = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_btn_login"));
      this.loginButton.setBackground(createBackground(this.getContext()));
      this.clearButton = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_iv_clear"));
      this.qaView = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_iv_qa"));
      this.haveAccountView = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_tv_have_acc"));
      this.haveAccountView.setBackground(DrawableFactory.createDrawable());
      this.fastGameView = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_tv_fast_game"));
      this.fastGameView.setBackground(DrawableFactory.createDrawable());
      this.protocolCheckBox = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_cb_protocol"));
      this.backButton = this.findViewById(ResourceUtil.getIdentifier(context, "id", "ls_iv_back"));
      // Creates the timer only once, even if initView runs again.
      if (this.countDownTimer == null) {
         // The total is 60500 ms with a 1000 ms tick. The first tick sees about 60500 ms
         // remaining, and integer division shows "60s"; later ticks show 59s, 58s and so on.
         this.countDownTimer = new CountDownTimer(60500L, 1000L) {
            @Override
            public final void onTick(long millisUntilFinished) {
               PhoneLoginView.this.getCodeView.setText(millisUntilFinished / 1000L + "s");
            }

            @Override
            public final void onFinish() {
               // Clears the flag and re-enables get-code whatever the phone field holds, then
               // restores its label.
               PhoneLoginView.this.countingDown = false;
               PhoneLoginView.this.getCodeView.setEnabled(true);
               PhoneLoginView.this.getCodeView.setText(ResourceUtil.getString(PhoneLoginView.this.getContext(), "ls_get_verification_code"));
            }
         };
      }

   }

   /**
    * Does nothing before initView has found the back button; INVISIBLE keeps its layout space.
    */
   public final void setBackVisible(boolean visible) {
      if (this.backButton != null) {
         this.backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      }

   }
}
