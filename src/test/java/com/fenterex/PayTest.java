/*
 * Drives LSCore.pay under Robolectric the way MainActivity calls it, then checks what follows.
 * payer() signs a fresh user in and swaps in a recording listener, and order() builds the same
 * order each time. The tests read the NoticeActivity intent that pay starts, start that page, and
 * call its JavaScript interfaces as page script would. What the listener receives ends up in calls
 * and is compared as its toString form. GameRun.server().setOrderExtra adds trade_url, window or
 * id_card to the order answer, and tearDown clears that extra and the singleton flags and dialog
 * lists, because these outlive a single test.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.mobads.action.BaiduAction;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.LSListener;
import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.model.order.LSOrder;
import com.fenterex.lib.views.activitys.NoticeActivity;
import com.fenterex.lib.views.activitys.WebViewActivity;
import com.fenterex.lib.views.weidgets.ProgressWebView;
import com.welrebex.dtwz.GameRun;
import com.welrebex.dtwz.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** LSCore.pay as MainActivity calls it: the order request, the cashier page and what each exit reports. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Appended to each username so that two sign-ins are never given the same name, even when
     * their nanoTime remainders are equal.
     */
    private static int accounts;
    /**
     * Assertions read this list while callbacks may still be adding to it, since GameRun.until
     * polls it, so it is a CopyOnWriteArrayList.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private MainActivity main;

    /**
     * The order extra, the notice flag, action logging and the dialog lists all live in statics or
     * singletons, so each would leak into the next test if it were not reset here.
     */
    @After
    public void tearDown() throws Exception {
        GameRun.server().setOrderExtra(null);
        LoginState.noticeShown = false;
        BaiduActionManager.getInstance().actionEnabled = false;
        DialogManager.getInstance().dialogs.clear();
    }

    /** The game started and initialized, a user signed in, and the game's listener replaced by one that records. */
    private void payer() throws Exception {
        // Builds the account name by concatenation: a nanoTime remainder of 12345678 with accounts
        // at 0 gives "payer123456780".
        main = GameRun.initSdk();
        GameRun.signIn("payer" + System.nanoTime() % 100000000 + accounts++, "secret1");
        // Reset after sign-in, because a notice counted as shown keeps pay from opening the
        // cashier (see the trade_url test).
        LoginState.noticeShown = false;
        // Cleared so that the ORDER dialog list holds only windows from this test's pay, which the
        // window test indexes by position.
        DialogManager.getInstance().dialogs.clear();
        // Only paySuccess and payCancel record anything, as "paySuccess <code> <ext>" or
        // "payCancel". Every other callback is ignored.
        LSCore.getInstance().addCallback(new LSListener() {
            public void init(int code, String data) { }
            public void login(int code, String ext) { }
            public void logout() { }
            public void paySuccess(int code, String ext) { calls.add("paySuccess " + code + " " + ext); }
            public void payCancel() { calls.add("payCancel"); }
            public void exit() { }
        });
    }

    /** The order as MainActivity builds it from the game's SDK_PAY. */
    private static LSOrder order() {
        LSOrder order = new LSOrder();
        order.setDoid("G1000001");
        order.setDpid("yueka001");
        order.setDpname("月卡");
        order.setDpdesc("月卡");
        order.setDradio(10);
        // The amount is 3000, in cents, and reappears as purchase_money 3000 in the PURCHASE
        // action logged after a successful payment.
        order.setDmoney(30 * 100);
        order.setDsid("1");
        order.setDsname("一区");
        order.setDrid("r1");
        order.setDrname("角色");
        order.setDrLevel(1);
        order.setDext("dtl_@@_1_@@_10001_@@_1");
        return order;
    }

    /**
     * Returns the object the page registered as "SdkWeb" on its ProgressWebView, so a test can
     * call paycallback as the page's script does.
     */
    private static ProgressWebView.JsBridge sdkWeb(Activity page) {
        return (ProgressWebView.JsBridge) shadowOf(GameRun.web(page.getWindow())).getJavascriptInterface("SdkWeb");
    }

    /**
     * Uses the order number that pay writes into the order, so it only gives the right URL after
     * pay has filled getDosn.
     */
    private static String cashier(LSOrder order) {
        return AppConfig.rootUrl + "/pay/cashier?osn=" + order.getDosn();
    }

    /**
     * Runs pending main-looper work first, so that an activity started by a posted task is still
     * seen. A null result means nothing more was started.
     */
    private static Intent noMoreStarted() {
        GameRun.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void payOpensTheCashierWhosePaycallbackReportsPaidAndLogsThePurchase() throws Exception {
        payer();
        // Clears earlier recorded actions so that the contains checks below see only this pay's
        // actions.
        BaiduActionManager.getInstance().actionEnabled = true;
        BaiduAction.calls.clear();
        LSOrder order = order();
        LSCore.getInstance().pay(main, order);

        Intent cashier = GameRun.nextStarted();
        assertEquals(NoticeActivity.class.getName(), cashier.getComponent().getClassName());
        assertEquals(cashier(order), cashier.getStringExtra("url_web_pay"));
        // pay copies the signed-in user's uid into the order and signs the order with 32 lowercase
        // hex characters.
        assertEquals(CoreData.getInstance().getUser().getUid(), order.getUid());
        assertTrue(order.getGamesign(), order.getGamesign().matches("[0-9a-f]{32}"));
        // COMPLETE_ORDER is logged when the order is placed, before any payment result.
        assertTrue(BaiduAction.calls.toString(), BaiduAction.calls.contains("logAction(COMPLETE_ORDER)"));

        ActivityController<Activity> controller = GameRun.start(cashier);
        Activity page = controller.get();
        ProgressWebView web = GameRun.web(page.getWindow());
        // The page loads the URL carried in the url_web_pay extra.
        assertEquals(cashier(order), shadowOf(web).getLastLoadedUrl());
        ProgressWebView.JsBridge sdkWeb = sdkWeb(page);
        // Code 0 is the only path, among those shown, that logs PURCHASE. The message is passed
        // through unchanged as the ext of paySuccess.
        GameRun.fromPage(() -> sdkWeb.paycallback("{\"code\":0,\"msg\":\"支付成功\"}"));

        assertEquals("[paySuccess 0 支付成功]", calls.toString());
        assertTrue(BaiduAction.calls.toString(), BaiduAction.calls.contains("logAction(PURCHASE, {\"purchase_money\":3000})"));
        assertTrue(page.isFinishing());
        // Destroying the page also destroys its web view.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void cashierExitsReportCancelUnknownFailureAndTheirCodes() throws Exception {
        payer();
        BaiduActionManager.getInstance().actionEnabled = true;
        LSCore.getInstance().pay(main, order());
        Intent cashier = GameRun.nextStarted();

        // the page's return-to-game button, shown by the page, leaves with an unknown result
        Activity page = GameRun.start(cashier).get();
        // The page also registers an interface under "mengyou". fhyxan is looked up and called by
        // reflection with 1, which makes the page show its 返回 button.
        Object mengyou = shadowOf(GameRun.web(page.getWindow())).getJavascriptInterface("mengyou");
        Method fhyxan = mengyou.getClass().getMethod("fhyxan", int.class);
        fhyxan.setAccessible(true);
        GameRun.fromPage(() -> fhyxan.invoke(mengyou, 1));
        GameRun.click(page.getWindow().getDecorView(), "返回");
        // Leaving through that button does not report a cancel. It reports paySuccess with -2 and
        // "Unknown pay status".
        assertEquals("[paySuccess -2 Unknown pay status]", calls.toString());
        assertTrue(page.isFinishing());

        // back on the cashier page itself leaves with an unknown result too
        calls.clear();
        page = GameRun.start(cashier).get();
        page.onBackPressed();
        // Back on a cashier page that loaded normally gives the same -2 result.
        assertEquals("[paySuccess -2 Unknown pay status]", calls.toString());

        // a failed payment passes its code on and logs no purchase
        calls.clear();
        BaiduAction.calls.clear();
        page = GameRun.start(cashier).get();
        ProgressWebView.JsBridge failed = sdkWeb(page);
        // paySuccess carries every result code, not just 0: code 3 and its message arrive
        // unchanged, and no PURCHASE is logged.
        GameRun.fromPage(() -> failed.paycallback("{\"code\":3,\"msg\":\"余额不足\"}"));
        assertEquals("[paySuccess 3 余额不足]", calls.toString());
        assertFalse(BaiduAction.calls.toString(), BaiduAction.calls.toString().contains("PURCHASE"));
        assertTrue(page.isFinishing());

        // no network: the page shows about:blank, where back is a cancel
        calls.clear();
        // With no active network the page loads about:blank instead of the cashier, and back from
        // there reports payCancel rather than -2. The network stays off for the rest of this test.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page = GameRun.start(cashier).get();
        assertEquals("about:blank", shadowOf(GameRun.web(page.getWindow())).getLastLoadedUrl());
        page.onBackPressed();
        assertEquals("[payCancel]", calls.toString());

        // an empty url reports -1 and closes
        calls.clear();
        // An intent without url_web_pay makes the page report -1 as soon as setup runs and then
        // finish itself.
        page = Robolectric.buildActivity(NoticeActivity.class, new Intent(main, NoticeActivity.class)).setup().get();
        assertEquals("[paySuccess -1 Payment information is empty]", calls.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void tradeUrlOpensItsNoticePageInsteadOfTheCashierUntilAnEmptyOneClearsIt() throws Exception {
        payer();
        String trade = AppConfig.rootUrl + "/notice/trade";
        // With trade_url in the order answer, pay opens that URL in place of the cashier and
        // starts nothing else.
        GameRun.server().setOrderExtra(new JSONObject().put("trade_url", trade));
        LSCore.getInstance().pay(main, order());
        assertEquals(trade, GameRun.nextStarted().getStringExtra("url_web_pay"));
        assertNull(noMoreStarted());

        // while the notice counts as shown, an answer without trade_url opens no cashier
        GameRun.server().setOrderExtra(null);
        LSOrder order = order();
        LSCore.getInstance().pay(main, order);
        // The order request is asynchronous, so the test waits until pay has filled the order
        // number. It then confirms that no cashier followed, because the notice still counts as
        // shown.
        assertTrue(GameRun.until(() -> order.getDosn() != null));
        assertNull(noMoreStarted());

        // An empty trade_url clears that state, and the cashier opens again for the new order.
        GameRun.server().setOrderExtra(new JSONObject().put("trade_url", ""));
        LSOrder next = order();
        LSCore.getInstance().pay(main, next);
        Intent cashier = GameRun.nextStarted();
        assertEquals(cashier(next), cashier.getStringExtra("url_web_pay"));
    }

    @Test
    public void windowListOpensOneOrderDialogEachThatOpensTheTradePageWhenThePageHidesIt() throws Exception {
        payer();
        String trade = AppConfig.rootUrl + "/notice/trade";
        String[] windows = {AppConfig.rootUrl + "/notice/w1", AppConfig.rootUrl + "/notice/w2"};
        // With both trade_url and a window list, the cashier still opens. One ORDER dialog is
        // created per window URL, in list order.
        GameRun.server().setOrderExtra(new JSONObject().put("trade_url", trade).put("window", new JSONArray(windows)));
        LSOrder order = order();
        LSCore.getInstance().pay(main, order);
        Intent cashier = GameRun.nextStarted();
        assertEquals(cashier(order), cashier.getStringExtra("url_web_pay"));

        for (int i = 0; i < windows.length; i++) {
            NoticeDialog dialog = DialogManager.getInstance().dialogs.get(DialogManager.DialogType.ORDER).get(i);
            // The dialog's web view is found by its resource name through ResourceUtil.
            ShadowWebView web = shadowOf((ProgressWebView) dialog.rootView.findViewById(ResourceUtil.getResId(main, "id", "ls_notice_webview")));
            assertEquals(windows[i], web.getLastLoadedUrl());
            WebJsBridge mengyou = (WebJsBridge) web.getJavascriptInterface("mengyou");
            GameRun.fromPage(mengyou::show);
            assertTrue(dialog.isShowing());
            // Back does not close an order window. Only the page's hide call does, and that hide
            // starts the trade page.
            dialog.onBackPressed();
            assertTrue("an order window stays until the page hides it", dialog.isShowing());
            GameRun.fromPage(mengyou::hide);
            assertFalse(dialog.isShowing());
            assertEquals(trade, GameRun.nextStarted().getStringExtra("url_web_pay"));
            // A second hide starts nothing, so the trade page opens once per window.
            GameRun.fromPage(mengyou::hide);
            assertNull("the trade page opens once per window", noMoreStarted());
        }
    }

    @Test
    public void idCardOpensTheRealNamePageAndAnErrorCodeReportsFailure() throws Exception {
        payer();
        // With id_card "1", pay opens the cashier first and then the real-name WebViewActivity at
        // buildIdCardUrl("1"), passed as key_url.
        GameRun.server().setOrderExtra(new JSONObject().put("id_card", "1"));
        LSOrder order = order();
        LSCore.getInstance().pay(main, order);
        Intent cashier = GameRun.nextStarted();
        assertEquals(cashier(order), cashier.getStringExtra("url_web_pay"));
        Intent realName = GameRun.nextStarted();
        assertEquals(WebViewActivity.class.getName(), realName.getComponent().getClassName());
        assertEquals(AppConfig.buildIdCardUrl("1"), realName.getStringExtra("key_url"));

        // An invalid token makes the order request fail. The server's message is reported with -1
        // and no page opens. The wait is needed because the answer arrives asynchronously.
        CoreData.getInstance().getUser().setToken("expired");
        LSCore.getInstance().pay(main, order());
        assertTrue(GameRun.until(() -> !calls.isEmpty()));
        assertEquals("[paySuccess -1 登录已失效,请重新登录]", calls.toString());
        assertNull(noMoreStarted());
    }
}
