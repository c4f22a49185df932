/*
 * Unchecked exception that carries either a message or a wrapped cause.
 */
package com.fenterex;

public final class SdkException extends RuntimeException {

    public SdkException(String msg) {
        super(msg);
    }

    public SdkException(final Throwable e) {
        super(e);
    }

}
