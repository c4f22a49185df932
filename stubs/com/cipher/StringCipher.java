// Stand-in for com.cipher.StringCipher, which decodes the code's hidden strings. It decodes
// nothing: both methods answer null, which CipherApi allows.
package com.cipher;

public class StringCipher {
    private StringCipher() {
    }

    public static String decryptValue(int mode, String str) {
        return null;
    }

    public static String decryptAlternate(int mode, String str) {
        return null;
    }
}
