/*
 * OaidProvider that reaches a device id service by reflection. The constructor loads and
 * instantiates com.android.id.impl.IdProviderImpl and swallows any failure; requestOaid invokes
 * its getOAID(Context) and reports the id or the error through the callback, and isActive tells
 * whether instantiation worked.
 */
package com.fenterex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

public final class XiaomiIdProvider implements OaidProvider {

    private final Context context;
    private Class<?> idProviderClass;
    private Object idProvider;

    @SuppressLint("PrivateApi")
    public XiaomiIdProvider(Context context) {
        this.context = context;
        try {
            idProviderClass = Class.forName("com.android.id.impl.IdProviderImpl");
            // Any failure leaves idProvider null, which requestOaid and isActive both check.
            idProvider = idProviderClass.newInstance();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void requestOaid(@NonNull OaidCallback listener) {
        if (idProviderClass == null || idProvider == null) {
            listener.onError(new SdkException("Xiaomi IdProvider not exists"));
            return;
        }

        try {
            // The method is looked up by name on every call.
            String oaid = (String) idProviderClass.getMethod("getOAID", Context.class).invoke(idProvider, context);
            // A null or empty id is thrown as SdkException so the catch below sends it to onError,
            // the same way as any reflection failure.
            if (oaid == null || oaid.length() == 0) {
                throw new SdkException("OAID query failed");
            }
            listener.onSuccess(oaid);
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    @Override
    public final boolean isActive() {
        return idProvider != null;
    }
}
