/*
 * Builds a fixed-size agreement dialog entirely in code. The top holds a 96dp text block with two
 * linked phrases that report clicks through AgreeCallback. Below it sit cancel and agree buttons,
 * split by a thin vertical divider. Touching outside the dialog does not close it. Cancel only
 * dismisses, while agree dismisses and then calls onAgree.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 用户协议弹窗
 */
public final class ProtocolDialog extends Dialog {
    /**
     * Must be non-null, because both links and the agree button call it without a check.
     */
    final AgreeCallback callback;

    public interface AgreeCallback {
        /**
         * index is 0 for the service-agreement phrase and 1 for the privacy-policy phrase.
         */
        void onProtocolClick(int index);

        void onAgree();
    }

    /**
     * The dialog theme is looked up by name at runtime through ResourceUtils, as are every
     * drawable, colour and string below.
     */
    public ProtocolDialog(Context context, AgreeCallback agreeCallback) {
        super(context, ResourceUtils.getResourceId(context, "style", "LSDialog"));
        callback = agreeCallback;
    }

    /**
     * Converts dp to pixels for this dialog's context through DensityUtils; every fixed size in
     * the layout goes through it.
     */
    private int dpToPx(float dp) {
        return DensityUtils.dp2px(getContext(), dp);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setBackground(ResourceUtils.getDrawable(getContext(), "ls_bg_login_white"));

        View line = new View(getContext());
        // The vertical divider gets a generated id because the horizontal line and both buttons
        // are positioned relative to it.
        int lineId = View.generateViewId();
        line.setId(lineId);
        line.setBackgroundColor(ResourceUtils.getColor(getContext(), "ls_bg_gray"));
        // The divider is 0.67dp wide and 38dp tall, centred at the bottom. Its height sets the
        // height of the button row, since both buttons align their top to it and their bottom to
        // the parent.
        RelativeLayout.LayoutParams lineParams =
                new RelativeLayout.LayoutParams(dpToPx(0.67f), dpToPx(38));
        lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(line, lineParams);

        View horizontalLine = new View(getContext());
        horizontalLine.setBackgroundColor(ResourceUtils.getColor(getContext(), "ls_bg_gray"));
        RelativeLayout.LayoutParams horizontalLineParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(0.67f));
        // Sits directly above the divider, so it marks the top edge of the button row across the
        // full width.
        horizontalLineParams.addRule(RelativeLayout.ABOVE, lineId);
        relativeLayout.addView(horizontalLine, horizontalLineParams);

        TextView cancelView = new TextView(getContext());
        cancelView.setText(ResourceUtils.getResourceId(getContext(), "string", "ls_cancel"));
        cancelView.setTextColor(ResourceUtils.getColor(getContext(), "ls_text_gray_dark"));
        cancelView.setTextSize(14);
        cancelView.setBackground(SelectorUtils.createPressedBackground());
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        RelativeLayout.LayoutParams cancelViewParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        cancelViewParams.addRule(RelativeLayout.ALIGN_TOP, lineId);
        // Being at the start of the divider gives this button the half of the row on the start
        // side; the agree button takes the end side the same way.
        cancelViewParams.addRule(RelativeLayout.START_OF, lineId);
        cancelViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(cancelView, cancelViewParams);

        TextView okView = new TextView(getContext());
        okView.setText(ResourceUtils.getResourceId(getContext(), "string", "ls_agree"));
        okView.setTextColor(ResourceUtils.getColor(getContext(), "ls_theme_color_1"));
        okView.setTextSize(14);
        okView.setBackground(SelectorUtils.createPressedBackground());
        okView.setGravity(Gravity.CENTER);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // dismiss is requested before onAgree is called.
                dismiss();
                callback.onAgree();
            }
        });
        RelativeLayout.LayoutParams okViewParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        okViewParams.addRule(RelativeLayout.ALIGN_TOP, lineId);
        okViewParams.addRule(RelativeLayout.END_OF, lineId);
        okViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(okView, okViewParams);

        TextView protocolView = new TextView(getContext());
        String protocolContent = protocolView.getResources().getString(ResourceUtils.getResourceId(protocolView.getContext(),
                "string",
                "ls_protocol_view_tips2"));

        SpannableString spannableString = new SpannableString(protocolContent);
        String protocolString = protocolView.getResources().getString(ResourceUtils.getResourceId(protocolView.getContext(),
                "string",
                "ls_service_agreement"));
        // Both phrases must appear inside the tips text. If one is missing, indexOf returns -1 and
        // setSpan throws on the negative start.
        int index = protocolContent.indexOf(protocolString);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public final void onClick(@NonNull View view) {
                callback.onProtocolClick(0);
            }

            @Override
            public final void updateDrawState(@NonNull TextPaint textPaint) {
                textPaint.setColor(ResourceUtils.getColor(getContext(), "ls_theme_color_1"));
                textPaint.bgColor = Color.TRANSPARENT;
            }
        }, index, index + protocolString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String privacyString = protocolView.getResources().getString(ResourceUtils.getResourceId(protocolView.getContext(),
                "string",
                "ls_privacy_policy"));
        int privacyIndex = protocolContent.indexOf(privacyString);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public final void onClick(@NonNull View view) {
                callback.onProtocolClick(1);
            }

            @Override
            public final void updateDrawState(@NonNull TextPaint textPaint) {
                textPaint.setColor(ResourceUtils.getColor(getContext(), "ls_theme_color_1"));
                textPaint.bgColor = Color.TRANSPARENT;
            }
        }, privacyIndex, privacyIndex + privacyString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        protocolView.setText(spannableString);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan objects. The
        // transparent highlight hides the tint a pressed link would otherwise get.
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());
        protocolView.setHighlightColor(Color.TRANSPARENT);
        protocolView.setTextSize(16);
        protocolView.setTextColor(ResourceUtils.getColor(getContext(), "ls_text_gray"));
        protocolView.setGravity(Gravity.CENTER);
        // Has no position rules, so the text block sits at the top-left and spans the full width.
        RelativeLayout.LayoutParams protocolParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(96));
        relativeLayout.addView(protocolView, protocolParams);

        setContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (getWindow() != null) {
            // 292 by 136 dp. The 96dp text block, the 0.67dp line and the 38dp button row add up
            // to about 134.7dp, which leaves a small margin.
            getWindow().setLayout(dpToPx(292), dpToPx(136));
        }
    }
}
