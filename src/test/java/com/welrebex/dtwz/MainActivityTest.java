/*
 * Starts the game through GameRun and plays the game's script side, calling callNative with SDK_*
 * names and then checking the results. Those results are the calls the game receives back (OC_*),
 * the requests recorded by the shared local server, the dialogs and toasts shown, and the
 * activities started. Most tests first run initSdk, which accepts the privacy dialog and waits for
 * OC_CallBack_Inited. Because the server and several static flags outlive each test, counts are
 * taken as baselines before acting, and flags are restored afterwards.
 */
package com.welrebex.dtwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenterex.AppConfig;
import com.fenterex.LoginManager;
import com.fenterex.LoginState;
import com.fenterex.PrivacyPolicyDialog;
import com.fenterex.SplashDialog;
import com.fenterex.TurboTracker;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.fenterex.lib.views.activitys.NoticeActivity;
import com.kwai.monitor.log.TurboAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact text the game receives in OC_SYNC_CONFIG: comma-separated entries, each a name and
     * value joined by '#'.
     */
    private static final String CONFIG = "serverListUrl#http://gate.game.example/serverlist/list.php?spid=dtk"
            + ",rechargeListUrl#http://gate.game.example/serverlist/product.php?language=zh-CN&platform=tang&pt=mt_blr&project=tang"
            + ",spid#dtk,tpuid#1,version#1,noGuide#0,allOpen#0";
    /**
     * The pay payload. Its Price "30", serverId "7", RoleId "r7" and payType "2" are traced into
     * the order requests in the pay test.
     */
    private static final String PAY = "{\"serverId\":\"7\",\"serverName\":\"七区\",\"Balance\":\"0\",\"RoleId\":\"r7\","
            + "\"RoleName\":\"战士\",\"RoleLevel\":\"12\",\"ProductName\":\"月卡\",\"Price\":\"30\",\"payType\":\"2\"}";

    /** No activity of the app has been started (system screens passed over). */
    private static void nothingStarted() {
        Intent intent;
        // Intents with no component are system screens and are skipped; any intent that names a
        // component fails the test.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNull(String.valueOf(intent), intent.getComponent());
        }
    }

    /** A login at the SDK ends as every login does; returns the uid once the game has it. */
    private static String logIn() throws Exception {
        // The account name uses nanoTime so each call registers a fresh account on the shared
        // server.
        String uid = new JSONObject(GameRun.signIn("p" + System.nanoTime(), "secret1")).getJSONObject("data").getString("uid");
        LoginManager.getInstance().flushPendingRequests();
        assertTrue("no OC_CallBack_Logined", GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
        return uid;
    }

    /** The loading picture that covers the game until it has loaded. */
    private static View cover(MainActivity main) {
        // The cover is found by the resource its drawable was created from; once the cover is
        // removed this returns null.
        return GameRun.first(main.getWindow().getDecorView(), ImageView.class, image -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.jiazaibeijing1);
    }

    @Test
    public void backKeyAsksOnceAndASecondPressWithinTwoSecondsExits() throws Exception {
        MainActivity main = GameRun.startGame().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // True means the key was consumed, so the default back handling did not close the
        // activity.
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the two-second window, so the next press counts as a first press again.
        // The toast reset makes the toast checked next a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // 1900 ms after the second press is still inside the window, so this third press finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loadCompleteRemovesTheCover() throws Exception {
        MainActivity main = GameRun.startGame().get();
        assertNotNull(cover(main));

        GameRun.game().callNative("LOAD_COMPLETE", "");

        assertNull(cover(main));
    }

    @Test
    public void sdkInitInitializesTheSdkAndSendsTheConfig() throws Exception {
        // A baseline is taken because the shared server keeps init requests from earlier tests;
        // initSdk must add exactly one.
        int inits = GameRun.requests("sdk.platform.example /sdk/init").size();
        GameRun.initSdk();

        List<Class<?>> shown = new ArrayList<>();
        ShadowDialog.getShownDialogs().forEach(dialog -> shown.add(dialog.getClass()));
        // The privacy dialog must have been shown, and before the splash dialog, in the order the
        // dialogs were shown.
        assertTrue(shown.toString(), shown.indexOf(PrivacyPolicyDialog.class) >= 0
                && shown.indexOf(PrivacyPolicyDialog.class) < shown.indexOf(SplashDialog.class));
        assertEquals(inits + 1, GameRun.requests("sdk.platform.example /sdk/init").size());
        assertEquals(Collections.singletonList("初始化完成"), GameRun.calls("OC_CallBack_Inited"));
        assertEquals(Collections.singletonList(CONFIG), GameRun.calls("OC_SYNC_CONFIG"));
    }

    @Test
    public void sdkGetConfigSendsTheConfigAgain() throws Exception {
        GameRun.startGame();

        // No SDK_INIT comes first, yet each call sends the config: two calls give two identical
        // entries.
        GameRun.game().callNative("SDK_GETCONFIG", "");
        GameRun.game().callNative("SDK_GETCONFIG", "");

        assertEquals(List.of(CONFIG, CONFIG), GameRun.calls("OC_SYNC_CONFIG"));
    }

    @Test
    public void sdkLoginOpensTheLoginScreenAndTheGameServerChecksTheToken() throws Exception {
        GameRun.initSdk();

        GameRun.game().callNative("SDK_LOGIN", "");
        Intent screen = GameRun.nextStarted();
        String uid = logIn();

        assertEquals(LoginRegisterActivity.class.getName(), screen.getComponent().getClassName());
        List<Map<String, String>> checks = GameRun.requests("gate.game.example /my/user/checkUser");
        // The last checkUser request carries the token of the user now held in CoreData.
        assertEquals(CoreData.getInstance().getUser().getToken(), checks.get(checks.size() - 1).get("token"));
        JSONObject answer = new JSONObject(GameRun.calls("OC_CallBack_Logined").get(0));
        assertEquals("1", answer.getString("code"));
        // The uid sits in a JSON string nested under "data", so that string is parsed a second
        // time.
        assertEquals(uid, new JSONObject(answer.getString("data")).getString("uid"));
    }

    @Test
    public void tokenTheGameServerRefusesGivesNoCallback() throws Exception {
        GameRun.initSdk();
        String refused = "refused" + System.nanoTime();

        // The listener is called directly with a token no sign-in produced. The wait below
        // confirms the game server was asked to check it before the real login.
        CoreData.getInstance().getListener().login(0, refused + ",1,nobody");
        assertTrue(GameRun.until(() -> GameRun.requests("gate.game.example /my/user/checkUser").stream()
                .anyMatch(r -> refused.equals(r.get("token")))));
        String uid = logIn();
        // Waiting gives a late callback for the refused token time to arrive, so the check for
        // exactly one login would catch it.
        Thread.sleep(300);
        GameRun.idle();

        List<String> logins = GameRun.calls("OC_CallBack_Logined");
        assertEquals(1, logins.size());
        assertTrue(logins.get(0), logins.get(0).contains(uid));
    }

    @Test
    public void sdkPayGetsAGameOrderAndOpensTheCashier() throws Exception {
        GameRun.initSdk();
        String uid = logIn();
        // Static flags like this persist across tests in the process, so it is reset before
        // paying.
        LoginState.noticeShown = false;
        GameRun.server().setOrderExtra(null);

        GameRun.game().callNative("SDK_PAY", PAY);
        Intent cashier = GameRun.nextStarted();

        List<Map<String, String>> games = GameRun.requests("gate.game.example /getOrderNumber.php");
        Map<String, String> game = games.get(games.size() - 1);
        assertEquals(uid, game.get("userid"));
        assertEquals("30", game.get("price"));
        assertEquals("7", game.get("serverId"));
        List<Map<String, String>> orders = GameRun.requests("sdk.platform.example /pay/order");
        Map<String, String> order = orders.get(orders.size() - 1);
        assertTrue(order.get("doid"), order.get("doid").matches("G\\d+"));
        // Price "30" arrives as "3000", a hundredfold value.
        assertEquals("3000", order.get("dmoney"));
        assertEquals("r7", order.get("drid"));
        // Built from "dtl", serverId 7, the uid and payType 2, joined by "_@@_".
        assertEquals("dtl_@@_7_@@_" + uid + "_@@_2", order.get("dext"));
        assertEquals(NoticeActivity.class.getName(), cashier.getComponent().getClassName());
        // The cashier URL ends with the order number AppConfig kept from this order.
        assertEquals("http://sdk.platform.example/pay/cashier?osn=" + AppConfig.orderSn, cashier.getStringExtra("url_web_pay"));
    }

    @Test
    public void payWithAFieldMissingOrAnOrderTheSdkRefusesOpensNoCashier() throws Exception {
        GameRun.initSdk();
        // With no user, the game order still goes out, but the SDK order fails with a toast.
        CoreData.getInstance().setUser(null);
        LoginState.noticeShown = false;
        int gameOrders = GameRun.requests("gate.game.example /getOrderNumber.php").size();

        // Without payType, no game order request is sent at all.
        GameRun.game().callNative("SDK_PAY", PAY.replace(",\"payType\":\"2\"", ""));
        GameRun.idle();
        assertEquals(gameOrders, GameRun.requests("gate.game.example /getOrderNumber.php").size());

        GameRun.game().callNative("SDK_PAY", PAY);
        assertTrue(GameRun.until(() -> {
            // until() only runs tasks already due, so each check also moves the clock 100 ms to
            // reach delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast());
        }));
        assertEquals(gameOrders + 1, GameRun.requests("gate.game.example /getOrderNumber.php").size());
        // Neither failed payment may start the cashier or any other activity.
        nothingStarted();
    }

    @Test
    public void sdkReportSendsTheRoleEventsToTheSdkServerAndAttribution() throws Exception {
        GameRun.initSdk();
        String role = "role" + System.nanoTime();
        // The attribution log is static, so only calls after this point are compared.
        int attributed = TurboAgent.calls.size();
        boolean ready = LoginState.ready;
        TurboTracker.Holder.getInstance().enabled = true;
        LoginState.ready = true;
        // The finally block restores both flags even when a report throws, so later tests see them
        // as before.
        try {
            for (String type : new String[]{"4", "1", "2", "3"}) {
                GameRun.game().callNative("SDK_REPORT", "{\"Type\":\"" + type + "\",\"serverName\":\"七区\",\"roleName\":\"战士\","
                        + "\"roleLevel\":\"12\",\"balance\":\"0\",\"partyName\":\"\",\"vipLevel\":\"0\",\"serverId\":\"7\",\"roleId\":\"" + role + "\"}");
            }
            // A report without level, balance or serverId. Every event with this role must carry
            // dsid 7 and level 12, so this report may add none.
            GameRun.game().callNative("SDK_REPORT", "{\"Type\":\"1\",\"serverName\":\"七区\",\"roleName\":\"战士\",\"roleId\":\"" + role + "\"}");
        } finally {
            TurboTracker.Holder.getInstance().enabled = false;
            LoginState.ready = ready;
        }
        List<Map<String, String>> events = new ArrayList<>();
        assertTrue(GameRun.until(() -> {
            events.clear();
            GameRun.requests("sdk.platform.example /event").stream().filter(r -> role.equals(r.get("drid"))).forEach(events::add);
            return events.size() >= 3;
        }));
        // The pause lets any late extra event arrive, so the exact list below would catch it.
        Thread.sleep(300);

        List<String> eids = new ArrayList<>();
        for (Map<String, String> event : GameRun.requests("sdk.platform.example /event")) {
            if (role.equals(event.get("drid"))) {
                eids.add(event.get("eid"));
                assertEquals("7", event.get("dsid"));
                assertEquals("七区", event.get("dsname"));
                assertEquals("战士", event.get("drname"));
                assertEquals("12", event.get("drlevel"));
            }
        }
        // Sorted so the check does not depend on the order the requests arrived in.
        Collections.sort(eids);
        assertEquals(List.of("31", "32", "35"), eids);
        // Exactly two attribution calls result from all five reports.
        assertEquals(List.of("onGameCreateRole(战士)", "onGameUpgradeRole(12)"),
                TurboAgent.calls.subList(attributed, TurboAgent.calls.size()));
    }

    @Test
    public void sdkExitAsksThenEndsTheGame() throws Exception {
        MainActivity main = GameRun.initSdk();

        GameRun.game().callNative("SDK_EXIT", "");
        GameRun.idle();
        AlertDialog dialog = GameRun.shown(AlertDialog.class);
        assertNotNull(GameRun.find(dialog.getWindow().getDecorView(), "您确定退出游戏吗？"));
        // Cancel closes the dialog and leaves the game running; only the confirm click on the
        // second dialog finishes it.
        GameRun.click(dialog.getWindow().getDecorView(), "取消");
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        GameRun.game().callNative("SDK_EXIT", "");
        GameRun.idle();
        GameRun.click(GameRun.shown(AlertDialog.class).getWindow().getDecorView(), "确定");
        assertTrue(main.isFinishing());
    }

    @Test
    public void sdkChangeAndLogoutOnlyLog() throws Exception {
        MainActivity main = GameRun.initSdk();
        // Baselines for requests, received calls and dialogs, taken so the checks below can prove
        // these calls change none of them.
        int requests = GameRun.server().requests().size();
        int received = GameRun.game().externalCalls.size();
        int dialogs = ShadowDialog.getShownDialogs().size();

        for (String name : new String[]{"SDK_CHANGE", "SDK_LOGOUT"}) {
            // True from callNative means the name was handled, even though nothing visible
            // follows.
            assertTrue(name, GameRun.game().callNative(name, ""));
        }
        // One second is enough for any delayed task these calls might post to run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(main.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(received, GameRun.game().externalCalls.size());
        assertEquals(requests, GameRun.server().requests().size());
        nothingStarted();
    }
}
