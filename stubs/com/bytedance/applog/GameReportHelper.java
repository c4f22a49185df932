// Stand-in for the ByteDance AppLog SDK's game events (com.bytedance.applog.GameReportHelper): no
// reports leave the device; each event is recorded in AppLog.calls.
package com.bytedance.applog;

public class GameReportHelper {
    private GameReportHelper() {
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.calls.add("onEventRegister(" + method + ", " + isSuccess + ")");
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId,
                                       int contentNumber, String paymentChannel, String currency,
                                       boolean isSuccess, int currencyAmount) {
        AppLog.calls.add("onEventPurchase(" + contentType + ", " + contentName + ", " + contentId + ", "
                + contentNumber + ", " + paymentChannel + ", " + currency + ", " + isSuccess + ", "
                + currencyAmount + ")");
    }
}
