/*
 * Checks how ActionLogImp passes launch, register, order, purchase and role events to five SDK
 * classes, each of which records its calls in a static calls list that the tests compare as
 * strings. setUp saves the game properties and sets ids for every SDK; tearDown restores them and
 * resets each helper's state, so tests don't depend on order. started() plays a start after the
 * user agreed. Later tests each add one rule: a minimum amount, a launch schedule, the first day,
 * the first install or the BaiduActionManager rollout.
 */
package com.fenterex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.baidu.mobads.action.BaiduAction;
import com.bytedance.applog.AppLog;
import com.fenterex.lib.ad.dmp.ActionLogImp;
import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.model.LSEventData;
import com.fenterex.lib.model.order.LSOrder;
import com.fenterex.lib.views.weidgets.ProgressWebView;
import com.gism.sdk.GismSDK;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.welrebex.dtwz.GameRun;
import com.welrebex.dtwz.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActionLogImpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy of the game properties taken before each test and put back in tearDown.
     */
    private Properties saved;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must be cloned before tearDown runs, since tearDown puts saved back and would fail on
        // null.
        saved = (Properties) GameRun.gameData().clone();
        tearDown();
        // Pairs of key then value, set two at a time.
        String[] ids = {"gdtActionSetID", "1101", "gdtSecretKey", "gk", "jrtt_ID", "2202", "ks_dmp_id", "3303",
                "ks_dmp_name", "ks", "uc_dmp_appid", "4404", "uc_dmp_appname", "uc", "bd_dmp_id", "5505", "bd_dmp_key", "bk"};
        for (int i = 0; i < ids.length; i += 2) {
            GameRun.gameData().setProperty(ids[i], ids[i + 1]);
        }
    }

    @After
    public void tearDown() throws Exception {
        GameRun.gameData().clear();
        GameRun.gameData().putAll(saved);
        GdtHelper gdt = GdtHelper.getInstance();
        // Stops the looper behind GdtHelper's handler and drops it, so it isn't carried into the
        // next test.
        if (gdt.handler != null) {
            gdt.handler.getLooper().quitSafely();
            gdt.handler = null;
        }
        GdtHelper.gdtInitialized = false;
        AppLogHelper.getInstance().enabled = false;
        TurboTracker.Holder.getInstance().enabled = false;
        GismState.getInstance().initialized = false;
        BaiduActionManager.getInstance().actionEnabled = false;
        BaiduActionManager.getInstance().rolloutPercent = 0;
        newProcess();
        LoginState.minPayAmount = 0;
        LoginState.configJson = null;
        // Default amount for purchases: 100 is reported as onPay(1.0), so amounts are in
        // hundredths.
        ActionLogImp.setPayAmount(100);
        clearCalls();
    }

    /** Baidu keeps its rollout bucket, LoginState its consent, in memory until the process ends. */
    private static void newProcess() throws Exception {
        LoginState.ready = false;
        Field bucket = BaiduActionManager.class.getDeclaredField("cachedBucket");
        bucket.setAccessible(true);
        // cachedBucket is private, so it is zeroed through reflection.
        bucket.setInt(BaiduActionManager.getInstance(), 0);
    }

    private static void clearCalls() {
        Arrays.asList(GDTAction.calls, AppLog.calls, TurboAgent.calls, GismSDK.calls, BaiduAction.calls).forEach(List::clear);
    }

    /** After the user agreed: the Application of the next start, then the SDK's init. */
    private Activity started() throws Exception {
        LoginState.ready = true;
        ActionLogImp.applicationOnCreate(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLogImp.onCreate(activity);
        // Waits for GDTAction's START_APP before clearing, so launch calls don't show up in the
        // test's own checks.
        GameRun.until(() -> GDTAction.calls.contains("logAction(START_APP)"));
        clearCalls();
        return activity;
    }

    private static void purchase(Activity activity, int amount) {
        // The amount passed here is what logPurchase then reports: 600 gives onPay(6.0).
        ActionLogImp.logCompleteOrder(activity, amount);
        ActionLogImp.logPurchase(activity, "qianbao");
    }

    /** UC (Gism) starts with the Application of a start after the user has agreed. */
    @Test
    public void launchRegisterOrderPurchaseAndRoleReachEverySdkOnceTheUserHasAgreed() throws Exception {
        app.onCreate();
        GameRun.initSdk();
        String resumed = "(" + MainActivity.class.getName() + ")]";
        assertTrue(GameRun.until(() -> GDTAction.calls.toString().equals("[init(1101), logAction(START_APP)]")));
        assertEquals("[init(2202, jrtt, uriConfig=0, enablePlay=true, autoStart=true), onResume" + resumed, AppLog.calls.toString());
        assertEquals("[init(3303, ks, ks, debug=false), onPageResume" + resumed, TurboAgent.calls.toString());
        // No GismSDK call on this first start; it comes only after newProcess and a second
        // app.onCreate.
        assertEquals("[]", GismSDK.calls.toString());
        newProcess();
        BaiduAction.calls.clear();

        app.onCreate();
        MainActivity main = GameRun.initSdk();
        assertEquals("[init(4404, uc, uc), onLaunchApp()]", GismSDK.calls.toString());
        // On the second start BaiduAction is set up and gets a permission result of -1 for
        // READ_PHONE_STATE.
        assertEquals("[setPrintLog(false), init(5505), setActivateInterval(7), setPrivacyStatus(1), "
                + "onRequestPermissionsResult(1024, [android.permission.READ_PHONE_STATE], [-1])]", BaiduAction.calls.toString());

        // One register call reaches all five SDK classes.
        ActionLogImp.logRegister(app, "phone");
        assertTrue(GameRun.until(() -> GDTAction.calls.contains("logAction(REGISTER)")));
        assertTrue(AppLog.calls.contains("onEventRegister(phone, true)"));
        assertTrue(GismSDK.calls.contains("onEvent(register(success=true, type=phone))"));
        assertTrue(BaiduAction.calls.contains("logAction(REGISTER)"));
        assertTrue(TurboAgent.calls.contains("onRegister()"));

        GameRun.signIn("buyer" + System.nanoTime() % 100000000, "secret1");
        clearCalls();
        StandInServer server = GameRun.server();
        int from = server.requests().size();
        LSOrder order = new LSOrder();
        order.setDoid("G1000001");
        order.setDpname("月卡");
        // 3000 hundredths gives 30.0 to TurboAgent and 30 to AppLog, and is sent as 3000 in
        // GDTAction's value and BaiduAction's purchase_money.
        order.setDmoney(30 * 100);
        LSCore.getInstance().pay(main, order);
        // The pay call starts the next activity, the cashier page, which is run here.
        Activity page = GameRun.start(GameRun.nextStarted()).get();
        assertTrue(GameRun.until(() -> GDTAction.calls.contains("logAction(COMPLETE_ORDER)")));
        assertEquals("[logAction(COMPLETE_ORDER)]", BaiduAction.calls.toString());
        assertEquals("[onOrderSubmit(30.0)]", TurboAgent.calls.toString());

        ((ProgressWebView.JsBridge) shadowOf(GameRun.web(page.getWindow())).getJavascriptInterface("SdkWeb")).paycallback("{\"code\":0,\"msg\":\"支付成功\"}");
        // The code 0 result handed to paycallback on the page's SdkWeb bridge sets off the
        // purchase reports checked from here.
        assertTrue(GameRun.until(() -> GDTAction.calls.contains("logAction(PURCHASE, {\"value\":3000})")));
        assertTrue(AppLog.calls.toString(), AppLog.calls.contains("onEventPurchase(null, null, null, 1, qianbao, ¥, true, 30)"));
        assertEquals("[onEvent(pay(success=true, amount=30.0))]", GismSDK.calls.toString());
        assertEquals("[logAction(COMPLETE_ORDER), logAction(PURCHASE, {\"purchase_money\":3000})]", BaiduAction.calls.toString());
        assertEquals("[onOrderSubmit(30.0), onPay(30.0)]", TurboAgent.calls.toString());
        // Of the requests sent since the order, decoded, exactly four must hold eid=27 and money
        // 3000.
        assertTrue(GameRun.until(() -> server.requests().stream().skip(from).map(r -> URLDecoder.decode(r, UTF_8))
                .filter(r -> r.contains("eid=27") && r.contains("\"money\":3000")).count() == 4));

        TurboAgent.calls.clear();
        // eid 31 with a name gives onGameCreateRole; eid 35 with a level gives onGameUpgradeRole.
        LSCore.getInstance().reportData(new LSEventData.Build().setEid(31).setDrname("勇者").build());
        LSCore.getInstance().reportData(new LSEventData.Build().setEid(35).setDrlevel("12").build());
        assertEquals("[onGameCreateRole(勇者), onGameUpgradeRole(12)]", TurboAgent.calls.toString());
    }

    @Test
    public void paysBelowTheMinimumAmountAreNotReported() throws Exception {
        Activity activity = started();
        // The minimum is inclusive: 599 is dropped for both order and pay, while 600 goes through
        // as 6.0.
        LoginState.minPayAmount = 600;
        purchase(activity, 599);
        assertEquals("[]", TurboAgent.calls.toString());
        purchase(activity, 600);
        assertEquals("[onOrderSubmit(6.0), onPay(6.0)]", TurboAgent.calls.toString());
    }

    @Test
    public void theLaunchScheduleLetsPurchasesThroughAtItsNonZeroEntries() throws Exception {
        Activity activity = started();
        // With one non-zero entry among three, four purchases give two onPay calls.
        LoginState.configJson = new JSONObject("{\"w\":{\"25\":[1,0,0]}}");
        for (int i = 0; i < 4; i++) {
            ActionLogImp.logPurchase(activity, "qianbao");
        }
        assertEquals("[onPay(1.0), onPay(1.0)]", TurboAgent.calls.toString());
    }

    @Test
    public void theFirstDayRuleReportsOnlyOnTheDayOfTheFirstStart() throws Exception {
        GameRun.gameData().setProperty("purchaseIsFirDay", "1");
        Activity activity = started();
        ActionLogImp.logPurchase(activity, "qianbao");
        assertEquals(1, TurboAgent.calls.size());

        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // Takes the first file in the .ad folder under DevInfoStore.getGameInfoDir() as the start
        // marker.
        File marker = new File(DevInfoStore.getGameInfoDir() + ".ad").listFiles()[0];
        // A marker dated yesterday, or the dmp_fir_start_app_date preference dated yesterday, each
        // block the report; the count stays 1.
        assertTrue(marker.setLastModified(yesterday));
        ActionLogImp.logPurchase(activity, "qianbao");
        assertTrue(marker.setLastModified(System.currentTimeMillis()));
        PreferenceUtils.putLong(app, "dmp_fir_start_app_date", yesterday);
        ActionLogImp.logPurchase(activity, "qianbao");
        assertEquals(1, TurboAgent.calls.size());
    }

    @Test
    public void theFirstInstallRuleReportsOnlyTheFirstPurchaseEvenAfterDataIsCleared() throws Exception {
        GameRun.gameData().setProperty("purchaseIsFirExec", "1");
        Activity activity = started();
        ActionLogImp.logPurchase(activity, "qianbao");
        ActionLogImp.logPurchase(activity, "qianbao");
        assertEquals("[onPay(1.0)]", TurboAgent.calls.toString());

        // Clearing the preferences named ParamKeys.loginIsAutoKey and running applicationOnCreate
        // again still blocks a second report, so the first-purchase record outlives both.
        app.getSharedPreferences(ParamKeys.loginIsAutoKey, 0).edit().clear().commit();
        ActionLogImp.applicationOnCreate(app);
        ActionLogImp.logPurchase(activity, "qianbao");
        assertEquals("[onPay(1.0)]", TurboAgent.calls.toString());
    }

    @Test
    public void baiduReportsOnlyInsideItsRolloutBucketWhichIsKept() throws Exception {
        // A dmp_remove_perc of 100 keeps COMPLETE_ORDER from reaching BaiduAction.
        GameRun.gameData().setProperty("dmp_remove_perc", "100");
        Activity activity = started();
        purchase(activity, 3000);
        assertFalse(BaiduAction.calls.toString(), BaiduAction.calls.toString().contains("ORDER"));

        newProcess();
        // With the in-memory bucket reset and the rate now 1, there is still no ORDER call, so the
        // bucket picked first is kept beyond the process.
        GameRun.gameData().setProperty("dmp_remove_perc", "1");
        ActionLogImp.applicationOnCreate(app);
        purchase(activity, 3000);
        assertFalse(BaiduAction.calls.toString(), BaiduAction.calls.toString().contains("ORDER"));
    }
}
