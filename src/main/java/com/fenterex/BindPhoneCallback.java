/*
 * Handles the server reply to a phone binding request. A JSON body with code 0 stores the phone on
 * the shared CoreData user and reports success; any other code, or a parse error, reports failure
 * with the server message or the exception text.
 */
package com.fenterex;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.http.Callback;

import org.json.JSONObject;

public final class BindPhoneCallback implements Callback {
    public BindPhoneCallback(final BindInfoPresenter presenter, final String phone, final BindInfoPresenter.BindResultListener listener) {
        this.presenter = presenter;
        this.phone = phone;
        this.listener = listener;
    }

    @Override
    public final void callback(String response) {
        try {
            JSONObject resp = new JSONObject(response);
            // A missing code defaults to -1 and counts as failure. The phone is written to the
            // user before onSuccess, so listeners see the updated value.
            if (resp.optInt("code", -1) == 0) {
                CoreData.getInstance().getUser().setPhone(phone);
                listener.onSuccess();
            } else {
                listener.onFailure(resp.optString("msg", "unknow"));
            }
        } catch (Exception e) {
            listener.onFailure(e.getMessage());
        }
    }

    final BindInfoPresenter presenter;
    final BindInfoPresenter.BindResultListener listener;
    final String phone;
}
