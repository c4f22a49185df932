/*
 * Opens the SDK's web pages under Robolectric: WebViewActivity through ActivityLauncher, and the
 * init windows, notice, login page and popup dialogs. The tests then drive them through the
 * JavaScript interfaces the pages get, "mengyou" and "SdkWeb", read back from the shadow WebView.
 * Loads are checked through the shadow's last loaded URL, and bridge calls run inside
 * GameRun.fromPage. Values the bridge hands to a page are compared with the form fields the SDK
 * last sent, found by sent().
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.views.weidgets.ProgressWebView;
import com.welrebex.dtwz.GameRun;
import com.welrebex.dtwz.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.List;

/** The SDK's web pages (WebViewActivity, the notice and page dialogs) and the bridges their pages call. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String PAGE = AppConfig.rootUrl + "/h5/";
    /**
     * Shared across tests so that sign-in names built with it stay distinct within one run.
     */
    private static int accounts;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        GameRun.server().setInitExtra(null);
        AppConfig.popupUrl = null;
        // DialogManager keeps its dialogs after a test ends, so the list is emptied; otherwise a
        // later initSdk would find windows left from here.
        DialogManager.getInstance().dialogs.clear();
    }

    private static WebJsBridge mengyou(ProgressWebView web) {
        // The bridge object the page reaches under the name "mengyou", cast to the SDK's class.
        return (WebJsBridge) shadowOf(web).getJavascriptInterface("mengyou");
    }

    /** WebViewActivity as OrderResultCallback opens it for the real-name page. */
    private Activity realNamePage() throws Exception {
        ActivityLauncher.startWebViewActivity(main, "实名制认证", PAGE + "idcard");
        // Launches the intent the call queued and returns the created activity; 200 ms of idle
        // lets the load begin.
        Activity page = GameRun.start(GameRun.nextStarted()).get();
        GameRun.idleFor(200);
        return page;
    }

    @Test
    public void webViewActivityShowsItsUrlWalksBackThroughHistoryRetriesAndClosesWhenThePageHidesIt() throws Exception {
        main = GameRun.initSdk();
        Activity page = realNamePage();
        ProgressWebView web = GameRun.web(page.getWindow());
        assertEquals(PAGE + "idcard", shadowOf(web).getLastLoadedUrl());

        // the engine's history: the page, then a link on it
        shadowOf(web).pushEntryToHistory(PAGE + "idcard");
        web.loadUrl(PAGE + "next");
        shadowOf(web).pushEntryToHistory(PAGE + "next");
        GameRun.click(page.getWindow().getDecorView(), "刷新");
        GameRun.idleFor(200);
        // After 刷新 the last load is the activity's own address again, not the page it navigated
        // to.
        assertEquals(PAGE + "idcard", shadowOf(web).getLastLoadedUrl());
        page.onBackPressed();
        // The first back steps to the earlier history entry and keeps the activity open.
        assertEquals(PAGE + "idcard", web.getUrl());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue("back with no history closes", page.isFinishing());

        page = realNamePage();
        // A hide call from a new page finishes that activity as well.
        GameRun.fromPage(mengyou(GameRun.web(page.getWindow()))::hide);
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutNetworkTheErrorBoxShowsAndItsClickRetries() throws Exception {
        main = GameRun.initSdk();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored for the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity page = realNamePage();
        View root = page.getWindow().getDecorView();
        // With no network the WebView is sent to about:blank instead of the page, and the error
        // box shows code -6.
        assertEquals("about:blank", shadowOf(GameRun.web(page.getWindow())).getLastLoadedUrl());
        assertNotNull(GameRun.find(root, "页面加载失败[-6]"));

        shadowOf(cm).setActiveNetworkInfo(network);
        ((View) GameRun.find(root, "点击重试").getParent()).performClick();
        GameRun.idle();
        assertEquals(PAGE + "idcard", shadowOf(GameRun.web(page.getWindow())).getLastLoadedUrl());
        // A successful retry removes the error box.
        assertNull(GameRun.find(root, "点击重试"));
    }

    @Test
    public void initWindowsAndNoticesLoadTheirPagesWhichShowHideAndHoldThem() throws Exception {
        GameRun.server().setInitExtra(new JSONObject()
                .put("window", new JSONArray().put(PAGE + "w1").put(PAGE + "w2"))
                .put("notice", new JSONArray().put(PAGE + "n1")));
        // Emptied before init so that the two windows from this answer are entries 0 and 1 of the
        // INIT list.
        DialogManager.getInstance().dialogs.clear();
        // Counted before init so that the notice's redraw thread can be told apart from any thread
        // already running.
        int redrawing = redrawThreads();
        GameRun.initSdk();

        for (int i = 0; i < 2; i++) {
            NoticeDialog window = DialogManager.getInstance().dialogs.get(DialogManager.DialogType.INIT).get(i);
            assertEquals(PAGE + "w" + (i + 1), shadowOf(GameRun.web(window.getWindow())).getLastLoadedUrl());
            WebJsBridge mengyou = mengyou(GameRun.web(window.getWindow()));
            GameRun.fromPage(mengyou::show);
            assertTrue(window.isShowing());
            // While the page has set cancelable to 1, back is ignored; setting it to 0 lets back
            // close the window.
            GameRun.fromPage(() -> mengyou.updateCancelable(1));
            window.onBackPressed();
            assertTrue("the page made it stay", window.isShowing());
            GameRun.fromPage(() -> mengyou.updateCancelable(0));
            window.onBackPressed();
            assertFalse(window.isShowing());
            GameRun.fromPage(mengyou::show);
            // hide after show closes the window again.
            GameRun.fromPage(mengyou::hide);
            assertFalse(window.isShowing());
        }

        FullScreenNoticeDialog notice = GameRun.shown(FullScreenNoticeDialog.class);
        GameRun.idleFor(200);
        assertEquals(PAGE + "n1", shadowOf(GameRun.web(notice.getWindow())).getLastLoadedUrl());
        // the window gains focus twice, as the system would tell it
        for (boolean focus : new boolean[]{true, false, true}) {
            notice.getWindow().getDecorView().dispatchWindowFocusChanged(focus);
        }
        GameRun.fromPage(mengyou(GameRun.web(notice.getWindow()))::hide);
        assertFalse(notice.isShowing());
        assertFalse(LoginState.noticeShowing);
        // The count returns to the baseline only once no thread is running RedrawTask code beyond
        // those already counted.
        assertTrue("the notice's redraw thread ends", GameRun.until(() -> redrawThreads() == redrawing));

        // the game started again: its windows belong to the new activity
        MainActivity again = GameRun.initSdk();
        NoticeDialog window = DialogManager.getInstance().dialogs.get(DialogManager.DialogType.INIT).get(0);
        // After a second initSdk, the INIT window's base context is the new MainActivity, not the
        // one from the first start.
        assertSame(again, ((ContextWrapper) window.getContext()).getBaseContext());
    }

    /**
     * Counts stack frames whose class is RedrawTask, across all live threads. Only the change from
     * a baseline is used, so a count of frames rather than threads still settles once the task
     * ends.
     */
    private static int redrawThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(FullScreenNoticeDialog.RedrawTask.class.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void loginPageDialogAndPopupLoadTheirPageAndCloseWhenThePageHidesThem() throws Exception {
        main = GameRun.initSdk();
        LSCore.getInstance().login(main);
        Activity login = GameRun.start(GameRun.nextStarted()).get();
        TextView tips = (TextView) GameRun.find(login.getWindow().getDecorView(), "我已阅读并同意");
        ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class)[0].onClick(tips);
        GameRun.idle();
        LoginPageDialog pageDialog = GameRun.shown(LoginPageDialog.class);
        assertEquals(AppConfig.loginUrl, shadowOf(pageDialog.webView).getLastLoadedUrl());
        GameRun.fromPage(mengyou(pageDialog.webView)::hide);
        assertFalse(pageDialog.isShowing());

        // no code of the app opens WebPopupDialog; built here as its fields imply
        AppConfig.popupUrl = PAGE + "popup";
        // The popup loads AppConfig.popupUrl, set just above; tearDown clears it again.
        WebPopupDialog popup = new WebPopupDialog(main);
        popup.show();
        GameRun.idle();
        assertEquals(PAGE + "popup", shadowOf(GameRun.web(popup.getWindow())).getLastLoadedUrl());
        GameRun.fromPage(mengyou(GameRun.web(popup.getWindow()))::hide);
        assertFalse(popup.isShowing());
    }

    /** A form value of the SDK's last request that carried it. */
    private static String sent(String key) throws Exception {
        // Newest request first, so the value found is the one sent most recently.
        List<String> requests = GameRun.server().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            // Everything up to the first '|' is skipped and the rest is split on '&'; with no '|',
            // indexOf gives -1 and the whole string is scanned. For a request ending
            // "|dev=a%2Bb&refer=r", sent("dev") returns "a+b".
            for (String pair : requests.get(i).substring(requests.get(i).indexOf('|') + 1).split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        // null when no request carried the key.
        return null;
    }

    @Test
    public void sdkWebAnswersWhatTheSdkTellsTheServerSavesUpdatedLoginsAndOpensAndClosesPages() throws Exception {
        main = GameRun.initSdk();
        // nanoTime modulo 10^8 plus the counter makes the account name new on each run and on each
        // call.
        String login = GameRun.signIn("web" + System.nanoTime() % 100000000 + accounts++, "secret1");
        Activity page = realNamePage();
        ProgressWebView web = GameRun.web(page.getWindow());
        ProgressWebView.JsBridge sdkWeb = (ProgressWebView.JsBridge) shadowOf(web).getJavascriptInterface("SdkWeb");
        // Tells the client that the SDK's own page started; the bridge's answers below depend on
        // which page is current.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE + "idcard", null);
        String[] answers = new String[5];
        // The answers are read inside fromPage and copied out through the array.
        GameRun.fromPage(() -> {
            answers[0] = sdkWeb.gettoken();
            answers[1] = sdkWeb.getdev();
            answers[2] = sdkWeb.getrefer();
            answers[3] = sdkWeb.getversion();
            answers[4] = sdkWeb.getgamename();
        });
        // The token matches the one in the data object of the sign-in answer.
        assertEquals(new JSONObject(login).getJSONObject("data").getString("token"), answers[0]);
        assertEquals(sent("dev"), answers[1]);
        assertEquals(sent("refer"), answers[2]);
        assertEquals("1.0", answers[3]);
        assertEquals("Security", answers[4]);

        // A forgetpwd update saves the phone as the last account with the new password, and
        // appends it to the stored accounts.
        GameRun.fromPage(() -> sdkWeb.updateInfo("{\"type\":\"forgetpwd\",\"phone\":\"13912345678\",\"pwd\":\"newpass1\"}"));
        assertEquals("13912345678", LoginPrefs.getLastAccount(main));
        assertEquals("newpass1", LoginPrefs.getUnzippedPassword(main));
        List<AccountInfo> saved = AccountStore.getAccounts();
        AccountInfo last = saved.get(saved.size() - 1);
        assertEquals("13912345678 newpass1", last.getAccount() + " " + last.getPassword());

        // a link on the page leads to another site: it gets no login and saves nothing
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.example.com/?back=" + PAGE, null);
        GameRun.fromPage(() -> {
            answers[0] = sdkWeb.gettoken();
            answers[1] = sdkWeb.getdev();
            sdkWeb.updateInfo("{\"type\":\"forgetpwd\",\"phone\":\"13900000000\",\"pwd\":\"other1\"}");
        });
        // Joining the two answers gives "" only when both are empty strings; a null would read
        // "null".
        assertEquals("", answers[0] + answers[1]);
        // The last account and password are still those saved from the SDK's own page.
        assertEquals("13912345678 newpass1", LoginPrefs.getLastAccount(main) + " " + LoginPrefs.getUnzippedPassword(main));

        // showWebDialog opens the given url in a FullScreenNoticeDialog.
        GameRun.fromPage(() -> sdkWeb.showWebDialog(new JSONObject().put("url", PAGE + "gift").toString()));
        FullScreenNoticeDialog dialog = GameRun.shown(FullScreenNoticeDialog.class);
        GameRun.idleFor(200);
        assertEquals(PAGE + "gift", shadowOf(GameRun.web(dialog.getWindow())).getLastLoadedUrl());

        // closecurrnetwindow with type "1" finishes the page's activity.
        GameRun.fromPage(() -> sdkWeb.closecurrnetwindow("{\"type\":\"1\"}"));
        assertTrue(page.isFinishing());
    }
}
