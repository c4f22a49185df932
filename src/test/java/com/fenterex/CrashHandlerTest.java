/*
 * Checks the crash handler that core init installs. An uncaught exception is reported to the crash
 * endpoint and handed on to the handler that was set before. A report whose upload is refused
 * stays in the files dir until the next init sends and deletes it. Tests use GameRun's local
 * server, read its logged requests and look for ".ls.crash.properties" files. restore() clears the
 * default handler and root URL after each test.
 */
package com.fenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenterex.lib.core.LSCore;
import com.welrebex.dtwz.GameRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private static final String ROOT = "http://sdk.platform.example";

    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        AppConfig.rootUrl = ROOT;
    }

    @Test
    public void crashIsReportedAndHandedToThePreviousHandler() throws Exception {
        installByInit();
        // The nanoTime suffix makes the message unique, so logged uploads of other tests' crashes
        // do not match it.
        RuntimeException crash = new RuntimeException("boom" + System.nanoTime());

        crashInThread(crash);

        assertEquals(List.of(crash), handedOn);
        // until polls: it holds once exactly one upload carries the message and no report file is
        // left.
        assertTrue(GameRun.until(() -> uploads(crash.getMessage()) == 1 && reports().length == 0));
    }

    @Test
    public void reportKeptWhileRefusedAndSentAndDeletedAtTheNextInit() throws Exception {
        installByInit();
        // Changing the root path sends the upload to a path the server refuses.
        AppConfig.rootUrl = ROOT + "/none";
        RuntimeException crash = new RuntimeException("kept" + System.nanoTime());

        crashInThread(crash);
        // Waits for the attempted upload before checking that the report file is kept.
        assertTrue(GameRun.until(() -> GameRun.requests("sdk.platform.example /none/crash").stream()
                .anyMatch(r -> r.getOrDefault("data", "").contains(crash.getMessage()))));
        assertEquals(List.of(crash), handedOn);
        assertEquals(1, reports().length);

        AppConfig.rootUrl = ROOT;
        // A new init with the working root sends the kept report and then deletes its file.
        GameRun.coreInit();
        assertTrue(GameRun.until(() -> uploads(crash.getMessage()) == 1 && reports().length == 0));
    }

    @Test
    public void reportWithAnEmptyErrorIsDeletedUnsent() throws Exception {
        GameRun.server();
        Properties report = new Properties();
        report.setProperty("error", "");
        report.setProperty("type", "2");
        // Written as a stored report, but with an empty error.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.ls.crash.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            report.store(out, null);
        }
        // The request log may already hold crash uploads, so the count before init is the
        // baseline.
        int before = GameRun.requests("sdk.platform.example /crash").size();

        GameRun.coreInit();

        assertEquals(0, reports().length);
        assertEquals(before, GameRun.requests("sdk.platform.example /crash").size());
    }

    /** LSCore keeps its CrashHandler for the process: it is dropped so that this init installs it over our handler. */
    private void installByInit() throws Exception {
        GameRun.server();
        Field field = LSCore.class.getDeclaredField("crashHandler");
        field.setAccessible(true);
        field.set(LSCore.getInstance(), null);
        // Set before init, this handler becomes the previous one that CrashHandler hands each
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        GameRun.coreInit();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    private static void crashInThread(RuntimeException crash) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join waits at most 10 seconds; by then the uncaught exception has gone through the
        // handlers on that thread.
        thread.join(10000);
    }

    private static long uploads(String text) {
        return GameRun.requests("sdk.platform.example /crash").stream().filter(r -> r.getOrDefault("data", "").contains(text)).count();
    }

    private static File[] reports() {
        return RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.endsWith(".ls.crash.properties"));
    }
}
