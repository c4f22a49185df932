package com.fenterex;

import android.support.annotation.NonNull;

/**
 * OaidProvider: availability check plus an OAID request answered through a listener.
 */
public interface OaidProvider {
    boolean isActive();

    /**
     * The listener must not be null.
     */
    void requestOaid(@NonNull OaidCallback listener);
}
