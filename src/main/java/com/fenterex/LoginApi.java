/*
 * Builds a form body from the device fields, the stored token and the call's own parameters, and
 * posts it to the configured root URL plus a path. The response text, or a fixed error JSON, is
 * handed back, and nothing is thrown to the caller. Most entry points queue the request on a
 * shared thread pool and deliver the text through the main-thread handler; the crash upload can
 * instead run on the caller's thread.
 */
package com.fenterex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.http.Callback;
import com.fenterex.lib.model.LSEventData;
import com.fenterex.lib.model.order.LSOrder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the SDK platform (AppConfig.rootUrl). Each one is a form POST on a worker thread,
 * carrying the device info, the refer value and the user's token, and its answer reaches the
 * callback on the main thread.
 */
public final class LoginApi {

    /**
     * This is shaped like a server answer, with code -1 and a message, so callbacks parse failures
     * the same way as replies.
     */
    private static final String NETWORK_ERROR = "{\"code\":-1,\"msg\":\"网络连接异常,请稍后重试!\"}";

    private static final LoginApi instance = new LoginApi();
    /**
     * A cached pool creates threads as needed, so concurrent requests do not wait for each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LoginApi() {
    }

    public static LoginApi getInstance() {
        return instance;
    }

    /**
     * Runs SdkInitializer.init once, so a request made before LSCore.init finds the SDK set up.
     */
    public static void prepare() {
        // Initialization is skipped whenever GameCore.sdkCommonParams is already non-null.
        if (GameCore.sdkCommonParams == null) {
            SdkInitializer.init(CoreData.getInstance().getContext());
        }
    }

    /**
     * Same as prepare; the aliases below add nothing else.
     */
    public static void ensureInit() {
        prepare();
    }

    public static void init() {
        prepare();
    }

    public static void prepareRequest() {
        prepare();
    }

    public static void initSdk(Context ctx, Callback callback) {
        post(ctx, "/sdk/init", new LinkedHashMap<String, String>(), callback, true);
    }

    public static void login(Context ctx, String account, String password, boolean auto, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("account", account);
        params.put("password", password);
        // The flag is sent as the text 1 or 0, so auto true gives auto=1.
        params.put("auto", auto ? "1" : "0");
        post(ctx, "/user/login", params, callback, true);
    }

    /**
     * An empty password lets the server choose one; the answer carries it.
     */
    public static void register(Context ctx, String account, String password, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("account", account);
        params.put("password", password);
        post(ctx, "/user/register", params, callback, true);
    }

    public static void guestLogin(Context ctx, String guestAccount, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("account", guestAccount);
        post(ctx, "/user/guest", params, callback, true);
    }

    public static void sendCode(Context ctx, String phone, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        post(ctx, "/sms/send", params, callback, true);
    }

    public static void phoneLogin(Context ctx, String phone, String code, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        post(ctx, "/user/phone_login", params, callback, true);
    }

    /**
     * Asks for the SMS code that bindPhone then sends back.
     */
    public static void requestBindCode(Context ctx, String phone, String token, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("token", token);
        post(ctx, "/bind/code", params, callback, true);
    }

    public static void bindPhone(Context ctx, String phone, String code, String token, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("token", token);
        post(ctx, "/bind/phone", params, callback, true);
    }

    public static void bindIdCard(Context ctx, String name, String idCard, String token, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", name);
        params.put("id_card", idCard);
        params.put("token", token);
        post(ctx, "/bind/idcard", params, callback, true);
    }

    public static void createOrder(Context ctx, LSOrder order, Callback callback) {
        post(ctx, "/pay/order", fields(order), callback, true);
    }

    public static void sendEvent(Context ctx, LSEventData data) {
        // There is no callback, so the answer is read and then dropped.
        post(ctx, "/event", fields(data), null, true);
    }

    /**
     * @param sync true uploads on the calling thread, false on a worker thread; the callback runs
     *             on that same thread.
     */
    public void uploadBugReport(boolean sync, String signedJson, final Callback callback) {
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("data", signedJson);
        final Context ctx = CoreData.getInstance().getContext();
        if (sync) {
            // Blocks the calling thread for the whole request, up to the connect and read
            // timeouts. The callback must be non-null here, unlike in post.
            callback.callback(request(ctx, "/crash", params));
        } else {
            // Passing false runs the callback on the pool thread rather than posting it to the
            // main looper.
            post(ctx, "/crash", params, callback, false);
        }
    }

    private static void post(final Context ctx, final String path, final Map<String, String> params,
                             final Callback callback, final boolean onMainThread) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = request(ctx, path, params);
                // A null callback ends the task after the request, which sendEvent relies on.
                if (callback == null) {
                    return;
                }
                if (onMainThread) {
                    // The result is final, so the posted Runnable can deliver it on the main
                    // thread after this pool thread moves on.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(result);
                        }
                    });
                } else {
                    callback.callback(result);
                }
            }
        });
    }

    /**
     * Blocks until the server answers. Any failure, including a status other than 200, gives the
     * network error answer.
     */
    private static String request(Context ctx, String path, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // Insertion order sets precedence: device fields first, then the stored token, then
            // the call's parameters. A token parameter, such as the one requestBindCode passes,
            // therefore replaces the stored one while keeping its place in the LinkedHashMap.
            Map<String, String> all = new LinkedHashMap<>();
            all.putAll(fields(new DeviceInfo()));
            String token = GameCore.getToken(ctx);
            if (!TextUtils.isEmpty(token)) {
                all.put("token", token);
            }
            all.putAll(params);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : all.entrySet()) {
                // Null values are left out of the body entirely, so a null phone sends no phone
                // key at all.
                if (entry.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder uses form encoding, so a space becomes + and a comma becomes %2C.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(AppConfig.rootUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The fixed length must equal the bytes written below, which is why the body is
            // encoded to bytes first.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.close();
            // The body of a non-200 reply, which would come from the error stream, is never read.
            if (connection.getResponseCode() != 200) {
                return NETWORK_ERROR;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            // The answer is decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return NETWORK_ERROR;
        } finally {
            // Runs on success, failure and early return alike, releasing the connection each time.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The object's fields as form values; nested JSON is sent as its text.
     */
    private static Map<String, String> fields(Object object) {
        // The object goes through JsonUtils.toJson and back, so null fields vanish. getString
        // turns other values into text, so an int 600 becomes "600" and a nested object becomes
        // its JSON.
        Map<String, String> map = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(JsonUtils.toJson(object));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // For createOrder and sendEvent this throws on the calling thread; inside request it
            // is caught and becomes the error JSON.
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
