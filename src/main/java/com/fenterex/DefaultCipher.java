/*
 * Implements CipherApi by handing each string to the matching static StringCipher method, always
 * with 0 as the first argument.
 */
package com.fenterex;

import android.support.annotation.Nullable;

import com.cipher.StringCipher;

public final class DefaultCipher implements CipherApi {
    @Override
    @Nullable
    public final String decryptValue(String str) {
        return StringCipher.decryptValue(0, str);
    }

    @Override
    @Nullable
    public final String decryptAlternate(String str) {
        return StringCipher.decryptAlternate(0, str);
    }
}
