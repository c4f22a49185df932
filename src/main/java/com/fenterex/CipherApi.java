/*
 * Two string decryption calls, either of which may return null.
 */
package com.fenterex;

import android.support.annotation.Nullable;

public interface CipherApi {
    @Nullable
    String decryptValue(String str);

    @Nullable
    String decryptAlternate(String str);
}
