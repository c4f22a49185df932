/*
 * Builds the registration success panel. It inflates its layout, fills in the stored account and
 * password, shows the app icon and name, and may add an extra line taken from a game data
 * property. LoginRegisterActivity shows it in state 3 and saves getInfoLayout() as an image. The
 * enter button closes that activity, then either opens LSBindInfoActivity or calls
 * flushPendingRequests, depending on the LoginState bind flags.
 */
package com.fenterex.lib.moudle.login.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.utils.ZipString;
import com.fenterex.lib.views.activitys.LSBindInfoActivity;
import com.fenterex.LoginState;
import com.fenterex.LoginPrefs;
import com.fenterex.DeviceInfoUtil;
import com.fenterex.ResourceUtil;
import com.fenterex.DensityUtil;
import com.fenterex.LoginManager;

/** 注册成功 */
public class RegisterSuccessView extends LinearLayout implements View.OnClickListener {

    private View rootView;
    private Button enterButton;
    /**
     * Set only when the view is created with a LoginRegisterActivity context. Otherwise it stays
     * null and onClick skips finish().
     */
    private LoginRegisterActivity activity;
    private LinearLayout infoLayout;

    public RegisterSuccessView(Context context) {
        this(context, null);
    }

    public RegisterSuccessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All content is read once here, so an instance kept and reused by the activity keeps showing
     * the account it was built with.
     */
    @SuppressWarnings({"ResourceType"}) public RegisterSuccessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (context instanceof LoginRegisterActivity)
            activity = (LoginRegisterActivity) context;

        // Inflating with this view as the root attaches the layout's children to it, so rootView
        // is this LinearLayout.
        rootView = LayoutInflater.from(getContext()).inflate(ResourceUtil.getResId(getContext(), "layout", "ls_view_register_success"), this);

        enterButton = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_btn_enter_game"));
        enterButton.setOnClickListener(this);

        infoLayout = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_layout"));

        TextView user = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_text_account_info"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            user.setElevation(DensityUtil.dipToPx(getContext(), 2));

        TextView pwd = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_text_pwd_info"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            pwd.setElevation(DensityUtil.dipToPx(getContext(), 2));

        String account = LoginPrefs.getLastAccount(context);
        String password = LoginPrefs.getUnzippedPassword(context);

        // The account and password are substituted into the format strings ls_acc_ and ls_pwd_.
        user.setText(context.getResources().getString(ResourceUtil.getResId(context, "string", "ls_acc_"), account));

        pwd.setText(context.getResources().getString(ResourceUtil.getResId(context, "string", "ls_pwd_"), password));

        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        ImageView ivIcon = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_iv_icon"));
        ivIcon.setImageDrawable(icon);

        String name = DeviceInfoUtil.getAppName(getContext());
        TextView tvAppName = rootView.findViewById(ResourceUtil.getResId(getContext(), "id", "ls_tv_app_name"));
        tvAppName.setText(name);

        // The property is absent unless the game data defines "zcgzgzh". Its value is decoded with
        // ZipString, and the extra line is added only when the result is not empty.
        String wechat = CoreData.getInstance().getGameData(getContext()).getProperty("zcgzgzh", null);
        if (wechat != null) {
            String value = ZipString.zipString2Json(wechat);
            if (!TextUtils.isEmpty(value)) {
                TextView c = new TextView(getContext());
                c.setIncludeFontPadding(false);
                c.setTextColor(ResourceUtil.getColorRes(getContext(), "ls_text_gray"));
                TextPaint tp = c.getPaint();
                tp.setFakeBoldText(true); // 将画笔设置为加粗
                // setTextSize without a unit uses sp, so the text follows the user's font scale.
                c.setTextSize(11);
                c.setText(getContext().getString(ResourceUtil.getResId(getContext(), "string", "ls_str_register_tis"), value));
                LayoutParams txtLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Converts a 13 dp gap above the added line to pixels.
                txtLp.topMargin = DensityUtil.dipToPx(getContext(), 13f);

                infoLayout.addView(c, txtLp);
            }
        }
    }

    public View getInfoLayout() {
        return infoLayout;
    }

    public View getView() {
        return rootView;
    }

    @Override public void onClick(View v) {
        try {
            if (v == enterButton) {
                // Closes the hosting activity before starting the next step.
                if (activity != null) activity.finish();

                // Either bind flag sends the user to the info screen started from CoreData's
                // context. Otherwise pending requests are flushed. Any exception is only printed,
                // so the activity may already be closed with no next step taken.
                if (LoginState.bindPhone || LoginState.bindId) // 跳转到补充信息界面
                    CoreData.getInstance().getContext().startActivity(LSBindInfoActivity.newIntent(CoreData.getInstance().getContext()));
                else // 无需补充信息,直接继续
                    LoginManager.getInstance().flushPendingRequests();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
