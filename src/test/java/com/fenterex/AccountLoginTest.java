/*
 * Checks the account login screen of LoginRegisterActivity under Robolectric, driving it through
 * GameRun helpers that open the screen, click views by their text and wait for results. Each test
 * reaches the account form, fills ls_et_acc and ls_et_pwd, and checks the outcome. That outcome is
 * the game's OC_CallBack_Logined callback, the activity finishing, the user kept in CoreData, the
 * toast shown or the next activity started.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.fenterex.lib.views.activitys.LSBindInfoActivity;
import com.welrebex.dtwz.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private LoginRegisterActivity activity;

    /** A fresh device: the game's login request opens the phone screen, 账号登录 the account screen. */
    private void openAccountLogin() throws Exception {
        activity = GameRun.openLogin();
        ((CheckBox) view("ls_cb_protocol")).setChecked(true);
        GameRun.click(activity.contentContainer, "账号登录");
    }

    /**
     * Views are found by resource name through ResourceUtil, so a misspelt id gives null rather
     * than a compile error.
     */
    private <T extends View> T view(String id) {
        return activity.findViewById(ResourceUtil.getResId(activity, "id", id));
    }

    private void logIn(String account, String password) {
        ((EditText) view("ls_et_acc")).setText(account);
        ((EditText) view("ls_et_pwd")).setText(password);
        GameRun.click(activity.contentContainer, "登录");
    }

    @Test
    public void accountAndPasswordLogTheGameIn() throws Exception {
        openAccountLogin();
        // Registers the account with GameRun before logging in, so the form has an account to
        // match.
        GameRun.register("5500101", "pw5500101");
        logIn("5500101", "pw5500101");

        // until must return true, so the callback has to arrive while GameRun.until waits.
        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
        assertTrue(activity.isFinishing());
        assertEquals("5500101", CoreData.getInstance().getUser().getAccount());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        openAccountLogin();
        GameRun.register("5500102", "pw5500102");
        // These toasts are read without until, so the empty-field toasts must already exist when
        // the click returns.
        logIn("", "pw5500102");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        logIn("5500102", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        logIn("5500102", "wrong");
        // The wrong password needs the server's reply, hence until; the screen stays open and the
        // game gets no callback.
        assertTrue(GameRun.until(() -> "密码错误!".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
        assertFalse(GameRun.received("OC_CallBack_Logined"));
    }

    @Test
    public void guestLoginLogsTheGameIn() throws Exception {
        openAccountLogin();
        GameRun.click(activity.contentContainer, "快速游戏");

        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoginAskingForBindingGoesToBinding() throws Exception {
        openAccountLogin();
        // The server is set to ask for binding; the finally sets all three flags back to false so
        // later tests log in plainly.
        GameRun.server().askBinding(true, true, false);
        try {
            GameRun.click(activity.contentContainer, "快速游戏");
            assertTrue(GameRun.until(activity::isFinishing));
        } finally {
            GameRun.server().askBinding(false, false, false);
        }
        // The screen closes but starts LSBindInfoActivity, and the game gets no login callback.
        assertEquals(LSBindInfoActivity.class.getName(), GameRun.nextStarted().getComponent().getClassName());
        assertFalse(GameRun.received("OC_CallBack_Logined"));
    }

    @Test
    public void historyPopupFillsBothFieldsAndTheFieldButtonsWork() throws Exception {
        // Opens the main panel with two saved accounts; afterwards the form shows the second one,
        // 5500105.
        activity = GameRun.openMainPanel("5500104", "5500105");
        GameRun.click(activity.contentContainer, "其他账号登录");
        EditText account = view("ls_et_acc");
        EditText password = view("ls_et_pwd");
        assertEquals("5500105", account.getText().toString());

        view("ls_cb_account_more").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds 5500104; choosing it fills both fields and closes the popup.
        list.getAdapter().getView(0, null, list).performClick();
        assertFalse(popup.isShowing());
        assertEquals("5500104", account.getText().toString());
        assertEquals("pw5500104", password.getText().toString());

        ((CheckBox) view("ls_cb_show_pwd")).setChecked(true);
        // Ticking ls_cb_show_pwd switches the password field to plain view.
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        view("ls_iv_clear_pwd").performClick();
        assertEquals("", password.getText().toString());
        view("ls_iv_clear_acc").performClick();
        assertEquals("", account.getText().toString());

        // 返回 leads back to the panel that offers 其他账号登录.
        GameRun.click(activity.contentContainer, "返回");
        assertNotNull(GameRun.find(activity.contentContainer, "其他账号登录"));
    }
}
