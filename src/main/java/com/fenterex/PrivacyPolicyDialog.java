/*
 * Shows a non-cancelable privacy consent dialog built entirely in code and reports the user's
 * choice through PolicyListener. The static show() first decides whether to display at all, using
 * a GameData property and a SharedPreferences flag, and caches one weakly held instance per
 * Context. onCreate assembles a title, a permission list parsed from a JSON string resource, and a
 * protocol text whose links open PolicyWebDialog. Agree stores consent and reports onAccepted.
 * Deny goes through ExitConfirmDialog, which either returns to this dialog or dismisses it and
 * reports onRefused.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenterex.lib.model.init.GameData;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    /**
     * Held weakly so the cached dialog does not keep its Context alive; show() rebuilds the dialog
     * when the referent has been collected or belongs to another Context.
     */
    private static WeakReference<PrivacyPolicyDialog> instance;

    private final Context context;
    /**
     * Replaced on every show() call, so the most recent caller receives the result even when the
     * cached instance is reused.
     */
    @NonNull
    private PolicyListener listener;
    private final String title;

    private TextView denyButton;
    private TextView agreeButton;
    /**
     * Created lazily on the first deny tap and kept for later taps; its listener is reassigned on
     * each tap.
     */
    private ExitConfirmDialog exitDialog;

    /**
     * Used both for the link text and for the agree button fill, so the two always share one
     * color.
     */
    @ColorInt
    private final int linkColor;
    /**
     * Created lazily by whichever link is tapped first and then shared by both links, so a single
     * web dialog shows whichever page was tapped last.
     */
    PolicyWebDialog webDialog;

    private PrivacyPolicyDialog(Context context, @NonNull PolicyListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        title = ResourceUtil.getString(context, "ls_privacy_policy_title");
        linkColor = ResourceUtil.getColor(context, "ls_blue");
        this.listener = listener;
        this.context = context;
    }

    private static GradientDrawable createRoundedDrawable(float radius, @ColorInt int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * 将htmlStr转换为Spanned，去除URLSpan的下划线
     *
     * @param str 传入的html字符串
     * @return 转换后的Spanned
     */
    private static Spanned htmlToSpanned(String str) {
        // The cast relies on fromHtml returning a mutable Spannable, because spans are added to
        // the result below. The flag-taking overload is used from API 24 on, and
        // FROM_HTML_MODE_LEGACY keeps the older single-argument behaviour.
        Spannable result = (Spannable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(str));
        // Each link keeps its URLSpan, so it stays colored and clickable. It also gets a second
        // span over the same range whose draw state turns underlining off.
        for (URLSpan span : result.getSpans(0, str.length(), URLSpan.class)) {
            result.setSpan(
                    new UnderlineSpan() {
                        @Override
                        public void updateDrawState(TextPaint tp) {
                            tp.setUnderlineText(false);
                        }
                    },
                    result.getSpanStart(span),
                    result.getSpanEnd(span),
                    0);
        }
        return result;
    }

    /**
     * TypedValue multiplies by the display density; for example, at density 2.0, 16 dp becomes 32
     * px.
     */
    private float dpToPx(float dp) {
        return dpToPx(getContext(), dp);
    }

    public static float dpToPx(Context context, float dp) {
        // 根据设备上的屏幕密度，将dp转换为px的值
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 创建一个按钮背景图
     *
     * @param radius         圆角大小，单位是像素
     * @param backgroundColor 背景颜色
     * @return 背景图
     */
    public static Drawable createButtonBackground(
            float radius, @ColorInt int backgroundColor) {
        // A negative attribute id means that state is absent. StateListDrawable uses the first
        // entry that matches, so pressed is tested first and the released drawable covers every
        // other state.
        int[][] buttonStates = {{android.R.attr.state_pressed}, {-android.R.attr.state_pressed}};
        //创建按钮按下状态的背景图
        GradientDrawable pressedDrawable = createRoundedDrawable(radius, backgroundColor);
        //设置点击状态按钮背景图透明度
        pressedDrawable.setAlpha(187);
        GradientDrawable releasedDrawable = createRoundedDrawable(radius, backgroundColor);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(buttonStates[0], pressedDrawable);
        drawable.addState(buttonStates[1], releasedDrawable);
        return drawable;
    }

    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1 /* height */);
        int margin = (int) dpToPx(getContext(), 8);
        params.setMargins(0 /* left */, margin /* top */, 0 /* right */, margin /* bottom */);
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * 以一个不可取消的对话框显示协议内容
     *
     * @param listener 协议选择的回调接口
     */
    public static void show(Context context, @NonNull PolicyListener listener) {
        // The dialog is skipped when the GameData property "doNotShowPrivacyPolicy" is exactly
        // "1", or once "isShowProtocol" has been stored as false. In both cases the listener gets
        // onAccepted at once and no dialog appears.
        if (!"1".equals(GameData.get(context).getProperty("doNotShowPrivacyPolicy"))) {
            //如果没有主动关闭隐私协议
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("ptpt_ad_prefs", Context.MODE_PRIVATE);
            // Defaults to true, so the dialog is shown until the agree button writes false under
            // this key in the same preferences file.
            boolean isShowProtocol = preferences.getBoolean("isShowProtocol", true);
            if (isShowProtocol) {
                // The instance is rebuilt when none exists, when the old one has been collected,
                // or when it was made for a different Context (compared by identity). Otherwise
                // the same dialog object is shown again with its views intact.
                if (instance == null || instance.get() == null || instance.get().context != context) {
                    if (instance != null) {
                        instance.clear();
                    }
                    instance = new WeakReference<>(new PrivacyPolicyDialog(context, listener));
                }
                // The new dialog is reachable only through the weak reference and this local, so
                // the local is what keeps it alive for the rest of the call.
                PrivacyPolicyDialog privacyPolicyDialog = instance.get();
                privacyPolicyDialog.listener = listener;
                privacyPolicyDialog.show();
                return;
            }
        }
        // Reached when the property is "1" or consent was already stored; the caller then gets
        // onAccepted synchronously, before show() returns.
        listener.onAccepted();
    }

    @Override
    public void onClick(View view) {
        if (view == denyButton) {
            if (exitDialog == null) {
                exitDialog = new ExitConfirmDialog(getContext());
            }
            // The confirm dialog's onAccepted is empty, so its back button only closes the confirm
            // dialog and leaves this dialog on screen. Its deny path closes this dialog and then
            // forwards onRefused to the current outer listener, which is read when the tap
            // happens.
            exitDialog.listener = new PolicyListener() {
                @Override
                public void onRefused() {
                    dismiss();
                    listener.onRefused();
                }

                @Override
                public void onAccepted() {
                }
            };
            exitDialog.show();
        } else if (view == agreeButton) {
            // Writes the same key and file that show() reads, so later show() calls skip the
            // dialog. apply() updates the in-memory value at once, so a show() made right after
            // this already sees false.
            SharedPreferences sharedPreferences = getContext().getApplicationContext().getSharedPreferences("ptpt_ad_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("isShowProtocol", false);
            edit.apply();
            // The dialog is dismissed before the callback runs, so a listener that opens new UI
            // does not find this dialog still showing.
            dismiss();
            listener.onAccepted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets only the rounded white container below show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps do not close the dialog, so the user can leave it only through the
        // two buttons.
        setCancelable(false);

        //根容器
        LinearLayout container = new LinearLayout(getContext());

        //内容区域
        LinearLayout contentParent = new LinearLayout(getContext());
        contentParent.setOrientation(LinearLayout.VERTICAL);
        // The 16 dp padding is also reused for the button row margins and for the gap between the
        // buttons.
        int contentPadding = (int) dpToPx(16);
        contentParent.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);

        ScrollView contentContainer = new ScrollView(getContext());
        contentContainer.addView(contentParent);


        GradientDrawable drawable = new GradientDrawable();
        // The 12 dp radius also sets the title's bottom margin and, halved to 6 dp, the protocol
        // text's top margin.
        int cornerRadius = (int) dpToPx(12);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(Color.WHITE);
        container.setBackground(drawable);
        container.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the scroll view take the height left over after the
        // button row, so the buttons stay reachable when the content is long.
        container.addView(
                contentContainer,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0 /* height */, 1 /* weight */));
        // The dialog is fixed at 320 dp wide, and its height follows the content.
        setContentView(
                container,
                new FrameLayout.LayoutParams(
                        (int) dpToPx(320), FrameLayout.LayoutParams.WRAP_CONTENT));


        TextView titleView = new TextView(getContext());
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(title);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, cornerRadius);
        contentParent.addView(titleView, titleParams);

        TextView descriptionView = new TextView(getContext());
        descriptionView.setTextColor(Color.GRAY);
        descriptionView.setTextSize(13);
        descriptionView.setText(ResourceUtil.getString(getContext(), "ls_privacy_policy_permission_tips"));
        contentParent.addView(
                descriptionView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParent.addView(createDivider());
        // The resource is expected to hold a JSON array of objects, each with drawableName, name
        // and explain. An empty string adds no rows. A missing key or malformed JSON throws into
        // the catch below, which stops the loop and keeps the rows already added.
        String policyNameAndDescriptionListText = ResourceUtil.getString(getContext(), "ls_privacy_policy_permission_list");
        if (!TextUtils.isEmpty(policyNameAndDescriptionListText)) {
            try {
                JSONArray policyNameAndDescriptionList = new JSONArray(policyNameAndDescriptionListText);
                for (int i = 0; i < policyNameAndDescriptionList.length(); i++) {
                    JSONObject policy = policyNameAndDescriptionList.getJSONObject(i);
                    String iconName = policy.getString("drawableName");
                    String name = policy.getString("name");
                    String description = policy.getString("explain");
                    TextView policyItemTextView = new TextView(getContext());
                    policyItemTextView.setTextColor(Color.GRAY);
                    // The name is painted black and the explanation keeps the gray text color. For
                    // example, a name of length 7 colors characters 0 to 6.
                    SpannableString spannableString = new SpannableString(name + description);
                    spannableString.setSpan(
                            new ForegroundColorSpan(Color.BLACK), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    policyItemTextView.setText(spannableString);
                    // The drawable found by name sits at the left of the text, with a 6 dp gap set
                    // below.
                    policyItemTextView.setCompoundDrawablesWithIntrinsicBounds(
                            ResourceUtil.getDrawable(getContext(), iconName),
                            null /* top */,
                            null /* right */,
                            null /* bottom */);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    policyItemTextView.setLayoutParams(params);
                    policyItemTextView.setCompoundDrawablePadding((int) dpToPx(6));
                    policyItemTextView.setGravity(Gravity.CENTER_VERTICAL);
                    policyItemTextView.setTextSize(14);
                    int padding = (int) dpToPx(3);
                    policyItemTextView.setPadding(0, padding, 0, padding);
                    contentParent.addView(policyItemTextView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        contentParent.addView(createDivider());

        TextView protocolTextView = new TextView(getContext());
        protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // While a link is pressed it is highlighted in black at alpha 0x30 (48 of 255).
        protocolTextView.setHighlightColor(0x30000000);
        protocolTextView.setLinkTextColor(linkColor);
        protocolTextView.setTextColor(Color.GRAY);
        protocolTextView.setTextSize(13);

        CharSequence privacyProtocolText = null;
        // A non-empty privacyPolicyReplace property from GameData replaces the whole protocol text
        // with HTML, whose URLSpans are handled by LinkMovementMethod. Otherwise the text is built
        // from string resources with two in-app links.
        String replaceHtml = GameData.get(getContext()).getProperty("privacyPolicyReplace");
        if (!TextUtils.isEmpty(replaceHtml)) {
            privacyProtocolText = htmlToSpanned(replaceHtml);
        } else {
            String text = getContext().getResources().getString(ResourceUtil.getIdentifier(getContext(), "string","ls_protocol_view_tips"));

            SpannableString spannable = new SpannableString(text);
            {
                String agreementText = ResourceUtil.getString(getContext(),"ls_service_agreement");
                // Only the first occurrence is linked. The span reaches one character past each
                // side of the found text; for example, a match at index 10 with length 4 covers 9
                // up to 15 (end exclusive).
                int startIndex = text.indexOf(agreementText);
                spannable.setSpan(
                        new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                if (webDialog == null) {
                                    webDialog = new PolicyWebDialog(getContext());
                                }
                                // The tapped link text becomes the page title, and the URL comes
                                // from Constants.
                                webDialog.showPage(agreementText, Constants.SERVICE_AGREEMENT_URL);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                // super applies the link color and underline; the underline is
                                // then removed, so the link keeps only its color.
                                super.updateDrawState(ds);
                                //去掉下划线
                                ds.setUnderlineText(false);
                            }
                        },
                        startIndex - 1,
                        startIndex + agreementText.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            {
                String policyText = ResourceUtil.getString(getContext(),"ls_privacy_policy");
                // The privacy link follows the same rule as the agreement link: first occurrence,
                // widened by one character on each side.
                int startIndex = text.indexOf(policyText);
                spannable.setSpan(
                        new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                if (webDialog == null) {
                                    webDialog = new PolicyWebDialog(getContext());
                                }
                                webDialog.showPage(policyText, Constants.PRIVACY_POLICY_URL);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                                //去掉下划线
                                ds.setUnderlineText(false);
                            }
                        },
                        startIndex - 1,
                        startIndex + policyText.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            privacyProtocolText = spannable;
        }
        protocolTextView.setText(privacyProtocolText);


        LinearLayout.LayoutParams protocolTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        // The protocol text sits 6 dp below the second divider.
        protocolTextParams.setMargins(0, cornerRadius / 2, 0, 0);
        contentParent.addView(protocolTextView, protocolTextParams);

        //按钮区域

        LinearLayout buttonContainer = new LinearLayout(getContext());
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER);
        // The button row is 44 dp high, with 16 dp margins at the sides and bottom and none at the
        // top.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) dpToPx(44));
        params.setMargins(contentPadding, 0, contentPadding, contentPadding);
        container.addView(buttonContainer, params);

        //拒绝按钮
        denyButton = new TextView(getContext());
        // The deny button is drawn only as a 1 dp light gray outline with 6 dp corners and no
        // fill.
        GradientDrawable denyBackground = new GradientDrawable();
        denyBackground.setCornerRadius(dpToPx(6));
        denyBackground.setStroke((int) dpToPx(1), Color.LTGRAY);
        denyButton.setBackground(denyBackground);

        denyButton.setGravity(Gravity.CENTER);
        denyButton.setTextSize(18);
        denyButton.setText(ResourceUtil.getString(getContext(),"ls_deny"));
        denyButton.setOnClickListener(this);
        buttonContainer.addView(
                denyButton,
                new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        //同意按钮
        agreeButton = new TextView(getContext());
        // The agree button is filled with the link color and turns lighter while pressed.
        agreeButton.setBackground(createButtonBackground(dpToPx(6), linkColor));
        agreeButton.setTextColor(Color.WHITE);
        agreeButton.setGravity(Gravity.CENTER);
        agreeButton.setTextSize(18);
        agreeButton.setText(ResourceUtil.getString(getContext(),"ls_agree"));
        agreeButton.setOnClickListener(this);
        LinearLayout.LayoutParams agreeButtonParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Both buttons have weight 1 and zero width, so they split the row equally after the 16 dp
        // gap.
        agreeButtonParams.setMarginStart(contentPadding);
        buttonContainer.addView(
                agreeButton,
                agreeButtonParams);
    }

    /**
     * Receives the user's choice. show() also calls onAccepted directly when the dialog is
     * skipped.
     */
    public interface PolicyListener {
        void onRefused();

        void onAccepted();

    }

    /**
     * Second step after deny. Back dismisses and reports onAccepted; its own deny button dismisses
     * and reports onRefused. With a null listener, either button only dismisses.
     */
    static final class ExitConfirmDialog extends Dialog implements View.OnClickListener {
        private TextView backButton;
        PolicyListener listener;
        private TextView denyButton;

        public ExitConfirmDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onClick(View v) {
            // In each branch the confirm dialog closes before the listener runs.
            if (v == backButton) {
                dismiss();
                if (listener != null) {
                    listener.onAccepted();
                }
            } else if (v == denyButton) {
                dismiss();
                if (listener != null) {
                    listener.onRefused();
                }
            }
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // As in the outer dialog, a transparent window shows only the rounded white container,
            // here with 8 dp corners.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout container = new LinearLayout(getContext());

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius((int) dpToPx(getContext(), 8));
            drawable.setColor(Color.WHITE);
            container.setBackground(drawable);
            container.setOrientation(LinearLayout.VERTICAL);

            // The confirm dialog is 250 dp wide, and its height follows the message and the 32 dp
            // button row.
            setContentView(
                    container,
                    new FrameLayout.LayoutParams(
                            (int) dpToPx(getContext(), 250), FrameLayout.LayoutParams.WRAP_CONTENT));

            TextView messageView = new TextView(getContext());
            // The message string is parsed as HTML, and htmlToSpanned removes the underline from
            // any links in it.
            messageView.setText(htmlToSpanned(ResourceUtil.getString(getContext(), "ls_privacy_policy_tips_sec_format")));

            int padding = (int) dpToPx(getContext(), 24);
            messageView.setPadding(padding, padding, padding, padding);
            messageView.setGravity(Gravity.CENTER);
            messageView.setTextColor(Color.GRAY);
            messageView.setTextSize(11);
            container.addView(messageView);

            // A 1 px gray line separates the message from the button row.
            View horizontalDivider = new View(getContext());
            horizontalDivider.setBackgroundColor(Color.GRAY);
            container.addView(
                    horizontalDivider,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1 /* height */);

            LinearLayout buttonsLayout = new LinearLayout(getContext());
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(
                    buttonsLayout,
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) dpToPx(getContext(), 32));

            backButton = new TextView(getContext());
            backButton.setText(ResourceUtil.getString(getContext(), "ls_back"));
            backButton.setGravity(Gravity.CENTER);
            backButton.setBackground(DrawableFactory.createPressableBackground());
            backButton.setOnClickListener(this);
            backButton.setTextColor(Color.GRAY);
            backButton.setTextSize(12);
            buttonsLayout.addView(
                    backButton,
                    new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            // A 1 px gray line separates the two equal-width buttons.
            View verticalDivider = new View(getContext());
            verticalDivider.setBackgroundColor(Color.GRAY);
            buttonsLayout.addView(
                    verticalDivider,
                    1 /* width */,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            denyButton = new TextView(getContext());
            denyButton.setText(ResourceUtil.getString(getContext(), "ls_deny"));
            denyButton.setGravity(Gravity.CENTER);
            denyButton.setBackground(DrawableFactory.createPressableBackground());
            denyButton.setOnClickListener(this);
            denyButton.setTextColor(Color.GRAY);
            denyButton.setTextSize(12);
            buttonsLayout.addView(
                    denyButton,
                    new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
    }

}
