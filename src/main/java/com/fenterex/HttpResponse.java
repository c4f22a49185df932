/*
 * Holds one server reply; isSuccess is true only for code 200, and toString returns the object as
 * JSON via JsonUtils.
 */
package com.fenterex;

import java.util.HashMap;
import java.util.Map;

public final class HttpResponse {
    public String data;
    public Map<String, String> extras = new HashMap<>();
    public String message;
    public int code;

    @Override
    public final String toString() {
        return JsonUtils.toJson(this);
    }

    public final boolean isSuccess() {
        return code == 200;
    }
}
