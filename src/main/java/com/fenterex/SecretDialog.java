/*
 * A dialog showing app and device details as selectable text, with copy and close buttons.
 * onCreate builds the views once, on the first show. show calls super.show first and then fills
 * infoView, so the text is rebuilt on each show. Copy hands the current text and a confirmation
 * string to DeviceInfoUtil.
 */
package com.fenterex;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;

/**
 * Hidden device-info panel for support, opened by a long four-finger swipe on the login screen.
 * The text can be copied to the clipboard.
 */
public final class SecretDialog extends Dialog {
    /**
     * Created in onCreate; show and the copy button both rely on it existing.
     */
    private TextView infoView;

    public SecretDialog(LoginRegisterActivity activity) {
        super(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = DensityUtil.dp2px(getContext(), 16);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half the other sides.
        root.setPadding(padding, padding, padding, padding / 2);

        TextView titleView = new TextView(getContext());
        titleView.setText(ResourceUtil.getString(getContext(), "ls_secret_title"));
        titleView.setTextSize(16);
        titleView.setTextColor(Color.BLACK);
        root.addView(titleView);

        infoView = new TextView(getContext());
        infoView.setTextSize(13);
        infoView.setTextColor(ResourceUtil.getColor(getContext(), "ls_text_gray_dark"));
        // Selectable text lets part of the details be picked by hand, while the copy button takes
        // all of them.
        infoView.setTextIsSelectable(true);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.topMargin = padding / 2;
        root.addView(infoView, infoParams);

        LinearLayout buttons = new LinearLayout(getContext());
        // END gravity right-aligns the buttons, with copy placed before close.
        buttons.setGravity(Gravity.END);
        TextView copyView = createButton(ResourceUtil.getString(getContext(), "ls_secret_copy"));
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the text at click time, so it copies the values that the last show wrote.
                DeviceInfoUtil.copyToClipboard(getContext(), infoView.getText().toString(),
                        ResourceUtil.getString(getContext(), "ls_secret_copied"));
            }
        });
        buttons.addView(copyView);
        TextView closeView = createButton(ResourceUtil.getString(getContext(), "ls_web_close"));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(closeView);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(getContext(), 40));
        buttonsParams.topMargin = padding / 2;
        root.addView(buttons, buttonsParams);

        setContentView(root);
    }

    private TextView createButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(ResourceUtil.getColor(getContext(), "ls_theme_color_1"));
        button.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dp2px(getContext(), 12);
        button.setPadding(padding, 0, padding, 0);
        button.setBackground(DrawableFactory.createPressableBackground());
        // Set on the view here because buttons.addView is called without params; the buttons take
        // their own width and the full 40dp row height.
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * The values are read again on every show.
     */
    @Override
    public void show() {
        // On the first call this runs onCreate, so infoView exists before setText below.
        super.show();
        // A new DeviceInfo each time, so its refer, dev and network fields are read afresh on
        // every show.
        DeviceInfo deviceInfo = new DeviceInfo();
        // Five lines (package name, version name, refer, dev, network), each prefixed by its label
        // string.
        String info = ResourceUtil.getString(getContext(), "ls_secret_package") + getContext().getPackageName()
                + "\n" + ResourceUtil.getString(getContext(), "ls_secret_version") + DeviceInfoUtil.getVersionName(getContext())
                + "\n" + ResourceUtil.getString(getContext(), "ls_secret_refer") + deviceInfo.refer
                + "\n" + ResourceUtil.getString(getContext(), "ls_secret_dev") + deviceInfo.dev
                + "\n" + ResourceUtil.getString(getContext(), "ls_secret_network") + deviceInfo.network;
        infoView.setText(info);
    }
}
