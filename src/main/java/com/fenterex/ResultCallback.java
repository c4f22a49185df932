package com.fenterex;

import android.support.annotation.NonNull;

/**
 * ResultCallback: activity check plus a permission listener setter.
 */
public interface ResultCallback {
    boolean isActive();

    /**
     * The listener must not be null.
     */
    void setListener(@NonNull OaidCallback onPermissionRequestResultListener);
}
