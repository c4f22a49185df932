/*
 * Drives the SDK's phone-and-code login screen. openLogin opens it through GameRun and sets the
 * protocol checkbox. sendCode types a number, taps 获取验证码, and waits until the server holds a code
 * for that number. logIn types a code and taps 登录. Views are found by resource name through
 * ResourceUtil, and outcomes are read from game callbacks, toasts, the code button's label and the
 * dialogs GameRun reports as shown.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.welrebex.dtwz.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    private LoginRegisterActivity activity;

    /** The game asks for a login; with no saved account the SDK opens the phone screen. */
    private void openLogin(boolean agreed) throws Exception {
        activity = GameRun.openLogin();
        // The default of 0 makes the check fail if the view-state extra is missing.
        assertEquals(4, activity.getIntent().getIntExtra(LoginRegisterActivity.KEY_VIEW_STATE, 0));
        ((CheckBox) view("ls_cb_protocol")).setChecked(agreed);
    }

    /**
     * The unchecked cast lets callers assign the result straight to EditText or TextView. A wrong
     * type fails with a ClassCastException where it is assigned.
     */
    private <T> T view(String id) {
        @SuppressWarnings("unchecked")
        T view = (T) activity.findViewById(ResourceUtil.getResId(activity, "id", id));
        return view;
    }

    private String sendCode(String phone) throws Exception {
        ((EditText) view("ls_et_input_phone")).setText(phone);
        GameRun.click(activity.contentContainer, "获取验证码");
        StandInServer server = GameRun.server();
        // The code request is asynchronous, so the test polls until the server has recorded a code
        // for this number, then reads it again.
        assertTrue(GameRun.until(() -> server.lastSmsCode(phone) != null));
        return server.lastSmsCode(phone);
    }

    private void logIn(String code) {
        ((EditText) view("ls_et_input_verification_code")).setText(code);
        GameRun.click(activity.contentContainer, "登录");
    }

    @Test
    public void phoneAndCodeLogTheGameIn() throws Exception {
        openLogin(true);
        logIn(sendCode("13755000001"));

        // A successful login sends OC_CallBack_Logined to the game and closes the login screen.
        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingActsBeforeTheProtocolIsAgreedThenTheClickReplays() throws Exception {
        openLogin(false);
        StandInServer server = GameRun.server();
        ((EditText) view("ls_et_input_phone")).setText("13755000002");
        GameRun.click(activity.contentContainer, "获取验证码");
        // With the protocol unchecked, the tap shows ProtocolDialog instead of requesting a code.
        ProtocolDialog dialog = GameRun.shown(ProtocolDialog.class);
        assertNotNull(dialog);
        assertNull(server.lastSmsCode("13755000002"));

        // Agreeing checks the box and replays the earlier tap, so the code is sent without tapping
        // 获取验证码 again.
        GameRun.click(dialog.getWindow().getDecorView(), "同意");
        assertTrue(((CheckBox) view("ls_cb_protocol")).isChecked());
        assertTrue(GameRun.until(() -> server.lastSmsCode("13755000002") != null));
    }

    @Test
    public void getCodeChecksTheLeadingOneAndCountsDownFromSixty() throws Exception {
        openLogin(true);
        ((EditText) view("ls_et_input_phone")).setText("23755000003");
        GameRun.click(activity.contentContainer, "获取验证码");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        sendCode("13755000003");
        TextView getCode = view("ls_tv_get_code");
        // The countdown starts only once the request has gone through, so the test waits for the
        // button to turn off before reading "60s".
        assertTrue(GameRun.until(() -> !getCode.isEnabled()));
        assertEquals("60s", getCode.getText().toString());
        ((EditText) view("ls_et_input_phone")).setText("13755000013");
        assertFalse("no second code while counting down", getCode.isEnabled());
        // Advancing the main looper 61 seconds runs the whole 60-second countdown, after which the
        // button comes back with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
        openLogin(true);
        // Picks whichever of "0000" and "1111" differs from the real code, so the entered code is
        // always wrong.
        logIn(sendCode("13755000004").equals("0000") ? "1111" : "0000");

        // The refusal shows the server's message as a toast and leaves the screen open.
        assertTrue(GameRun.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksOpenTheirPagesAndButtonsLeadOn() throws Exception {
        openLogin(false);
        TextView tips = view("ls_tv_protocol_tips");
        // Spans come back in text order. Each of the first two opens a LoginPageDialog, which is
        // dismissed before the next so that GameRun.shown finds the new one.
        ClickableSpan[] spans = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        spans[0].onClick(tips);
        assertEquals("http://sdk.platform.example/h5/login", GameRun.shown(LoginPageDialog.class).url);
        GameRun.shown(LoginPageDialog.class).dismiss();
        spans[1].onClick(tips);
        assertEquals("http://sdk.platform.example/h5/reg", GameRun.shown(LoginPageDialog.class).url);
        GameRun.shown(LoginPageDialog.class).dismiss();

        GameRun.click(activity.contentContainer, "帮助");
        assertEquals("http://sdk.platform.example/h5/help", GameRun.shown(QaDialog.class).url);
        GameRun.shown(QaDialog.class).dismiss();

        ((CheckBox) view("ls_cb_protocol")).setChecked(true);
        GameRun.click(activity.contentContainer, "账号登录");
        assertNotNull(view("ls_et_acc"));
    }
}
