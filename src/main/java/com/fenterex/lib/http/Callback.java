package com.fenterex.lib.http;

/**
 * Receives the raw response body of a LoginApi request, a JSON object with code and msg. A failed
 * request gives code -1.
 */
public interface Callback {
    void callback(String result);
}
