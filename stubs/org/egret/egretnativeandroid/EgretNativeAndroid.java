// Stand-in for the Egret Native runtime for Android (org.egret.egretnativeandroid.EgretNativeAndroid).
// It runs no game and draws nothing: it keeps the native interfaces the app registers, so a run or
// a test plays the game by calling them (callNative), records each message the app sends to the
// game (externalCalls) and the url the game is started from (initializedUrl).
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {
    /**
     * The runtime made last, so a run or a test can reach the game the app hosts.
     */
    public static volatile EgretNativeAndroid current;

    public final Config config = new Config();
    private final Map<String, INativePlayer.INativeInterface> externalInterfaces = new ConcurrentHashMap<>();
    /**
     * Each callExternalInterface, in order, as {name, message}.
     */
    public final List<String[]> externalCalls = new CopyOnWriteArrayList<>();
    public volatile String initializedUrl;

    private final Activity activity;
    private FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
        current = this;
    }

    /**
     * The stand-in renders nothing, so any GL ES version will do.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        initializedUrl = url;
        rootFrameLayout = new FrameLayout(activity);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        externalInterfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        externalCalls.add(new String[]{name, message});
    }

    /**
     * What the game does to call the app: runs the interface registered under name, on the
     * caller's thread. Returns false when none is registered.
     */
    public boolean callNative(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = externalInterfaces.get(name);
        if (nativeInterface == null) {
            return false;
        }
        nativeInterface.callback(message);
        return true;
    }

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }
}
