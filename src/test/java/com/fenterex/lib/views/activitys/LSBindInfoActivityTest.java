/*
 * Checks LSBindInfoActivity under Robolectric as it asks a signed-in account to bind a phone, an
 * ID card or both. Each test sets what the server asks for with askBinding(phone, id, force),
 * signs in a new account and opens the activity. That happens through open() or, in the first
 * test, through the game's SDK_LOGIN call. Text goes in through input connections as a keyboard's
 * would, and SMS codes are read back from the server. The main looper's clock is advanced to run
 * countdowns and let step changes finish.
 */
package com.fenterex.lib.views.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenterex.JsonUtils;
import com.fenterex.LoginState;
import com.fenterex.ResourceUtil;
import com.fenterex.lib.CoreData;
import com.welrebex.dtwz.GameRun;
import com.welrebex.dtwz.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LSBindInfoActivityTest {
    /**
     * The message shown both by the forced choice dialog and by the toast on a refused back.
     */
    private static final String FORCE_TIPS = "根据相关规定，您需要完成实名认证或绑定手机后才能继续游戏";
    /**
     * Counter that keeps every sign-in name new within a run.
     */
    private static int accounts;

    private LSBindInfoActivity act;

    @After
    public void askNoBinding() throws Exception {
        GameRun.server().askBinding(false, false, false);
        // The chained assignment clears all five LoginState flags, so one test's binding flow
        // leaves nothing for the next.
        LoginState.bindPhone = LoginState.bindId = LoginState.phoneFlowActive = LoginState.idStepNext = LoginState.showForceDialog = false;
    }

    @Test
    public void gameLoginAskingForPhoneBindsItAndThenReachesTheGame() throws Exception {
        GameRun.initSdk();
        GameRun.server().askBinding(true, false, false);
        String account = "lsbindinfo" + (++accounts);
        GameRun.signIn(account, "pw" + accounts);

        // The game's own login call, which must lead to LSBindInfoActivity when binding is asked.
        GameRun.game().callNative("SDK_LOGIN", "");
        assertTrue(GameRun.until(() -> {
            // Each poll advances the main looper by 500 ms; peek leaves the intent queued for
            // nextStarted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        }));
        Intent next = GameRun.nextStarted();
        assertEquals(LSBindInfoActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LSBindInfoActivity> controller = GameRun.start(next);
        act = controller.get();
        assertEquals(account, ((TextView) view("ls_tv_user_acc")).getText().toString());

        bindPhone("13800000001");

        assertTrue(act.isFinishing());
        assertEquals("13800000001", CoreData.getInstance().getUser().getPhone());
        assertFalse(GameRun.received("OC_CallBack_Logined"));
        // The login callback is held until the activity is destroyed: absent before, and arriving
        // after.
        controller.pause().stop().destroy();
        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
    }

    @Test
    public void phoneStepEnablesAt11DigitsAndCountsDownBeforeAnotherCode() throws Exception {
        open(true, false, false);
        TextView phone = (TextView) view("ls_et_input_phone");
        View next = view("ls_btn_next");
        TextView retry = (TextView) view("ls_tv_input_phone_code_retry");
        // Ten digits keep next disabled; committing "2" appends to give "13800000002", eleven
        // digits, which enables it.
        type(phone, "1380000000");
        assertFalse(next.isEnabled());
        type(phone, "2");
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(GameRun.until(() -> view("ls_ll_input_code").isShown()));
        assertFalse(view("ls_ll_input_phone").isShown());
        assertEquals("验证码已发送至13800000002", ((TextView) view("ls_tv_send_phone")).getText().toString());
        // A code was sent, so the retry link counts down from 60 s and stays disabled.
        assertEquals("60s", retry.getText().toString());
        assertFalse(retry.isEnabled());
        int codes = codeRequests();
        settle();

        // Changing the number and pressing next with the same number shows the code step again;
        // the request count checked later shows no new request was sent.
        view("ls_tv_input_phone_code_change").performClick();
        settle();
        assertTrue(view("ls_ll_input_phone").isShown());
        assertFalse(view("ls_ll_input_code").isShown());
        next.performClick();
        settle();
        assertTrue(view("ls_ll_input_code").isShown());

        view("ls_tv_input_phone_code_change").performClick();
        settle();
        ((EditText) phone).selectAll();
        type(phone, "13900000003");
        assertTrue(next.isEnabled());
        next.performClick();
        GameRun.idle();
        // A different number within the countdown is refused by a toast with the seconds left; the
        // screen stays on the phone step and sends nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("您需要等待\\d+秒才能获取验证码"));
        assertTrue(view("ls_ll_input_phone").isShown());
        assertEquals(codes, codeRequests());

        // 61 s covers the whole 60 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", retry.getText().toString());
        assertTrue(retry.isEnabled());
        next.performClick();
        assertTrue(GameRun.until(() -> codeRequests() == codes + 1 && view("ls_ll_input_code").isShown()));
        assertNotNull(GameRun.server().lastSmsCode("13900000003"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Retry sends another code at once and restarts the countdown at 60s.
        retry.performClick();
        assertFalse(retry.isEnabled());
        assertTrue(GameRun.until(() -> codeRequests() == codes + 2 && retry.getText().toString().equals("60s")));
    }

    @Test
    public void codeStepNeedsFourDigitsAndAWrongCodeIsCleared() throws Exception {
        open(true, false, false);
        type((TextView) view("ls_et_input_phone"), "13800000004");
        view("ls_btn_next").performClick();
        assertTrue(GameRun.until(() -> view("ls_ll_input_code").isShown()));
        settle();
        String right = GameRun.server().lastSmsCode("13800000004");
        // Picks a code certain to differ from the right one: "1111" if the right one is "0000",
        // else "0000".
        String wrong = right.equals("0000") ? "1111" : "0000";
        TextView code = codeField();
        View bind = view("ls_btn_bind_code");
        type(code, wrong.substring(0, 3));
        assertFalse(bind.isEnabled());
        type(code, wrong.substring(3));
        assertTrue(bind.isEnabled());
        // a keyboard that deletes with no key event
        code.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        GameRun.idle();
        assertEquals("", ((TextView) ((ViewGroup) view("ls_CodeEditView")).getChildAt(4)).getText().toString());
        assertFalse(bind.isEnabled());
        type(code, wrong.substring(3));
        bind.performClick();
        // A wrong code shows the error, clears the field and every digit box, and leaves the
        // screen open.
        assertTrue(GameRun.until(() -> "验证码错误".equals(((TextView) view("ls_tv_error_tips")).getText().toString())));
        assertEquals("", code.getText().toString());
        assertEquals("", ((TextView) ((ViewGroup) view("ls_CodeEditView")).getChildAt(1)).getText().toString());
        assertFalse(bind.isEnabled());
        assertFalse(act.isFinishing());
        assertEquals("", CoreData.getInstance().getUser().getPhone());
    }

    @Test
    public void idStepTakesOnlyCardCharactersAndShowsARefusal() throws Exception {
        open(false, true, false);
        assertTrue(view("ls_ll_input_id").isShown());
        TextView name = (TextView) view("ls_et_id_name");
        TextView card = (TextView) view("ls_et_id_card");
        View bind = view("ls_btn_bind_id");
        // The card field drops what a card number cannot hold: "ab12中" keeps only "12".
        type(card, "ab12中");
        assertEquals("12", card.getText().toString());
        assertFalse(bind.isEnabled());
        type(name, "张三");
        // Bind needs both a name and a card number.
        assertTrue(bind.isEnabled());
        bind.performClick();
        // A two-digit card number is refused with a format error, and the screen stays open.
        assertTrue(GameRun.until(() -> "身份证号码格式错误".equals(((TextView) view("ls_tv_error_tips")).getText().toString())));
        assertFalse(act.isFinishing());

        ((EditText) card).selectAll();
        type(card, "11010119900307123X");
        bind.performClick();
        assertTrue(GameRun.until(() -> act.isFinishing()));
        // The card number is stored on the user, where its JSON form shows it as "idcard".
        assertEquals("11010119900307123X", new JSONObject(JsonUtils.toJson(CoreData.getInstance().getUser())).getString("idcard"));
    }

    @Test
    public void forcedPhoneStepRefusesBackWithoutTheChoiceDialog() throws Exception {
        open(true, false, true);
        // With only the phone forced, no choice dialog appears; the phone step shows and the close
        // view is hidden.
        assertNull(GameRun.shown(AlertDialog.class));
        assertTrue(view("ls_ll_input_phone").isShown());
        assertEquals(View.INVISIBLE, view("ls_view_shut").getVisibility());
        act.onBackPressed();
        assertEquals(FORCE_TIPS, ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void bothForcedLetTheDialogChooseOneStep() throws Exception {
        open(true, true, true);
        AlertDialog dialog = GameRun.shown(AlertDialog.class);
        assertEquals(FORCE_TIPS, shadowOf(dialog).getMessage().toString());
        // The positive button chooses the ID step; the negative one, used below, chooses the phone
        // step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        assertTrue(view("ls_ll_input_id").isShown());
        assertFalse(view("ls_ll_input_phone").isShown());
        assertEquals(View.INVISIBLE, view("ls_view_shut").getVisibility());
        act.onBackPressed();
        assertEquals(FORCE_TIPS, ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        // A second account with both forced is opened in order to press the other button.
        act.finish();
        GameRun.server().askBinding(true, true, true);
        GameRun.signIn("lsbindinfo" + (++accounts), "pw" + accounts);
        act = GameRun.<LSBindInfoActivity>start(LSBindInfoActivity.newIntent(CoreData.getInstance().getContext())).get();
        GameRun.shown(AlertDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameRun.idle();
        assertTrue(view("ls_ll_input_phone").isShown());
        assertFalse(view("ls_ll_input_id").isShown());
        assertEquals(View.INVISIBLE, view("ls_view_shut").getVisibility());
    }

    @Test
    public void bothAskedRunPhoneThenIdAndMayBeClosed() throws Exception {
        open(true, true, false);
        assertNull(GameRun.shown(AlertDialog.class));
        // Nothing is forced, so the close view is visible and no dialog asks for a choice.
        assertEquals(View.VISIBLE, view("ls_view_shut").getVisibility());
        bindPhone("13800000005");
        // With an ID also asked, binding the phone leads on to the ID step instead of finishing.
        assertFalse(act.isFinishing());
        assertTrue(view("ls_ll_input_id").isShown());
        assertEquals("13800000005", CoreData.getInstance().getUser().getPhone());
        view("ls_view_shut").performClick();
        assertTrue(act.isFinishing());
    }

    private void open(boolean phone, boolean id, boolean force) throws Exception {
        MainActivity main = GameRun.initSdk();
        // The server's request is set before the new account signs in.
        GameRun.server().askBinding(phone, id, force);
        GameRun.signIn("lsbindinfo" + (++accounts), "pw" + accounts);
        act = GameRun.<LSBindInfoActivity>start(LSBindInfoActivity.newIntent(main)).get();
    }

    private void bindPhone(String number) throws Exception {
        type((TextView) view("ls_et_input_phone"), number);
        view("ls_btn_next").performClick();
        assertTrue(GameRun.until(() -> view("ls_ll_input_code").isShown()));
        settle();
        type(codeField(), GameRun.server().lastSmsCode(number));
        view("ls_btn_bind_code").performClick();
        // Waits for either outcome: the activity finishes when only the phone was asked, or moves
        // on to the ID step when both were.
        assertTrue(GameRun.until(() -> act.isFinishing() || view("ls_ll_input_id").isShown()));
        settle();
    }

    private View view(String id) {
        return act.findViewById(ResourceUtil.getResId(act, "id", id));
    }

    private TextView codeField() {
        // Child 0 of the code view is the field that takes the typed digits.
        return (TextView) ((ViewGroup) view("ls_CodeEditView")).getChildAt(0);
    }

    /** As a keyboard types: the text goes through the field's input connection (and its filters). */
    private static void type(TextView field, String text) {
        field.requestFocus();
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        GameRun.idle();
    }

    /** Lets the step markers and slides finish, while which clicks are ignored. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int codeRequests() {
        // Counts the requests logged under this host and the /bind/code path.
        return GameRun.requests("sdk.platform.example /bind/code").size();
    }
}
