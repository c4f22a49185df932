/*
 * Keeps the saved logins as one JSON array string in preferences under a single key, with the most
 * recently saved entry last. Each read parses a fresh list from that string; saveAccount and
 * removeAccount change that list and write it back whole, so no state is cached between calls.
 * Nothing is read or written until CoreData has a Context.
 */
package com.fenterex;

import android.content.Context;
import android.support.annotation.Nullable;

import com.fenterex.lib.CoreData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的账号列表, 以 JSON 存在偏好里, 最近登录的在最后
 */
public final class AccountStore {

    private static final String KEY_ACCOUNTS = "ls_account_list";

    /**
     * 每次返回新的列表; 还没有 Context 时返回 null
     */
    @Nullable
    public static List<AccountInfo> getAccounts() {
        Context context = CoreData.getInstance().getContext();
        if (context == null) {
            return null;
        }
        List<AccountInfo> accounts = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list. A JSON error ends the loop but
            // returns the entries parsed so far, so a bad element drops itself and everything
            // after it.
            JSONArray array = new JSONArray(PreferenceUtils.getString(context, KEY_ACCOUNTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AccountInfo info = new AccountInfo();
                // optString and optLong turn missing fields into "" and 0, so an entry stored
                // without loginTime reads as having no login record.
                info.setUid(item.optString("uid"));
                info.setAccount(item.optString("account"));
                info.setPassword(item.optString("password"));
                info.setPhone(item.optString("phone"));
                info.setAppname(item.optString("appname"));
                info.setLoginTime(item.optLong("loginTime"));
                accounts.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /**
     * 同名账号先移除, 再加到末尾
     */
    public static void saveAccount(AccountInfo info) {
        List<AccountInfo> accounts = getAccounts();
        if (accounts == null) {
            return;
        }
        // Example: stored [a, b, c], saving b gives [a, c, b], which is how the latest login ends
        // up last.
        removeFrom(accounts, info.getAccount());
        accounts.add(info);
        write(accounts);
    }

    public static void removeAccount(String account) {
        List<AccountInfo> accounts = getAccounts();
        if (accounts == null) {
            return;
        }
        // Writes only when something was removed, so deleting an unknown name leaves preferences
        // untouched.
        if (removeFrom(accounts, account)) {
            write(accounts);
        }
    }

    private static boolean removeFrom(List<AccountInfo> accounts, String account) {
        boolean removed = false;
        // Walks backwards so removing index i does not shift entries still to be checked; every
        // match is removed, not only the first.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).getAccount().equals(account)) {
                accounts.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static void write(List<AccountInfo> accounts) {
        JSONArray array = new JSONArray();
        try {
            for (AccountInfo info : accounts) {
                JSONObject item = new JSONObject();
                item.put("uid", info.getUid());
                item.put("account", info.getAccount());
                item.put("password", info.getPassword());
                item.put("phone", info.getPhone());
                item.put("appname", info.getAppname());
                item.put("loginTime", info.getLoginTime());
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error nothing is written, so the previously stored list stays.
            return;
        }
        PreferenceUtils.putString(CoreData.getInstance().getContext(), KEY_ACCOUNTS, array.toString());
    }
}
