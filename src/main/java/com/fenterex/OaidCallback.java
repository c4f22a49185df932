/*
 * Receives the outcome of an OAID request: the value, or the exception.
 */
package com.fenterex;

/**
 * OAID 获取结果
 */
public interface OaidCallback {

    void onSuccess(String oaid);

    void onError(Exception e);
}
