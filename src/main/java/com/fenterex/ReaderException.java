/*
 * Checked exception carrying only a message; ChannelReader catches it around ApkSigningParser
 * calls.
 */
package com.fenterex;

final class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
