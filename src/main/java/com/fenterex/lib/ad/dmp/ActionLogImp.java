/*
 * Sends app lifecycle, registration, payment and game events to several attribution SDKs
 * (BaiduAction, GismSDK, AppLog, GDTAction, TurboAgent). Each SDK is called only when its helper
 * reports it available, LoginState.ready holds and it has been initialized. applicationOnCreate
 * sets up GismSDK, BaiduAction and the first-run tracker, while onCreate later sets up GDTAction,
 * AppLog and TurboAgent, so events logged before either runs reach only the SDKs already set up. A
 * static payAmount, starting at 100 and replaced by setPayAmount or setPayAmountCelue, is the
 * amount logPurchase reports. Money amounts are also forwarded to LoginApi through sendMoneyEvent.
 */
package com.fenterex.lib.ad.dmp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.mobads.action.BaiduAction;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.gism.sdk.GismConfig;
import com.gism.sdk.GismEventBuilder;
import com.gism.sdk.GismSDK;
import com.kwai.monitor.e.b;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.fenterex.AppLogHelper;
import com.fenterex.BaiduActionManager;
import com.fenterex.GdtHelper;
import com.fenterex.FirstRunTracker;
import com.fenterex.GdtHandler;
import com.fenterex.GismState;
import com.fenterex.LoginApi;
import com.fenterex.LoginState;
import com.fenterex.PermissionUtil;
import com.fenterex.ToutiaoLogCallback;
import com.fenterex.TurboTracker;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.app.LSApplication;
import com.fenterex.lib.model.LSEventData;
import com.fenterex.lib.model.init.GameData;
import com.qq.gdt.action.GDTAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLogImp {
    /**
     * Set in applicationOnCreate; logPurchase returns early while it is still null.
     */
    private static FirstRunTracker dmpHelper;
    /**
     * Stored amount that logPurchase reports; the SDK calls divide it by 100, so the starting
     * value of 100 is reported as 1.
     */
    private static int payAmount = 100;
    @Keep
    public static void applicationOnCreate(Application application) {
        dmpHelper = new FirstRunTracker(application);
        GismState gismState = GismState.getInstance();
        // Both flags must be true and both properties non-empty; otherwise initialized stays false
        // and every later GismSDK call in this class is skipped.
        if (gismState.available && LoginState.ready) {
            GameData gameData = GameData.get(application);
            String appId = gameData.getProperty("uc_dmp_appid");
            String appName = gameData.getProperty("uc_dmp_appname");
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appName)) {
                if (gameData.getDebug() == 1) {
                    GismSDK.debug();
                }
                GismSDK.init(GismConfig.newBuilder(application).appID(appId).appName(appName)
                        .appChannel(gameData.getProperty("uc_dmp_appch", "uc")).build());
                gismState.initialized = true;
            }
        }
        BaiduActionManager baiduActionManager = BaiduActionManager.getInstance();
        if (baiduActionManager.baiduAvailable) {
            GameData gameData = GameData.get(application);
            String id = gameData.getProperty("bd_dmp_id");
            String key = gameData.getProperty("bd_dmp_key");
            if (id != null && key != null) {
                // A missing property defaults to "0"; a non-numeric value makes parseShort throw a
                // NumberFormatException out of applicationOnCreate.
                String percent = gameData.getProperty("dmp_remove_perc", "0");
                baiduActionManager.rolloutPercent = Short.parseShort(percent);
                if (baiduActionManager.isInRollout()) {
                    BaiduAction.setPrintLog(gameData.getDebug() == 1);
                    // The id is trimmed before parsing, so " 12345 " is accepted, but a
                    // non-numeric id throws NumberFormatException.
                    BaiduAction.init(application, Long.parseLong(id.trim()), key.trim());
                    baiduActionManager.actionEnabled = true;
                    // actionEnabled is set only on this branch, so when isInRollout returns false
                    // BaiduAction is never initialized here.
                    BaiduAction.setActivateInterval(application, 7);
                }
            }
        }

    }

    @Keep
    public static void logCompleteOrder(Context context, int payAmount) {
        // Stores the amount unless isDPO is "1". The threshold below tests the argument while
        // TurboAgent gets the stored value, so the two can differ: an argument of 600 with a
        // stored 100 passes the check but reports 1.0.
        setPayAmountCelue(context, payAmount);
        if (payAmount >= LoginState.minPayAmount) {
            GdtHelper gdtHelper = GdtHelper.getInstance();
            if (gdtHelper.gdtEnabled && gdtHelper.gdtInitialized && LoginState.ready &&
                    gdtHelper.handler != null) {
                // Message code 2 is handled on the GdtHandler thread.
                gdtHelper.handler.sendEmptyMessage(2);
            }
            BaiduActionManager baiduManager = BaiduActionManager.getInstance();
            if (baiduManager.isActive()) {
                BaiduAction.logAction("COMPLETE_ORDER");
            }
            TurboTracker turboTracker = TurboTracker.Holder.getInstance();
            if (turboTracker.isReady()) {
                TurboAgent.onOrderSubmit(ActionLogImp.payAmount / 100.0);
            }

        }
    }

    @Keep
    public static void logPurchase(Context context, String productName) {
        // Nothing is reported unless applicationOnCreate has run and the tracker accepts this
        // context; stored amounts below LoginState.minPayAmount are also dropped.
        if (dmpHelper == null || !dmpHelper.isEligible(context)) {
            return;
        }
        if (ActionLogImp.payAmount < LoginState.minPayAmount) {
            return;
        }
        // Read once, so every SDK call below uses the same value.
        final int payAmount = ActionLogImp.payAmount;
        AppLogHelper appLogHelper = AppLogHelper.getInstance();
        if (appLogHelper.isReportable()) {
            try {
                // Integer division truncates here: 650 is passed as 6, while GismSDK and
                // TurboAgent below receive 6.5.
                GameReportHelper.onEventPurchase(null, null, null, 1, productName, "¥", true, payAmount / 100);
                Map<String, Object> params = new HashMap<>();
                params.put("ssid", AppLog.getSsid());
                params.put("did", AppLog.getDid());
                params.put("iid", AppLog.getIid());
                // The AppLog ids travel with this money event; any exception in this block is
                // printed and the later SDKs still run.
                sendMoneyEvent(payAmount, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        GdtHelper gdtHelper = GdtHelper.getInstance();
        if (gdtHelper.gdtEnabled && gdtHelper.gdtInitialized && LoginState.ready &&
                gdtHelper.handler != null) {
            // The amount goes in as both arg1 and arg2 of message code 3.
            Message msg = gdtHelper.handler.obtainMessage(3, payAmount, payAmount);
            msg.sendToTarget();
        }

        GismState gismState = GismState.getInstance();
        if (gismState.available && LoginState.ready && gismState.initialized) {
            GismSDK.onEvent(GismEventBuilder.onPayEvent().isPaySuccess(true).payAmount(payAmount / 100f).build());
            // sendMoneyEvent runs once per enabled branch, so with AppLog, GismSDK, BaiduAction
            // and TurboAgent all active the same amount is sent to LoginApi four times.
            sendMoneyEvent(payAmount, null);
        }
        BaiduActionManager baiduManager = BaiduActionManager.getInstance();
        if (baiduManager.isActive()) {
            try {
                JSONObject jsonObject = new JSONObject();
                // BaiduAction receives the stored value without the division by 100.
                jsonObject.put("purchase_money", payAmount);
                BaiduAction.logAction("PURCHASE", jsonObject);
                sendMoneyEvent(payAmount, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TurboTracker turboTracker = TurboTracker.Holder.getInstance();
        if (turboTracker.isReady()) {
            TurboAgent.onPay(payAmount / 100.0);
            sendMoneyEvent(payAmount, null);
        }
    }

    @Keep
    public static void logRegister(Context context, String authCode) {
        GdtHelper gdtHelper = GdtHelper.getInstance();
        if (gdtHelper.gdtEnabled && gdtHelper.gdtInitialized && LoginState.ready &&
                gdtHelper.handler != null) {
            // Message code 1 is handled on the GdtHandler thread.
            gdtHelper.handler.sendEmptyMessage(1);
        }
        if (AppLogHelper.getInstance().isReportable()) {
            try {
                // authCode is passed as the registration type; GismSDK receives it the same way
                // below.
                GameReportHelper.onEventRegister(authCode, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        GismState gismState = GismState.getInstance();
        if (gismState.available && LoginState.ready && gismState.initialized) {
            GismSDK.onEvent(GismEventBuilder.onRegisterEvent().isRegisterSuccess(true)
                    .registerType(authCode).build());
        }
        BaiduActionManager baiduManager = BaiduActionManager.getInstance();
        if (baiduManager.isActive()) {
            BaiduAction.logAction("REGISTER");
        }
        TurboTracker turboTracker = TurboTracker.Holder.getInstance();
        if (turboTracker.isReady()) {
            TurboAgent.onRegister();
        }
    }

    @Keep
    public static void onCreate(Context context) {
        GdtHelper gdtHelper = GdtHelper.getInstance();
        LSApplication appContext = LSApplication.getInstance();
        if (GdtHelper.gdtEnabled && LoginState.ready) {
            GameData gameData = GameData.get(appContext);
            String actID = gameData.getProperty("gdtActionSetID");
            String seckey = gameData.getProperty("gdtSecretKey");
            if (!TextUtils.isEmpty(actID) && !TextUtils.isEmpty(seckey)) {
                // True only for the exact string "1".
                boolean notPayAmount = "1".equals(gameData.getProperty("adLogNotPayAmount"));
                // The handler thread is created once and reused by later onCreate calls; onDestroy
                // clears its queue but does not stop the thread.
                if (gdtHelper.handler == null) {
                    HandlerThread thread = new HandlerThread("GDTThread");
                    thread.start();
                    gdtHelper.handler = new GdtHandler(gdtHelper, thread.getLooper());
                }
                try {
                    // An exception from init is swallowed, leaving gdtInitialized and notPayAmount
                    // as they were.
                    GDTAction.init(appContext, actID, seckey);
                    GdtHelper.gdtInitialized = true;
                    gdtHelper.notPayAmount = notPayAmount;
                } catch (Exception e) {
                }
            }
        }

        AppLogHelper appLogHelper = AppLogHelper.getInstance();
        if (appLogHelper.hasGameReport && LoginState.ready) {
            GameData gameData = GameData.get(context);
            String id = gameData.getProperty("jrtt_ID");
            // Without jrtt_ID, AppLog is not initialized and enabled keeps its earlier value.
            if (!TextUtils.isEmpty(id)) {
                String channel = gameData.getProperty("jrtt_Channel", "jrtt");
                InitConfig config = new InitConfig(id, channel).setUriConfig(0)
                        .setLogger(new ToutiaoLogCallback(appLogHelper))
                        .setEnablePlay(true)
                        .setAutoStart(true);
                AppLog.init(context, config);
                appLogHelper.enabled = true;
            }
        }

        TurboTracker turboTracker = TurboTracker.Holder.getInstance();
        if (turboTracker.turboAvailable && LoginState.ready) {
            GameData gameData = GameData.get(context);
            String kwaiID = gameData.getProperty("ks_dmp_id");
            String kwaiName = gameData.getProperty("ks_dmp_name");
            // Only null is rejected here, so empty strings still reach TurboAgent.init, unlike the
            // TextUtils checks used for the other SDKs.
            if (kwaiID != null && kwaiName != null) {
                String kwaiCh = gameData.getProperty("ks_dmp_ch", "ks");
                boolean enableDebug = gameData.getDebug() == 1;
                TurboConfig turboConfig = TurboConfig.TurboConfigBuilder.create(context)
                        .setAppId(kwaiID).setAppName(kwaiName).setAppChannel(kwaiCh)
                        .setEnableDebug(enableDebug)
                        .build();
                TurboAgent.init(turboConfig);
                turboTracker.enabled = true;
            }
        }

        // Runs the same resume reporting as onResume.
        GdtHelper.getInstance().refreshGdt();
        GismState gismState = GismState.getInstance();
        if (gismState.available && LoginState.ready && gismState.initialized) {
            GismSDK.onLaunchApp();
        }
        AppLogHelper.getInstance().reportResume(context);
        TurboTracker.Holder.getInstance().onPageResume(context);
        BaiduActionManager baiduManager = BaiduActionManager.getInstance();
        if (baiduManager.isActive()) {
            BaiduAction.setPrivacyStatus(1);
        }

        // Reads READ_PHONE_STATE from CoreData's stored Context, not the argument, and forwards
        // the result as a permission result with request code 1024; CoreData must already hold a
        // Context.
        PermissionUtil.init();
        boolean hasPermission = PermissionUtil.hasPermission(CoreData.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE);
        int grantResult = hasPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        BaiduActionManager.getInstance().forwardPermissionResult(1024, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{grantResult});
    }

    @Keep
    public static void onDestroy(Context activity) {
        GdtHelper gdtHelper = GdtHelper.getInstance();
        if (gdtHelper.handler != null) {
            // Drops pending GDT messages; the handler thread keeps running.
            gdtHelper.handler.removeCallbacksAndMessages(null);
        }
        GismState gismState = GismState.getInstance();
        if (gismState.available && LoginState.ready && gismState.initialized) {
            GismSDK.onExitApp();
        }
    }

    @Keep
    public static void onPause(Context activity) {
        if (AppLogHelper.getInstance().isReportable()) {
            AppLog.onPause(activity);
        }
        TurboTracker turboTracker = TurboTracker.Holder.getInstance();
        if (turboTracker.isReady()) {
            // The cast needs an Activity; any other Context throws ClassCastException when
            // TurboAgent is ready.
            TurboAgent.onPagePause((Activity) activity);
        }
    }

    @Keep
    public static void onResume(Context activity) {
        GdtHelper.getInstance().refreshGdt();
        AppLogHelper.getInstance().reportResume(activity);
        TurboTracker.Holder.getInstance().onPageResume(activity);
    }

    /**
     * Overwrites the stored amount unconditionally, unlike setPayAmountCelue.
     */
    @Keep
    public static void setPayAmount(int payAmount) {
        ActionLogImp.payAmount = payAmount;
    }


    @Keep
    public static void setPayAmountCelue(Context context, int payAmount) {

        // An isDPO of "1" keeps the stored amount; any other value, or none, replaces it.
        String payTag = CoreData.getInstance().getGameData(context).getProperty("isDPO");
        if ("1".equals(payTag)) {
            return;
        }
        ActionLogImp.payAmount = payAmount;
    }

    public static void enableDebugLogging() {
        if (BaiduActionManager.getInstance().baiduAvailable) {
            BaiduAction.setPrintLog(true);
        }
        if (GismState.getInstance().available) {
            GismSDK.debug();
        }
        if (TurboTracker.Holder.getInstance().turboAvailable) {
            try {
                b.a("KS_LOG", "1.0.5", true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the amount directly, without the eligibility and minimum checks that logPurchase
     * applies.
     */
    public static void reportPayAmount(int payAmount) {
        sendMoneyEvent(payAmount, null);
    }


    /**
     * Any "money" key in params is overwritten by the amount; the event is built with eid 27 and
     * this JSON as its extra data, and every exception is printed rather than rethrown.
     */
    private static void sendMoneyEvent(int money, @Nullable Map<String, Object> params) {
        try {
            JSONObject jsonObject;
            if (params != null) {
                jsonObject = new JSONObject(params);
            } else {
                jsonObject = new JSONObject();
            }
            jsonObject.put("money", money);
            // LoginApi.init is called before every send.
            LoginApi.init();
            LSEventData eventData = new LSEventData.Build().setEid(27).setDext(jsonObject).build();
            LoginApi.sendEvent(CoreData.getInstance().getContext(), eventData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaiduActionManager.getInstance().forwardPermissionResult(requestCode,
                permissions, grantResults);
    }


    public static void onGameEvent(LSEventData data) {
        // Only 31 and 35 lead to SDK calls; 32 and any other id do nothing.
        switch (data.getEid()) {
            case 31: {
                TurboTracker turboTracker = TurboTracker.Holder.getInstance();
                final String roleName = data.getDrname();
                if (turboTracker.isReady()) {
                    TurboAgent.onGameCreateRole(roleName);
                }
                break;
            }
            case 32: {
                break;
            }
            case 35: {
                TurboTracker turboTracker = TurboTracker.Holder.getInstance();
                final String roleLevel = data.getDrlevel();
                if (turboTracker.isReady()) {
                    try {
                        // A level that is not an integer, such as "10a" or null, is printed and
                        // skipped.
                        int level = Integer.parseInt(roleLevel);
                        TurboAgent.onGameUpgradeRole(level);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static void setOaid(@Nullable String oaid) {
        // Ignored when oaid is null or empty, or when BaiduAction is not active.
        if (!TextUtils.isEmpty(oaid) && BaiduActionManager.getInstance().isActive()) {
            BaiduAction.setOaid(oaid);
        }
    }
}
