package com.welrebex.dtwz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Starts the app as a launcher would: MActivity, then each activity it starts, with the server stand-in. */
public final class GameRun {
    private static StandInServer server;

    private GameRun() {
    }

    /** The stand-in on the port of the proxy setting (-Dhttp.proxyPort), started once per JVM. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(Integer.getInteger("http.proxyPort", 0));
            if (System.getProperty("http.proxyPort") == null) {
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(server.port()));
            }
        }
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper until the condition holds; false after 20 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity of the app that has been started (system screens such as permission requests passed over), or null within 20 s. */
    public static Intent nextStarted() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** MActivity through LaunchActivity; returns LaunchActivity once it has started its next activity or shown a dialog. */
    public static ActivityController<LaunchActivity> launch() throws Exception {
        server();
        Field exit = LaunchActivity.class.getDeclaredField("IsExit");
        exit.setAccessible(true);
        exit.setBoolean(null, false);
        Robolectric.buildActivity(MActivity.class).setup();
        return start(nextStarted());
    }

    /** The whole start: MActivity, LaunchActivity, then MainActivity with the game started. */
    public static ActivityController<MainActivity> startGame() throws Exception {
        launch();
        Intent main = nextStarted();
        return start(main);
    }

    public static EgretNativeAndroid game() {
        return EgretNativeAndroid.current;
    }
}
