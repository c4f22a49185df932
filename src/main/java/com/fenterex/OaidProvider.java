package com.fenterex;

import android.support.annotation.NonNull;

/**
 * OaidProvider: activity check plus a permission listener setter.
 */
public interface OaidProvider {
    boolean isActive();

    /**
     * The listener must not be null.
     */
    void setListener(@NonNull OaidCallback onPermissionRequestResultListener);
}
