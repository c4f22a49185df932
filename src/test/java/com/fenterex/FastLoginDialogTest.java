/*
 * Drives the quick-login banner shown for a remembered account when the game calls SDK_LOGIN.
 * openBanner signs an account in, saves a password that may differ from it, sends the request and
 * returns the shown banner. logins() counts the login requests the local server saw for one
 * account. assertLoginScreenOpens checks that the next started intent is the login screen in view
 * state 1. idleFor moves the main looper's clock to test the timings.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.welrebex.dtwz.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FastLoginDialogTest {

    /** A remembered account: the game's login request shows the banner. */
    private static FastLoginDialog openBanner(String account, String savedPassword) throws Exception {
        GameRun.initSdk();
        // signIn uses "pw" plus the account, so a saved password equal to it logs in, and
        // "changed" is refused.
        GameRun.signIn(account, "pw" + account);
        LoginPrefs.setZippedPassword(CoreData.getInstance().getContext(), savedPassword);
        GameRun.game().callNative("SDK_LOGIN", "");
        GameRun.idle();
        FastLoginDialog banner = GameRun.shown(FastLoginDialog.class);
        assertNotNull(GameRun.find(banner.getWindow().getDecorView(), account + "，正在登录"));
        return banner;
    }

    private static long logins(String account) {
        return GameRun.requests("sdk.platform.example /user/login").stream().filter(r -> account.equals(r.get("account"))).count();
    }

    private static void assertLoginScreenOpens() throws Exception {
        Intent login = GameRun.nextStarted();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra(LoginRegisterActivity.KEY_VIEW_STATE, 0));
    }

    @Test
    public void theBannerLogsInAfterOneAndAHalfSecondsAndStaysThreeSeconds() throws Exception {
        FastLoginDialog banner = openBanner("5500201", "pw5500201");
        // The current user object is kept; a successful login replaces it.
        Object signedIn = CoreData.getInstance().getUser();
        GameRun.idleFor(1400);
        // After 1400 ms on the looper plus 200 ms of real time for a background request, no login
        // has been sent yet.
        Thread.sleep(200);
        assertEquals(0, logins("5500201"));
        // The extra 100 ms reaches 1500 ms, when the login is sent.
        GameRun.idleFor(100);
        assertTrue(GameRun.until(() -> CoreData.getInstance().getUser() != signedIn));
        assertEquals(1, logins("5500201"));

        GameRun.idleFor(1000);
        // One second after the login the banner is still shown, and the game has no login callback
        // yet.
        assertTrue(banner.isShowing());
        assertFalse(GameRun.received("OC_CallBack_Logined"));
        // The further 2000 ms close the banner, and the callback reaches the game only then.
        GameRun.idleFor(2000);
        assertFalse(banner.isShowing());
        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Logined")));
    }

    @Test
    public void switchingAccountOpensTheLoginScreenAndStopsTheLogin() throws Exception {
        FastLoginDialog banner = openBanner("5500202", "pw5500202");
        GameRun.click(banner.getWindow().getDecorView(), "切换账号");
        assertFalse(banner.isShowing());
        assertLoginScreenOpens();
        // Waiting past 1500 ms shows the scheduled login was dropped.
        GameRun.idleFor(2000);
        Thread.sleep(200);
        assertEquals(0, logins("5500202"));
    }

    @Test
    public void aWrongPasswordClearsTheSavedPasswordAndOpensTheLoginScreen() throws Exception {
        // "changed" differs from the sign-in password, so the server refuses the login.
        Context context = openBanner("5500203", "changed").getContext();
        GameRun.idleFor(1500);
        assertTrue(GameRun.until(() -> "密码错误!".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", LoginPrefs.getUnzippedPassword(context));
        List<AccountInfo> saved = AccountStore.getAccounts();
        // The newest saved account keeps its name but loses its password, and the last login name
        // becomes its uid.
        assertEquals("5500203", saved.get(saved.size() - 1).getAccount());
        assertEquals("", saved.get(saved.size() - 1).getPassword());
        assertEquals(saved.get(saved.size() - 1).getUid(), LoginPrefs.getLastLoginName(context));
        // The login screen opens 300 ms after the refusal.
        GameRun.idleFor(300);
        assertLoginScreenOpens();

        // With the saved password cleared, the next login request skips the banner and opens the
        // login screen.
        GameRun.game().callNative("SDK_LOGIN", "");
        assertNull(GameRun.shown(FastLoginDialog.class));
        assertLoginScreenOpens();
        assertFalse(GameRun.received("OC_CallBack_Logined"));
    }

    @Test
    public void withoutNetworkTheLoginScreenOpens() throws Exception {
        Context context = openBanner("5500204", "pw5500204").getContext();
        // With no active network, the scheduled login shows an error toast instead of sending a
        // request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GameRun.idleFor(1500);
        assertEquals("网络连接异常,请稍后重试!", ShadowToast.getTextOfLatestToast());
        GameRun.idleFor(300);
        assertLoginScreenOpens();
    }
}
