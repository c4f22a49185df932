/*
 * Sends a bind-code request for the current user through LoginApi and reports the outcome to a
 * BindResultListener. The nested listener interface is the same one BindIdCallback and
 * BindPhoneCallback report through.
 */
package com.fenterex;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.http.Callback;
import com.fenterex.lib.views.activitys.LSBindInfoActivity;

import org.json.JSONObject;

public final class BindInfoPresenter {
    public LSBindInfoActivity activity;

    public BindInfoPresenter(LSBindInfoActivity activity) {
        this.activity = activity;
    }

    public final void requestBindCode(String phone, final BindResultListener listener) {
        // LoginApi is initialised first. The request carries the phone number together with the
        // logged-in user's token from CoreData.
        LoginApi.ensureInit();
        LoginApi.requestBindCode(this.activity, phone, CoreData.getInstance().getUser().getToken(), new Callback() {
            @Override
            public final void callback(String response) {
                // Uses the same result rule as the bind callbacks: code 0 is success, otherwise
                // the server's msg (or "unknow") is passed on, and parse errors pass the exception
                // message. Unlike those callbacks, nothing is stored locally on success.
                try {
                    JSONObject resp = new JSONObject(response);
                    if (resp.optInt("code", -1) == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure(resp.optString("msg", "unknow"));
                    }
                } catch (Exception e) {
                    listener.onFailure(e.getMessage());
                }
            }
        });
    }

    public interface BindResultListener {
        void onSuccess();

        void onFailure(String s);
    }
}
