package com.fenterex;

/**
 * 调试开关, 由 SdkInitializer 按游戏配置的 debug 设置
 */
public class DebugConfig {

    public static boolean debug;
}
