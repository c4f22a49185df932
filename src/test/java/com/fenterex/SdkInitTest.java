/*
 * Follows SDK startup from the game's SDK_INIT call. On first start a privacy consent dialog
 * appears, then the splash, then the init request, whose answer sets the AppConfig URLs and opens
 * the notice, window, ball and update dialogs it lists. start() registers a listener that records
 * init and exit, then runs LSCore init through GameRun.coreInit. passSplash steps the main-looper
 * clock on either side of the expected splash time. clean() resets the ball, dialog and update
 * singletons before each test and again from restore(), which also puts back rootUrl, ballMode,
 * the init extra and any game data changed by setGameData.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fenterex.lib.LSListener;
import com.fenterex.lib.core.LSCore;
import com.welrebex.dtwz.GameRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    /**
     * Expected URLs are built from this value, and restore() writes it back into
     * AppConfig.rootUrl.
     */
    private static final String ROOT = "http://sdk.platform.example";

    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Keeps the first value seen for each key, so restore() puts back the value from before the
     * test however many times a key was changed.
     */
    private final Map<String, String> savedGameData = new HashMap<>();

    private final LSListener listener = new LSListener() {
        @Override
        public void init(int statusCode, String data) {
            calls.add("init " + statusCode + " " + data);
        }

        @Override
        public void login(int statusCode, String extension) {
        }

        @Override
        public void logout() {
        }

        @Override
        public void paySuccess(int statusCode, String extension) {
        }

        @Override
        public void payCancel() {
        }

        @Override
        public void exit() {
            calls.add("exit");
        }
    };

    @Before
    public void clean() throws Exception {
        GameRun.server();
        FloatWindowManager ball = FloatWindowManager.getInstance();
        // Cleared so that each welfareView check reflects only this test's init answer.
        ball.welfareView = null;
        ball.windowManager = null;
        ball.layoutParams = null;
        DialogManager.getInstance().dialogs.clear();
        // Reset so that an update dialog from an earlier test does not stop this one from showing.
        UpdateChecker.dialogShowing = false;
    }

    @After
    public void restore() throws Exception {
        GameRun.server().setInitExtra(null);
        AppConfig.rootUrl = ROOT;
        FeatureFlags.ballMode = 1;
        for (Map.Entry<String, String> e : savedGameData.entrySet()) {
            GameRun.gameData().setProperty(e.getKey(), e.getValue());
        }
        // Removes any default uncaught-exception handler set during the test, so it does not carry
        // over.
        Thread.setDefaultUncaughtExceptionHandler(null);
        clean();
    }

    @Test
    public void firstStartAsksConsentAndAgreeingStoresItAndGoesOn() throws Exception {
        GameRun.startGame();
        GameRun.game().callNative("SDK_INIT", "");
        GameRun.idle();
        PrivacyPolicyDialog privacy = GameRun.shown(PrivacyPolicyDialog.class);
        assertNotNull(privacy);
        // The splash waits for consent.
        assertNull(GameRun.shown(SplashDialog.class));

        GameRun.click(privacy.getWindow().getDecorView(), "同意");

        assertFalse(privacy.isShowing());
        // Agreeing stores false. The default of true means a missing key also fails this check.
        assertFalse(prefs().getBoolean("isShowProtocol", true));
        assertNotNull(GameRun.shown(SplashDialog.class));
    }

    @Test
    public void splashThenInitRequestWhoseAnswerIsApplied() throws Exception {
        GameRun.server().setInitExtra(new JSONObject()
                .put("notice", new JSONArray().put(ROOT + "/notice/n1"))
                .put("window", new JSONArray().put(ROOT + "/notice/w1"))
                .put("ball", new JSONArray().put(ROOT + "/h5/ball"))
                .put("update", new JSONObject().put("version_code", 99).put("url", ROOT + "/apk/latest.apk")));
        // Nulled first, so each assertion below shows that the init answer set that field.
        AppConfig.loginUrl = AppConfig.eventUrl = AppConfig.quitUrl = AppConfig.orderUrl = null;
        AppConfig.regUrl = AppConfig.partner = AppConfig.privacy = AppConfig.help = null;
        GameRun.startGame();
        GameRun.game().callNative("SDK_INIT", "");
        GameRun.idle();
        GameRun.click(GameRun.shown(PrivacyPolicyDialog.class).getWindow().getDecorView(), "同意");

        passSplash(3000);
        assertTrue(GameRun.until(() -> GameRun.received("OC_CallBack_Inited")));

        assertEquals(ROOT + "/h5/login", AppConfig.loginUrl);
        assertEquals(ROOT + "/h5/event", AppConfig.eventUrl);
        assertEquals(ROOT + "/h5/quit", AppConfig.quitUrl);
        assertEquals(ROOT + "/h5/order", AppConfig.orderUrl);
        assertEquals(ROOT + "/h5/reg", AppConfig.regUrl);
        // Unlike the other fields, partner is a plain value, not a URL.
        assertEquals("10001", AppConfig.partner);
        assertEquals(ROOT + "/h5/privacy", AppConfig.privacy);
        assertEquals(ROOT + "/h5/help", AppConfig.help);
        assertEquals(ROOT + "/notice/n1", GameRun.shown(FullScreenNoticeDialog.class).url);
        // Each window URL becomes a dialog under DialogType.INIT, and the first holds w1.
        assertEquals(ROOT + "/notice/w1",
                DialogManager.getInstance().dialogs.get(DialogManager.DialogType.INIT).get(0).url);
        assertNotNull(FloatWindowManager.getInstance().welfareView);
        assertNotNull(GameRun.shown(UpdateDialog.class));
    }

    @Test
    public void denyingAsksToConfirmWhoseBackReturnsAndWhoseDenyExits() throws Exception {
        start();
        PrivacyPolicyDialog privacy = GameRun.shown(PrivacyPolicyDialog.class);

        // 不同意 does not exit at once. It opens ExitConfirmDialog, and that dialog's 返回 brings back
        // the still-showing privacy dialog.
        GameRun.click(privacy.getWindow().getDecorView(), "不同意");
        PrivacyPolicyDialog.ExitConfirmDialog confirm = GameRun.shown(PrivacyPolicyDialog.ExitConfirmDialog.class);
        GameRun.click(confirm.getWindow().getDecorView(), "返回");
        assertFalse(confirm.isShowing());
        assertTrue(privacy.isShowing());

        GameRun.click(privacy.getWindow().getDecorView(), "不同意");
        // A second 不同意, this time on the confirm dialog, calls exit, shows no splash and leaves
        // the consent preference unstored.
        GameRun.click(GameRun.shown(PrivacyPolicyDialog.ExitConfirmDialog.class).getWindow().getDecorView(), "不同意");
        assertFalse(privacy.isShowing());
        assertEquals("[exit]", calls.toString());
        assertNull(GameRun.shown(SplashDialog.class));
        assertTrue(prefs().getBoolean("isShowProtocol", true));
    }

    @Test
    public void laterStartsAndDoNotShowPrivacyPolicySkipConsent() throws Exception {
        start();
        GameRun.click(GameRun.shown(PrivacyPolicyDialog.class).getWindow().getDecorView(), "同意");
        passSplashAndInit(3000);

        // The stored consent skips the dialog on the next start.
        start();
        assertNull(GameRun.shown(PrivacyPolicyDialog.class));
        passSplashAndInit(3000);

        // With the preferences cleared, game data doNotShowPrivacyPolicy "1" skips consent on its
        // own.
        prefs().edit().clear().commit();
        setGameData("doNotShowPrivacyPolicy", "1");
        start();
        assertNull(GameRun.shown(PrivacyPolicyDialog.class));
        passSplashAndInit(3000);
    }

    @Test
    public void splashLastsGameDataSplashTimeOr3000msWhenUnset() throws Exception {
        setGameData("doNotShowPrivacyPolicy", "1");
        setGameData("splashTime", "1200");
        start();
        passSplashAndInit(1200);

        // An empty splashTime falls back to 3000 ms.
        setGameData("splashTime", "");
        start();
        passSplashAndInit(3000);
    }

    @Test
    public void failedInitRequestReportsItsCodeAndMessageAndAppliesNothing() throws Exception {
        setGameData("doNotShowPrivacyPolicy", "1");
        // Init requests under this root get no valid answer, so init reports -1 with a message and
        // loginUrl stays null.
        AppConfig.rootUrl = ROOT + "/none";
        AppConfig.loginUrl = null;
        start();
        passSplash(3000);

        assertTrue(GameRun.until(() -> !calls.isEmpty()));
        assertEquals("[init -1 网络连接异常,请稍后重试!]", calls.toString());
        assertNull(AppConfig.loginUrl);
    }

    @Test
    public void noBallWithoutBallInTheAnswerOrWithBallModeZero() throws Exception {
        setGameData("doNotShowPrivacyPolicy", "1");
        start();
        passSplashAndInit(3000);
        assertNull(FloatWindowManager.getInstance().welfareView);

        // The ball is left out when the answer has no ball entry, and also when ballMode is 0 even
        // though the answer lists one.
        GameRun.server().setInitExtra(new JSONObject().put("ball", new JSONArray().put(ROOT + "/h5/ball")));
        FeatureFlags.ballMode = 0;
        start();
        passSplashAndInit(3000);
        assertNull(FloatWindowManager.getInstance().welfareView);
    }

    /** LSCore.init on a new activity, the game's listener replaced by one that records. */
    private void start() {
        calls.clear();
        LSCore.getInstance().addCallback(listener);
        GameRun.coreInit();
    }

    /** The splash stays up until about ms (window frames move the clock a few ms) and closes then. */
    private static void passSplash(long ms) {
        SplashDialog splash = GameRun.shown(SplashDialog.class);
        assertNotNull(splash);
        // The splash must still show at ms minus 100 and be gone by ms plus 100. For 3000 that
        // means showing at 2900 and closed by 3100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 100));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(splash.isShowing());
    }

    private void passSplashAndInit(long ms) throws InterruptedException {
        passSplash(ms);
        // A successful init reports 0 with empty data, which is why the expected entry ends in a
        // space.
        assertTrue(GameRun.until(() -> calls.contains("init 0 ")));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ptpt_ad_prefs", Context.MODE_PRIVATE);
    }

    /** GameData has no setter: its loaded values are changed in place, restored after the test. */
    private void setGameData(String key, String value) throws Exception {
        // The original value is saved only the first time a key is changed, with "" when the key
        // was unset.
        savedGameData.putIfAbsent(key, GameRun.gameData().getProperty(key, ""));
        GameRun.gameData().setProperty(key, value);
    }
}
