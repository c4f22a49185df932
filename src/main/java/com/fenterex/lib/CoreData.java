/*
 * Holds process-wide SDK state in one eagerly built singleton: the current Activity and Context,
 * game configuration, the pending order, the signed-in account and a listener, each stored by its
 * setter and read back by its getter. refreshSDKActivity updates Activity and Context together, so
 * getContext then returns the same object as getActivity. getNetworkType works from the stored
 * Context, so a Context must be set first or it returns only a failure string.
 */
package com.fenterex.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.fenterex.AccountInfo;
import com.fenterex.lib.core.LSCore;
import com.fenterex.lib.model.init.GameData;
import com.fenterex.lib.model.order.LSOrder;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 资源管理类
 *
 */
public class CoreData {

    private Context context;
    private Activity activity;


    private GameData gameData;
    private LSOrder order;
    private AccountInfo user;

    private LSListener listener;

    /**
     * Created when the class loads, so getInstance needs no locking and does not return null.
     */
    private static CoreData ourInstance = new CoreData();


    private CoreData() {
    }

    public static CoreData getInstance() {
        return ourInstance;
    }

    @Nullable
    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns only what setGameData stored, which is null until then; the overload below loads
     * from the given Context and ignores this field.
     */
    @Nullable
    public GameData getGameData() {
        return gameData;
    }

    @NonNull
    public GameData getGameData(@NonNull Context context) {
        return GameData.get(context);
    }

    public LSListener getListener() {
        return listener;
    }

    /**
     * 获取网络类型
     */
    public String getNetworkType() {
        //获取ConnectivityManager
        if (context == null) {
            return "获取失败";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays 0 when there is no active network or when it is neither Wi-Fi nor mobile (for
        // example a wired link), and the switch maps 0 to "UNKNOWN".
        int type = 0;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            //获取网络类型
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                type = 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                //获取子类型
                int subType = networkInfo.getSubtype();
                //查看漫游状态
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Roaming changes the result: an LTE link while roaming fails this test, matches
                // none of the later ones and ends in the final else as "2G"; roaming EVDO_0 also
                // ends as "2G".
                if (subType == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming()) {
                    type = 4;
                } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS || subType == TelephonyManager.NETWORK_TYPE_HSDPA || (subType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !telephonyManager.isNetworkRoaming())) {
                    type = 3;
                } else if (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_EDGE || (subType == TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming())) {
                    type = 2;
                } else {
                    //其他移动网络按2G处理
                    type = 2;
                }
            }
        }
        switch (type) {
            case 1:
                return "WIFI";
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }

    public LSOrder getOrder() {
        return order;
    }


    @Nullable
    public AccountInfo getUser() {
        return user;
    }


    /**
     * 判断用户是否登录
     *
     * @return boolean
     */
    @Deprecated
    public boolean isLogin(Context context) {
        return LSCore.getInstance().isLogin(context);
    }

    /**
     * @param paramsMap 业务数据
     * @return String Json格式的字符串
     */
    public String mapToJsonData(HashMap<String, String> paramsMap) {
        // Each map entry becomes a string-valued JSON member; an empty map gives "{}".
        JSONObject jsonData = new JSONObject(paramsMap);
        return jsonData.toString();
    }

    /**
     * Sets both fields from one Activity, unlike setActivity, which leaves the stored Context as
     * it was.
     */
    public void refreshSDKActivity(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public void setContext(Context context) {
        this.context = context;

    }

    public void setGameData(GameData gameData) {
        this.gameData = gameData;


    }

    public void setListener(LSListener listener) {
        this.listener = listener;
    }

    /**
     * Has no effect; login state is read from LSCore through isLogin.
     */
    @Deprecated
    public void setLogin(boolean logon) {

    }

    public void setOrder(LSOrder order) {
        this.order = order;
    }

    public void setUser(AccountInfo user) {
        this.user = user;
    }
}
