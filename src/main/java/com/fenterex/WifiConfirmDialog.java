/*
 * Builds its content in onCreate: a white panel with rounded corners, a message, and a
 * right-aligned row with a cancel button and a confirm button. Both buttons use this dialog as
 * their click listener. Every tap dismisses the dialog, and only the confirm button then notifies
 * confirmListener.
 */
package com.fenterex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks before the update is downloaded over mobile data. confirmListener is read when 继续下载 is
 * tapped, so it may be set after show().
 */
public final class WifiConfirmDialog extends Dialog implements View.OnClickListener {
    public ConfirmListener confirmListener;
    private TextView confirmButton;

    public WifiConfirmDialog(Context context) {
        // The dialog style is looked up by name at runtime, so a style named LSDialog must exist
        // in the app's resources.
        super(context, ResourceUtil.getIdentifier(context, "style", "LSDialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = DensityUtil.dp2px(context, 16f);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half the other sides because each button adds its own 12dp padding
        // below its text.
        root.setPadding(padding, padding, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtil.dp2px(context, 8f));
        root.setBackground(background);

        TextView messageView = new TextView(context);
        messageView.setText("当前为非WiFi网络，继续下载将消耗手机流量，是否继续？");
        messageView.setTextSize(15);
        messageView.setTextColor(ResourceUtil.getColor(context, "ls_text_gray_dark"));
        // The message's fixed 260dp width sets the panel's width, since the panel has no other
        // fixed-width content.
        root.addView(messageView, new LinearLayout.LayoutParams(DensityUtil.dp2px(context, 260f), LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        // End gravity places cancel and confirm at the right edge, in the order they are added.
        buttons.setGravity(Gravity.END);
        TextView cancelButton = createButton(context, "取消", ResourceUtil.getColor(context, "ls_text_gray"));
        // The confirm button is kept in a field so that onClick can tell it apart from the cancel
        // button.
        confirmButton = createButton(context, "继续下载", ResourceUtil.getColor(context, "ls_theme_color_1"));
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = padding / 2;
        root.addView(buttons, buttonsParams);

        setContentView(root);
        // Tapping outside the panel does not dismiss the dialog.
        setCanceledOnTouchOutside(false);
    }

    private TextView createButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        int padding = DensityUtil.dp2px(context, 12f);
        button.setPadding(padding, padding, padding, padding);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(color);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed on every tap before the listener runs. Cancel, or a missing
        // listener, just closes it.
        dismiss();
        if (v == confirmButton && confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
