/*
 * Gives read access to the ls_game.properties asset, loaded once per process and kept in a static
 * instance. Keys with empty values read as absent, and getDebug turns the debug key into a number.
 */
package com.fenterex.lib.model.init;

import android.content.Context;
import android.text.TextUtils;

import com.fenterex.DeviceInfoUtil;

import java.util.Properties;

/**
 * 游戏配置, 读自 assets 下的 ls_game.properties, 进程内只读一次。值为空的键按未配置处理。
 */
public class GameData {

    private static final String FILE_NAME = "ls_game.properties";

    private static GameData instance;

    private final Properties properties;

    private GameData(Properties properties) {
        this.properties = properties;
    }

    /**
     * Synchronized so two threads can't both load the file; the context is used only on the first
     * call, and a null load gives an empty set.
     */
    public static synchronized GameData get(Context context) {
        if (instance == null) {
            Properties properties = DeviceInfoUtil.loadAssetProperties(context, FILE_NAME);
            instance = new GameData(properties != null ? properties : new Properties());
        }
        return instance;
    }

    public String getProperty(String key) {
        String value = properties.getProperty(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 1 为调试模式
     */
    public int getDebug() {
        try {
            // A value of " 1 " gives 1 after trim; a missing key gives 0, and so does text such as
            // "yes".
            return Integer.parseInt(getProperty("debug", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
