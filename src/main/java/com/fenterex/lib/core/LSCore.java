/*
 * Eager singleton that is the game's entry point. init chains the steps through callbacks: it
 * records the activity, installs CorePlatform, runs SdkInitializer and the crash handler, then
 * shows the privacy dialog. Acceptance shows the splash, and the splash's finish starts the init
 * request. The other methods forward login, pay, exit and events to their helpers. The lifecycle
 * hooks pass CoreData's current activity to ActionLogImp, and several hooks are empty.
 */
package com.fenterex.lib.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenterex.AccountInfo;
import com.fenterex.AccountStore;
import com.fenterex.ActivityLauncher;
import com.fenterex.ConfigLoader;
import com.fenterex.CrashHandler;
import com.fenterex.ExitDialog;
import com.fenterex.FastLoginDialog;
import com.fenterex.LoginApi;
import com.fenterex.LoginPrefs;
import com.fenterex.LoginState;
import com.fenterex.OrderCreator;
import com.fenterex.PrivacyPolicyDialog;
import com.fenterex.SdkInitializer;
import com.fenterex.SplashDialog;
import com.fenterex.UpdateChecker;
import com.fenterex.lib.CoreData;
import com.fenterex.lib.LSListener;
import com.fenterex.lib.ad.dmp.ActionLogImp;
import com.fenterex.lib.http.Callback;
import com.fenterex.lib.model.LSEventData;
import com.fenterex.lib.model.order.LSOrder;
import com.fenterex.lib.platform.CorePlatform;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * SDK 对游戏的入口
 */
public class LSCore {

    private static final LSCore instance = new LSCore();

    private CrashHandler crashHandler;

    private LSCore() {
    }

    public static LSCore getInstance() {
        return instance;
    }

    public void addCallback(LSListener listener) {
        CoreData.getInstance().setListener(listener);
    }

    /**
     * 隐私协议 -> 闪屏 -> 初始化请求, 结果通过 LSListener.init 回调
     */
    public void init(final Activity activity) {
        CoreData.getInstance().refreshSDKActivity(activity);
        // Must be set before the privacy dialog, because onRefused casts this object to
        // CorePlatform to exit.
        GameCore.sdkapi = new CorePlatform();
        SdkInitializer.init(activity);
        installCrashHandler(activity);
        // 同意或无需弹出时回调 onAccepted, 二次确认后仍拒绝时回调 onRefused
        PrivacyPolicyDialog.show(activity, new PrivacyPolicyDialog.PolicyListener() {
            @Override
            public void onRefused() {
                ((CorePlatform) GameCore.sdkapi).superExit(activity);
            }

            @Override
            public void onAccepted() {
                LoginState.ready = true;
                showSplash(activity);
            }
        });
    }

    /**
     * The handler is created only once and keeps the previous default handler. It holds the
     * application context weakly. uploadCrashReports still runs on every init.
     */
    private void installCrashHandler(Context context) {
        Context appContext = context.getApplicationContext();
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
            crashHandler.contextRef = new WeakReference<>(appContext);
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        crashHandler.uploadCrashReports(appContext);
    }

    private void showSplash(final Activity activity) {
        SplashDialog splashDialog = new SplashDialog(activity);
        splashDialog.onFinishListener = new SplashDialog.FinishCallback() {
            @Override
            public void onFinish() {
                requestInit(activity);
            }
        };
        splashDialog.show();
    }

    /**
     * Any JSON error gives code -1 and a fixed message, and a missing code also reads as -1. Any
     * non-zero code reports code and msg to the listener and stops. On success the config is
     * applied first, then the optional "update" object is checked, then ActionLogImp is started.
     * Only after that does the listener get 0 with msg rather than the data.
     */
    private void requestInit(final Activity activity) {
        LoginApi.initSdk(activity, new Callback() {
            @Override
            public void callback(String result) {
                int code;
                String msg;
                JSONObject data;
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", -1);
                    msg = json.optString("msg");
                    data = json.optJSONObject("data");
                } catch (JSONException e) {
                    code = -1;
                    msg = "初始化失败";
                    data = null;
                }
                // The listener is read when the answer arrives, so one added through addCallback
                // after init still gets the result.
                LSListener listener = CoreData.getInstance().getListener();
                if (code != 0) {
                    if (listener != null) {
                        listener.init(code, msg);
                    }
                    return;
                }
                ConfigLoader.applyConfig(activity, data);
                // A missing data object or update object passes null, which UpdateChecker.check
                // ignores.
                UpdateChecker.check(activity, data != null ? data.optJSONObject("update") : null);
                ActionLogImp.onCreate(activity);
                if (listener != null) {
                    listener.init(0, msg);
                }
            }
        });
    }

    /**
     * 记住了账号和密码时弹出快速登录, 否则打开登录界面(有登录过的账号时进主面板, 否则进手机号登录)
     */
    public void login(Activity activity) {
        String account = LoginPrefs.getLastAccount(activity);
        String password = LoginPrefs.getUnzippedPassword(activity);
        // Both a stored account and a stored password must be non-empty for the quick login
        // dialog.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            FastLoginDialog dialog = new FastLoginDialog(activity);
            dialog.account = account;
            dialog.password = password;
            dialog.show();
            return;
        }
        List<AccountInfo> accounts = AccountStore.getAccounts();
        // A null account list counts as empty.
        ActivityLauncher.startLoginActivity(activity, accounts != null && !accounts.isEmpty() ? 1 : 4);
    }

    public boolean isLogin(Context context) {
        // Being logged in means only that a non-empty token is present on CoreData's user.
        return !TextUtils.isEmpty(GameCore.getToken(context));
    }

    public void pay(Activity activity, LSOrder order) {
        OrderCreator.getInstance().createOrder(activity, order);
    }

    /**
     * 弹出退出确认框, 确定后通过 LSListener.exit 回调
     */
    public void exit(Activity activity) {
        // Exit is handed to ExitDialog's handler as message 102 carrying the activity, instead of
        // showing the dialog here.
        ExitDialog.getInstance().handler.obtainMessage(102, activity).sendToTarget();
    }

    public void reportData(LSEventData data) {
        // Each event goes both to the server through LoginApi and to ActionLogImp.
        LoginApi.sendEvent(CoreData.getInstance().getContext(), data);
        ActionLogImp.onGameEvent(data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActionLogImp.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onResume() {
        // The lifecycle hooks take no activity and use the one CoreData currently holds.
        ActionLogImp.onResume(CoreData.getInstance().getActivity());
    }

    public void onPause() {
        ActionLogImp.onPause(CoreData.getInstance().getActivity());
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
        ActionLogImp.onDestroy(CoreData.getInstance().getActivity());
    }
}
