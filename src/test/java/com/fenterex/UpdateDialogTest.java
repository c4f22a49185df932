/*
 * Drives the update flow end to end under Robolectric. An update JSON, taken from the init answer
 * or passed to UpdateChecker.check, opens UpdateDialog. Clicks on its updateButton then move it
 * through labelled states, and the tests check the download, the file on disk, the notification
 * and the install intent. The network type comes from wifi() or from the shadow's default. Holding
 * the server object's monitor freezes its replies, so clicks can land while a request is pending.
 * reset() clears static state before and after every test.
 */
package com.fenterex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.welrebex.dtwz.GameRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    private static final String APK_URL = "http://sdk.platform.example/apk/latest.apk";

    /**
     * Runs both before and after each test, so state left by a failing test, or by another test
     * class, cannot reach the next test.
     */
    @Before
    @After
    public void reset() throws Exception {
        GameRun.server().setInitExtra(null);
        UpdateChecker.dialogShowing = false;
        // FileProvider keeps the roots it resolved in a static map; each test has other directories
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The init answer offers a newer version: download with progress and notification, verified, install intent. */
    @Test
    public void offeredUpdateDownloadsVerifiesAndInstalls() throws Exception {
        // Here the update rides in the init answer, so initSdk opens the dialog itself instead of
        // a direct UpdateChecker.check as in check().
        GameRun.server().setInitExtra(new JSONObject().put("update", update(0, APK_URL)));
        GameRun.initSdk();
        UpdateDialog dialog = GameRun.shown(UpdateDialog.class);
        assertNotNull("no update dialog", dialog);
        // desc is "<b>新版本</b>修复问题"; finding the joined text without tags shows that the
        // description is rendered as markup, not shown raw.
        assertNotNull(GameRun.find(dialog.getWindow().getDecorView(), "新版本修复问题"));
        // Without Wi-Fi the click would stop at WifiConfirmDialog, as
        // mobileNetworkAsksBeforeDownloading shows.
        wifi();

        dialog.updateButton.performClick();
        awaitState(dialog, 4, "立即安装");
        // A zero delta demands exactly 100, not merely a value close to it.
        assertEquals(100f, dialog.updateButton.progressButton.progress, 0f);
        assertArrayEquals(served(), Files.readAllBytes(dialog.apkFile.toPath()));
        assertInstallIntent(dialog);
        // The title carries version_name "2.0" from update().
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("正在下载新版本2.0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("下载完成，请点击安装", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.contentIntent);

        // A click on the finished state does not download again. It stays at state 4 and starts an
        // install intent; installIntent() drained the first one, so this assert passes only on a
        // new start.
        dialog.updateButton.performClick();
        awaitState(dialog, 4, "立即安装");
        assertInstallIntent(dialog);
    }

    /** On a mobile network the download waits for 继续下载 in WifiConfirmDialog; 取消 leaves the start button, which asks again. */
    @Test
    public void mobileNetworkAsksBeforeDownloading() throws Exception {
        UpdateDialog dialog = check(update(0, APK_URL));
        dialog.updateButton.performClick();
        // Idle so that the prompt is posted and shown before it is looked up.
        GameRun.idle();
        GameRun.click(GameRun.shown(WifiConfirmDialog.class).getWindow().getDecorView(), "取消");
        // 取消 returns the button to state 0, and the next click must prompt again from there.
        assertEquals(0, dialog.updateButton.getState());
        dialog.updateButton.performClick();
        GameRun.idle();
        WifiConfirmDialog confirm = GameRun.shown(WifiConfirmDialog.class);
        assertNotNull("no mobile-data prompt", confirm);
        // A null future shows that nothing was fetched while the prompt waits.
        assertNull(dialog.downloader.downloadFuture);
        GameRun.click(confirm.getWindow().getDecorView(), "继续下载");
        awaitState(dialog, 4, "立即安装");
        assertArrayEquals(served(), Files.readAllBytes(dialog.apkFile.toPath()));
    }

    /** Pause keeps the bytes on disk; continue asks only for the rest (Range) and the joined file verifies. */
    @Test
    public void pauseAndContinueResumeFromTheBytesOnDisk() throws Exception {
        UpdateDialog dialog = check(update(0, APK_URL));
        wifi();
        byte[] apk = served();
        // The first 100 bytes of the served file lie on disk as a partial download.
        dialog.apkFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dialog.apkFile)) {
            out.write(apk, 0, 100);
        }
        // the stand-in answers no request while its monitor is held, so the pause lands before any byte
        synchronized (GameRun.server()) {
            // The first click starts the download and the second pauses it; both run before the
            // server may answer.
            dialog.updateButton.performClick();
            dialog.updateButton.performClick();
        }
        awaitState(dialog, 3, "继续下载");
        // Waits for the download task to end, so the length checked below cannot still grow.
        assertTrue(GameRun.until(() -> dialog.downloader.downloadFuture.isDone()));
        // Pausing kept all 100 bytes: nothing was truncated and nothing was added.
        assertEquals(100, dialog.apkFile.length());

        dialog.updateButton.performClick();
        awaitState(dialog, 4, "立即安装");
        // Appending the whole file after the 100 bytes, instead of only the rest, would leave it
        // 100 bytes too long and fail this comparison.
        assertArrayEquals(apk, Files.readAllBytes(dialog.apkFile.toPath()));
        assertInstallIntent(dialog);
    }

    /** A server that ignores Range and sends no length: its whole file replaces the bytes on disk. */
    @Test
    public void continueFromAServerThatSendsTheWholeFileWithoutLength() throws Exception {
        // whole.apk must serve the same bytes as APK_URL, because the result is compared with
        // served().
        UpdateDialog dialog = check(update(0, "http://sdk.platform.example/apk/whole.apk"));
        wifi();
        byte[] apk = served();
        dialog.apkFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dialog.apkFile)) {
            out.write(apk, 0, 100);
        }
        dialog.updateButton.performClick();
        awaitState(dialog, 4, "立即安装");
        // Had the body been appended after the 100 bytes on disk, the file would be 100 bytes too
        // long; equality shows it replaced them.
        assertArrayEquals(apk, Files.readAllBytes(dialog.apkFile.toPath()));
    }

    /** A finished file that does not verify offers 重新下载, which downloads it anew from byte 0. */
    @Test
    public void fileThatFailsVerificationIsDownloadedAgain() throws Exception {
        Activity main = GameRun.initSdk();
        byte[] stale = new byte[8000];
        // 8000 bytes all set to 7 cannot match the served file, so the check on install fails.
        Arrays.fill(stale, (byte) 7);
        // The path the dialog uses for version_code 2: the external files dir, then update/, the
        // package name and "_2.apk".
        File file = new File(main.getExternalFilesDir(null), "update/" + main.getPackageName() + "_2.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), stale);
        // Records the file name in update_pref with its length, 8000; the dialog then opens at
        // state 4, as for a finished download.
        main.getSharedPreferences("update_pref", Context.MODE_PRIVATE).edit().putLong(file.getName(), stale.length).commit();
        UpdateChecker.check(main, update(0, APK_URL));
        UpdateDialog dialog = GameRun.shown(UpdateDialog.class);
        assertEquals(4, dialog.updateButton.getState());
        wifi();

        dialog.updateButton.performClick();
        // The install click checks the file first and offers 重新下载 instead of starting an install
        // intent.
        awaitState(dialog, 5, "重新下载");
        assertNull(installIntent());
        dialog.updateButton.performClick();
        awaitState(dialog, 4, "立即安装");
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
        assertInstallIntent(dialog);
    }

    /** A refused download offers 重新下载; the size of 立即下载, fetched meanwhile, does not cover a later label. */
    @Test
    public void failedDownloadOffersRestart() throws Exception {
        UpdateDialog dialog = check(update(0, "http://sdk.platform.example/apk/missing.apk"));
        wifi();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the size to arrive, then 200 ms more for its label update to land.
        // A late size label would then show up in the checks below.
        while (dialog.sizeText == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        synchronized (GameRun.server()) {
            // While the server's monitor is held the request cannot be answered, so the label must
            // still read "connecting".
            dialog.updateButton.performClick();
            GameRun.idle();
            assertEquals("connecting", dialog.updateButton.progressButton.currentText);
        }
        awaitState(dialog, 5, "重新下载");
        // missing.apk is refused with status 404, and the toast reports that status.
        assertEquals("下载失败：404", ShadowToast.getTextOfLatestToast());
        assertNull(installIntent());
    }

    /** Only a newer version is offered; a forced update has no close button and stays on Back; else close closes. */
    @Test
    public void forcedUpdateCannotBeClosed() throws Exception {
        Activity main = GameRun.initSdk();
        // put replaces version_code 2 with 1, and an offer of version 1 opens no dialog.
        UpdateChecker.check(main, update(0, APK_URL).put("version_code", 1));
        assertNull(GameRun.shown(UpdateDialog.class));

        UpdateChecker.check(main, update(1, APK_URL));
        GameRun.idle();
        UpdateDialog forced = GameRun.shown(UpdateDialog.class);
        // A forced dialog has no ImageView, so closeButton returns null.
        assertNull(closeButton(forced));
        forced.onBackPressed();
        GameRun.idle();
        assertTrue(forced.isShowing());
        // Dismissing the dialog directly leaves UpdateChecker.dialogShowing set, unlike the close
        // button below.
        forced.dismiss();
        GameRun.idle();
        assertTrue(UpdateChecker.dialogShowing);

        // Cleared by hand so that the next check does not meet the flag left by the forced dialog.
        UpdateChecker.dialogShowing = false;
        UpdateChecker.check(main, update(0, APK_URL));
        GameRun.idle();
        UpdateDialog optional = GameRun.shown(UpdateDialog.class);
        closeButton(optional).performClick();
        GameRun.idle();
        assertFalse(optional.isShowing());
        assertFalse(UpdateChecker.dialogShowing);
        // No download was started in this test, so no notification was posted.
        assertTrue("nothing was downloaded", notifications().getAllNotifications().isEmpty());
    }

    /**
     * Builds the offer: version_code 2, version_name "2.0", the given url, the force flag (1
     * forced, 0 optional) and an HTML description.
     */
    private static JSONObject update(int force, String url) throws Exception {
        return new JSONObject().put("version_code", 2).put("version_name", "2.0").put("url", url)
                .put("force", force).put("desc", "<b>新版本</b>修复问题");
    }

    /**
     * Starts the SDK, offers the update directly and returns the dialog it opened; fails the test
     * if none appeared.
     */
    private static UpdateDialog check(JSONObject update) throws Exception {
        UpdateChecker.check(GameRun.initSdk(), update);
        UpdateDialog dialog = GameRun.shown(UpdateDialog.class);
        assertNotNull("no update dialog", dialog);
        return dialog;
    }

    private static void wifi() {
        // Puts a connected Wi-Fi network into the shadow ConnectivityManager. Tests that skip this
        // keep the default network, which brings up the mobile-data prompt.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static byte[] served() throws Exception {
        // Reads APK_URL in full, giving the bytes a finished download must hold.
        return new URL(APK_URL).openStream().readAllBytes();
    }

    private static void awaitState(UpdateDialog dialog, int state, String text) throws InterruptedException {
        // State, enabled flag and label must all hold at the same moment. A button that has
        // reached the state but is still disabled, or not yet relabelled, does not count.
        boolean reached = GameRun.until(() -> dialog.updateButton.getState() == state && dialog.updateButton.isEnabled()
                && text.equals(dialog.updateButton.progressButton.currentText));
        // On timeout the message shows the last state and label seen.
        assertTrue("state " + dialog.updateButton.getState() + " " + dialog.updateButton.progressButton.currentText, reached);
    }

    /** The dialog's close button, its only picture. */
    private static ImageView closeButton(UpdateDialog dialog) {
        // The always-true predicate takes the first ImageView, or gives null when the dialog has
        // none.
        return GameRun.first(dialog.getWindow().getDecorView(), ImageView.class, image -> true);
    }

    private static Intent installIntent() {
        Intent intent;
        // Each call consumes the queue of started activities and drops intents other than
        // ACTION_VIEW. A later call therefore sees only activities started after this one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static void assertInstallIntent(UpdateDialog dialog) {
        Intent intent = installIntent();
        assertNotNull("no install intent", intent);
        // The APK is offered through the FileProvider authority with the package-archive MIME
        // type, and its path ends with the downloaded file's name.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.welrebex.dtwz.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith(dialog.apkFile.getName()));
    }
}
