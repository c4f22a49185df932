/*
 * Snapshot of device metadata taken once at construction: a device id, a network label, the
 * current time in seconds and a refer value, each read through the context held by CoreData.
 */
package com.fenterex;

import android.content.Context;

import com.fenterex.lib.CoreData;

import java.util.Date;

public class DeviceInfo {

    public String dev;
    public String network;
    public String time;
    public String refer;

    public DeviceInfo() {
        Context context = CoreData.getInstance().getContext();

        this.dev = DeviceInfoUtil.getDeviceId(context);

        int networkType = NetworkUtil.getNetworkType(context);
        // NetworkUtil codes map to labels as 1 WIFI, 2 2G, 4 3G, 8 4G and -1 NO_NET; any other
        // value, such as 0, becomes UNKNOWN.
        switch (networkType) {
            case 1:
                this.network = "WIFI";

                break;
            case 4:
                this.network = "3G";

                break;
            case 8:
                this.network = "4G";

                break;
            case 2:
                this.network = "2G";

                break;
            case -1:
                this.network = "NO_NET";

                break;
            default:
                this.network = "UNKNOWN";
        }

        // 秒
        this.time = (new Date().getTime() / 1000) + "";
        this.refer = LoginState.getRefer(context);
    }
}
