package com.fenterex;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RequestSigner {

    /**
     * Adds time (seconds) and sign to params and returns them. sign is the md5 of the pairs
     * "key=value" sorted by key and joined with "&", followed by "&key=" and the package name.
     */
    public static JSONObject sign(Context context, JSONObject params) throws JSONException {
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        List<String> keys = new ArrayList<>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append(key).append('=').append(params.get(key)).append('&');
        }
        builder.append("key=").append(context.getPackageName());
        params.put("sign", DeviceInfoUtil.md5(builder.toString()));
        return params;
    }
}
