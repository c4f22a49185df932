package com.welrebex.dtwz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fenterex.FastLoginDialog;
import com.fenterex.LoginApi;
import com.fenterex.LoginUtil;
import com.fenterex.PrivacyPolicyDialog;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.model.init.GameData;
import com.fenterex.lib.moudle.login.view.LoginRegisterActivity;
import com.fenterex.lib.views.weidgets.ProgressWebView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import server.StandInServer;

/** Starts the app as a launcher would: MActivity, then each activity it starts, with the server stand-in. */
public final class GameRun {
    private static StandInServer server;

    private GameRun() {
    }

    /** The stand-in on the port of the proxy setting (-Dhttp.proxyPort), started once per JVM. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(Integer.getInteger("http.proxyPort", 0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (System.getProperty("http.proxyPort") == null) {
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(server.port()));
            }
        }
        return server;
    }

    /** The requests the stand-in has had for that host and path ("sdk.platform.example /event"), each as its form values (query and body). */
    public static List<Map<String, String>> requests(String hostPath) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String request : server().requests()) {
            if (request.startsWith(hostPath + "?") || request.startsWith(hostPath + "|")) {
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : request.substring(hostPath.length() + 1).split("[?&|]")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                found.add(form);
            }
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock by that many milliseconds, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

    /** The messages of the game's received calls of that name, in order. */
    public static List<String> calls(String name) {
        List<String> messages = new ArrayList<>();
        for (String[] call : game().externalCalls) {
            if (call[0].equals(name)) {
                messages.add(call[1]);
            }
        }
        return messages;
    }

    /** Whether the game has received a call of that name. */
    public static boolean received(String name) {
        return !calls(name).isEmpty();
    }

    /** The game started, then SDK_INIT as the game's script calls it: privacy agreed, splash passed, init answered. */
    public static MainActivity initSdk() throws Exception {
        MainActivity main = startGame().get();
        game().callNative("SDK_INIT", "");
        idle();
        Dialog privacy = shown(PrivacyPolicyDialog.class);
        if (privacy != null) {
            click(privacy.getWindow().getDecorView(), "同意");
        }
        idleFor(4000);
        if (!until(() -> received("OC_CallBack_Inited"))) {
            throw new AssertionError("the SDK did not initialize");
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        return main;
    }

    /** LSCore.init on a new activity, as a game's activity calls it. */
    public static Activity coreInit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LSCore.getInstance().init(activity);
        idle();
        return activity;
    }

    /** Registers an account at the stand-in (this device saves nothing); returns the answer. */
    public static String register(String account, String password) throws InterruptedException {
        final String[] answer = new String[1];
        LoginApi.register(CoreData.getInstance().getContext(), account, password, result -> answer[0] = result);
        if (!until(() -> answer[0] != null)) {
            throw new AssertionError("no answer to registering " + account);
        }
        return answer[0];
    }

    /** Registers an account at the stand-in and logs it in through LoginUtil, as every login ends; returns the answer. */
    public static String signIn(String account, String password) throws Exception {
        String answer = register(account, password);
        if (!LoginUtil.parseLoginResult(CoreData.getInstance().getContext(), answer, account, password, true)) {
            throw new AssertionError("no login: " + answer);
        }
        return answer;
    }

    /** The game started and initialized, then its login request: on a device with no saved account, the login screen. */
    public static LoginRegisterActivity openLogin() throws Exception {
        initSdk();
        game().callNative("SDK_LOGIN", "");
        return GameRun.<LoginRegisterActivity>start(nextStarted()).get();
    }

    /** Two accounts signed in, then the game's login request: the banner's 切换账号 opens the main panel. */
    public static LoginRegisterActivity openMainPanel(String first, String last) throws Exception {
        initSdk();
        signIn(first, "pw" + first);
        signIn(last, "pw" + last);
        game().callNative("SDK_LOGIN", "");
        click(shown(FastLoginDialog.class).getWindow().getDecorView(), "切换账号");
        return GameRun.<LoginRegisterActivity>start(nextStarted()).get();
    }

    /** The values ls_game.properties gave GameData, loaded once a process; it has no setter, so tests change them here. */
    public static Properties gameData() throws Exception {
        Field field = GameData.class.getDeclaredField("properties");
        field.setAccessible(true);
        return (Properties) field.get(GameData.get(RuntimeEnvironment.getApplication()));
    }

    /** The latest dialog of that type that is showing, or null. */
    public static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    /** The first visible view under root whose text starts with the given text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of that type under root (root included) that passes the test, or null. */
    public static <T extends View> T first(View root, Class<T> type, Predicate<? super T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The web view of a page, an activity's or a dialog's window. */
    public static ProgressWebView web(Window window) {
        return first(window.getDecorView(), ProgressWebView.class, web -> true);
    }

    /** Clicks the view with that text, as a user would, and runs what the click posts. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        idle();
    }

    public interface Script {
        void run() throws Exception;
    }

    /** Runs a bridge call on a thread of its own, as the page's script calls it, then runs what it posted. */
    public static void fromPage(Script call) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        idle();
    }
}
