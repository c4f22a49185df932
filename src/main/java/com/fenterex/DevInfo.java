/*
 * Device identifier record with two string fields; devImei can be set but only dev has a getter.
 */
package com.fenterex;

/**
 * 设备标识记录, 由 DevInfoStore 存在外部存储
 */
public class DevInfo {

    private String dev;
    private String devImei;

    public String getDev() {
        return dev;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public void setDevImei(String devImei) {
        this.devImei = devImei;
    }
}
