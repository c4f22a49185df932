/*
 * Stand-in for the three outside servers the app talks to, answering from in-memory state:
 * the config server config.example (GET /xml/dtk.json), the game server gate.game.example
 * (/my/user/checkUser, /getOrderNumber.php) and the SDK platform server sdk.platform.example
 * (init, accounts, SMS codes, tokens, binding, orders, events, crash reports, the update apk and
 * the web pages its answers hand out). It binds to 127.0.0.1 only. The app's URLs stay as written:
 * the JVM runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so every http:// request
 * arrives here in absolute form and is dispatched on its host and path.
 * Orders stay unpaid: nothing marks one paid.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    static final String CONFIG_HOST = "config.example";
    static final String GAME_HOST = "gate.game.example";
    static final String PLATFORM_HOST = "sdk.platform.example";
    static final String ROOT = "http://" + PLATFORM_HOST;

    /** The offered update: an APK of the app's package that holds only its manifest, so that it parses as one. */
    private static final byte[] APK = minimalApk("com.welrebex.dtwz");

    /** A zip with AndroidManifest.xml in binary XML: string pool, then <manifest package="..."> and its end. */
    private static byte[] minimalApk(String packageName) {
        String[] strings = {"manifest", "package", packageName};
        int data = 0;
        for (String s : strings) {
            data += 4 + 2 * s.length();
        }
        int poolSize = (28 + 4 * strings.length + data + 3) & ~3;
        int size = 8 + poolSize + 56 + 24;
        ByteBuffer xml = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        xml.putShort((short) 0x3).putShort((short) 8).putInt(size);
        xml.putShort((short) 0x1).putShort((short) 28).putInt(poolSize).putInt(strings.length).putInt(0).putInt(0)
                .putInt(28 + 4 * strings.length).putInt(0);
        int offset = 0;
        for (String s : strings) {
            xml.putInt(offset);
            offset += 4 + 2 * s.length();
        }
        for (String s : strings) {
            xml.putShort((short) s.length());
            for (char c : s.toCharArray()) {
                xml.putChar(c);
            }
            xml.putShort((short) 0);
        }
        xml.position(8 + poolSize);
        // start element "manifest" (string 0), no namespace, one attribute: package (1) = string 2
        xml.putShort((short) 0x102).putShort((short) 16).putInt(56).putInt(1).putInt(-1)
                .putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(-1).putInt(1).putInt(2).putShort((short) 8).put((byte) 0).put((byte) 0x3).putInt(2);
        xml.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(xml.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static final class Account {
        String uid, account, password, phone = "", idcard = "";
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String contentRange;
        boolean chunked;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private final List<String> requests = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> orders = new HashSet<>();
    private int nextUid = 10001;
    private int nextOrder = 1;
    private int nextGameOrder = 1;

    private int configFailure;
    private JSONObject initExtra;
    private JSONObject orderExtra;
    private boolean askPhone, askId, forceBinding;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- test hooks

    /** 0 answers normally, 1 answers HTTP 500, 2 answers text that is not JSON. */
    public synchronized void setConfigFailure(int mode) {
        configFailure = mode;
    }

    /** Keys merged into (and replacing those of) the init answer's data; null removes them. */
    public synchronized void setInitExtra(JSONObject extra) {
        initExtra = extra;
    }

    /** Keys merged into the order answer's data (trade_url, window, id_card); null removes them. */
    public synchronized void setOrderExtra(JSONObject extra) {
        orderExtra = extra;
    }

    private static void merge(JSONObject data, JSONObject extra) throws JSONException {
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, extra.get(key));
            }
        }
    }

    /** Later logins ask the SDK to bind a phone / an ID card the account lacks, forced or not. */
    public synchronized void askBinding(boolean phone, boolean id, boolean force) {
        askPhone = phone;
        askId = id;
        forceBinding = force;
    }

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Each request as "HOST PATH?query|body", in order of arrival. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            String path = uri.getPath();
            String query = uri.getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(query);
            params.putAll(parseForm(body));
            synchronized (this) {
                requests.add(host + " " + path + (query == null ? "" : "?" + query) + "|" + body);
                reply = answer(exchange.getRequestMethod(), host, path, params,
                        exchange.getRequestHeaders().getFirst("Range"));
            }
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", reply.contentRange);
        }
        exchange.sendResponseHeaders(reply.status, reply.chunked ? 0 : reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply.body);
        os.close();
    }

    private Reply answer(String method, String host, String path, Map<String, String> p, String range)
            throws JSONException {
        if (CONFIG_HOST.equals(host) && "/xml/dtk.json".equals(path)) {
            if (configFailure == 1) {
                return text(500, "server error");
            } else if (configFailure == 2) {
                return new Reply(200, "text/html", bytes("<html><body>maintenance</body></html>"));
            }
            return json(new JSONObject().put("cdnurl", "http://cdn.game.example")
                    .put("url", "http://gate.game.example/serverlist/list.php"));
        }
        if (GAME_HOST.equals(host)) {
            if ("/my/user/checkUser".equals(path)) {
                Account a = tokens.get(p.get("token"));
                if (a == null) {
                    return json(new JSONObject().put("code", "0").put("msg", "token invalid"));
                }
                return json(new JSONObject().put("code", "1").put("msg", "ok")
                        .put("data", new JSONObject().put("uid", a.uid).toString()));
            }
            if ("/getOrderNumber.php".equals(path)) {
                return json(new JSONObject().put("orderId", "G" + (1000000 + nextGameOrder++)));
            }
        }
        if (PLATFORM_HOST.equals(host)) {
            Account user = tokens.get(p.get("token"));
            if (user == null && (path.startsWith("/bind/") || path.equals("/pay/order"))) {
                return fail("登录已失效,请重新登录");
            }
            switch (path) {
                case "/sdk/init":
                    return init();
                case "/user/login":
                    return login(p);
                case "/user/register":
                    return register(p);
                case "/user/guest":
                    return guest(p);
                case "/sms/send":
                    return sendCode(p.get("phone"));
                case "/user/phone_login":
                    return phoneLogin(p);
                case "/bind/code":
                    return sendCode(p.get("phone"));
                case "/bind/phone":
                    return bindPhone(user, p);
                case "/bind/idcard":
                    return bindIdCard(user, p);
                case "/pay/order":
                    return order(user, p);
                case "/event":
                    return ok("ok", null);
                case "/crash":
                    return crash(p.get("data"));
                case "/apk/latest.apk":
                    return apk(range);
                case "/apk/whole.apk":
                    // as a server that ignores Range and sends no length
                    Reply whole = apk(null);
                    whole.chunked = true;
                    return whole;
                case "/pay/cashier":
                    if (orders.contains(p.get("osn"))) {
                        return page("cashier " + p.get("osn") + " unpaid");
                    }
                    break;
                default:
                    if ("GET".equals(method) && (path.startsWith("/h5/") || path.startsWith("/notice/"))) {
                        return page(path.substring(path.lastIndexOf('/') + 1));
                    }
            }
        }
        return text(404, "not found");
    }

    // ---- the SDK platform

    private Reply init() throws JSONException {
        JSONObject h5 = new JSONObject();
        for (String page : new String[]{"forgetpwd", "is_bind_phone", "server_desc", "privacy", "server_list", "help"}) {
            h5.put(page, ROOT + "/h5/" + page);
        }
        JSONObject data = new JSONObject();
        for (String page : new String[]{"login", "event", "quit", "order", "reg"}) {
            data.put(page, ROOT + "/h5/" + page);
        }
        data.put("partner", "10001")
                .put("notice", new JSONArray())
                .put("h5", h5)
                .put("ball", new JSONArray())
                .put("window", new JSONArray());
        merge(data, initExtra);
        return ok("", data);
    }

    private Reply login(Map<String, String> p) throws JSONException {
        Account a = accounts.get(p.get("account"));
        if (a == null) {
            return fail("账号不存在");
        }
        if (!a.password.equals(p.get("password"))) {
            return fail("密码错误!");
        }
        return loggedIn(a, false);
    }

    private Reply register(Map<String, String> p) throws JSONException {
        String account = p.get("account");
        if (account == null || account.isEmpty()) {
            account = newAccountName();
        } else if (accounts.containsKey(account)) {
            return fail("账号已存在");
        }
        return loggedIn(create(account, p.get("password")), true);
    }

    private Reply guest(Map<String, String> p) throws JSONException {
        String account = p.get("account");
        if (account == null || account.isEmpty()) {
            account = newAccountName();
        }
        Account a = accounts.get(account);
        return loggedIn(a != null ? a : create(account, null), true);
    }

    private Reply sendCode(String phone) throws JSONException {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail("手机号格式错误");
        }
        // No SMS is sent. The code is only stored, for lastSmsCode to hand to a test, whereas the
        // platform texts it to the phone.
        smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
        return ok("验证码已发送", null);
    }

    private Reply phoneLogin(Map<String, String> p) throws JSONException {
        if (!smsCodes.remove(p.get("phone"), p.get("code"))) {
            return fail("验证码错误");
        }
        String phone = p.get("phone");
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return loggedIn(a, false);
            }
        }
        Account a = create(accounts.containsKey(phone) ? newAccountName() : phone, null);
        a.phone = phone;
        return loggedIn(a, false);
    }

    private Reply bindPhone(Account a, Map<String, String> p) throws JSONException {
        if (!smsCodes.remove(p.get("phone"), p.get("code"))) {
            return fail("验证码错误");
        }
        a.phone = p.get("phone");
        return ok("绑定成功", null);
    }

    private Reply bindIdCard(Account a, Map<String, String> p) throws JSONException {
        String name = p.get("name");
        String idCard = p.get("id_card");
        if (name == null || name.trim().isEmpty()) {
            return fail("请输入真实姓名");
        }
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]")) {
            return fail("身份证号码格式错误");
        }
        a.idcard = idCard;
        return ok("绑定成功", null);
    }

    private Reply order(Account a, Map<String, String> p) throws JSONException {
        String osn = "LS" + (100000000 + nextOrder++);
        orders.add(osn);
        JSONObject data = new JSONObject()
                .put("osn", osn)
                .put("puid", a.uid)
                .put("order_sign", md5(osn + "&" + a.uid + "&" + p.get("dmoney") + "&" + p.get("doid")));
        merge(data, orderExtra);
        return ok("", data.toString());
    }

    private Reply crash(String data) throws JSONException {
        JSONObject report;
        try {
            report = new JSONObject(data == null ? "" : data);
        } catch (JSONException e) {
            return fail("report invalid");
        }
        return report.optString("error").isEmpty() ? fail("report empty") : ok("ok", null);
    }

    private Reply apk(String range) {
        int start = 0;
        int end = APK.length - 1;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(m.group(2)));
            }
            if (start > end) {
                Reply reply = new Reply(416, "application/vnd.android.package-archive", new byte[0]);
                reply.contentRange = "bytes */" + APK.length;
                return reply;
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(APK, start, part, 0, part.length);
            Reply reply = new Reply(206, "application/vnd.android.package-archive", part);
            reply.contentRange = "bytes " + start + "-" + end + "/" + APK.length;
            return reply;
        }
        return new Reply(200, "application/vnd.android.package-archive", APK.clone());
    }

    private Account create(String account, String password) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.account = account;
        a.password = password == null || password.isEmpty() ? digits(6) : password;
        accounts.put(account, a);
        return a;
    }

    private String newAccountName() {
        String name;
        do {
            name = "ls" + digits(8);
        } while (accounts.containsKey(name));
        return name;
    }

    private Reply loggedIn(Account a, boolean withPassword) throws JSONException {
        String token = md5(a.uid + ":" + random.nextLong() + ":" + System.nanoTime());
        tokens.put(token, a);
        boolean bindPhone = askPhone && a.phone.isEmpty();
        boolean bindId = askId && a.idcard.isEmpty();
        JSONObject data = new JSONObject()
                .put("uid", a.uid)
                .put("account", a.account);
        if (withPassword) {
            data.put("password", a.password);
        }
        data.put("token", token)
                .put("phone", a.phone)
                .put("idcard", a.idcard)
                .put("bind_phone", bindPhone ? 1 : 0)
                .put("bind_id", bindId ? 1 : 0)
                .put("force_phone", bindPhone && forceBinding ? 1 : 0)
                .put("force_id", bindId && forceBinding ? 1 : 0);
        return ok("登录成功", data);
    }

    // ---- helpers

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static Reply ok(String msg, Object data) throws JSONException {
        JSONObject json = new JSONObject().put("code", 0).put("msg", msg);
        if (data != null) {
            json.put("data", data);
        }
        return json(json);
    }

    private static Reply fail(String msg) throws JSONException {
        return json(new JSONObject().put("code", 1).put("msg", msg));
    }

    private static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8", bytes(json.toString()));
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", bytes(text));
    }

    private static Reply page(String name) {
        return new Reply(200, "text/html; charset=utf-8", bytes("<html><body>" + name + "</body></html>"));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes(s))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
