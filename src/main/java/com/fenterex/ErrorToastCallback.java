/*
 * HTTP callback that parses the response as JSON and shows its "msg" as a toast on the navigator's
 * login activity whenever "code" is not 0; a missing code counts as -1 and so also toasts. Success
 * shows nothing, and an unparsable response is only logged.
 */
package com.fenterex;

import com.fenterex.lib.http.Callback;
import com.fenterex.lib.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorToastCallback implements Callback {
    final LoginWebNavigator navigator;

    public ErrorToastCallback(LoginWebNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public final void callback(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code", -1);
            if (code != 0) {
                ToastUtil.toastDelayed(navigator.loginActivity, json.optString("msg"), 0L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
