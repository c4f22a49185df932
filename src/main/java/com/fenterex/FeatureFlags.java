package com.fenterex;

/**
 * 功能开关
 */
public class FeatureFlags {

    /**
     * 非 0 时按初始化返回的 ball 显示悬浮球
     */
    public static int ballMode = 1;
}
