/*
 * OaidProvider for unsupported devices: every request fails immediately with an SdkException, and
 * isActive reports false.
 */
package com.fenterex;

import android.support.annotation.NonNull;

public final class UnsupportedOaidProvider implements OaidProvider {
    @Override
    public final void requestOaid(@NonNull OaidCallback listener) {
        listener.onError(new SdkException("Unsupported"));
    }

    @Override
    public final boolean isActive() {
        return false;
    }
}
