/*
 * Stand-in for the app's backend server. An HTTP server on loopback only, on the JDK's
 * com.sun.net.httpserver and Gson, with all state in memory: it answers the app's JSON-RPC style
 * POSTs (HTTP 200, {jsonrpc, id, result | error{code, message}}), takes the voice upload, serves
 * uploaded files, express icons and the upgrade package over http, and lets tests act for the
 * couriers and read the SMS codes and pushes it stands in for. Run alone: java
 * com.mivabex.stubserver.StubServer PORT [LATEST_VERSION_CODE LATEST_VERSION_NAME
 * [REQUIRED_VERSION_CODE]].
 */
package com.mivabex.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Binds the JDK HttpServer to the loopback address and serves GET and HEAD from the blob store.
 * Each POST is routed by path through dispatch to Accounts, Orders, Places or Chat. The result, or
 * a Call.Failure, is wrapped in a JSON-RPC envelope and sent with HTTP 200; any other
 * RuntimeException gives a plain-text 500. Dispatch, upload and every test hook run under one
 * lock, so only one request at a time touches the in-memory state, even though requests arrive on
 * a cached pool of daemon threads. A POST body that is not JSON gets a parse error with id 0.
 * /customer/upload_file is parsed as multipart instead, and a token part takes precedence over the
 * query-string token. While noResultPath is set, calls to that path still take effect but reply
 * with a null result. The upgrade package is a zip holding one text entry, stored again under a
 * path built from the latest version code each time that version is set.
 */
public class StubServer {

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");

    private final Object lock = new Object();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Blobs blobs = new Blobs();
    private final Regions regions = new Regions();
    private final Places places = new Places();
    private final Accounts accounts = new Accounts(regions, blobs);
    private final Orders orders = new Orders(accounts, places);
    private final Chat chat = new Chat(accounts, orders);
    private final List<String> feedback = new ArrayList<String>();
    private final List<String> reports = new ArrayList<String>();
    private int latestVersionCode;
    private String latestVersionName = "";
    private int requiredVersionCode;

    /** Binds a loopback port (0 = pick one); call start() to serve. */
    public StubServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (RuntimeException e) {
                    log("internal error on " + ex.getRequestURI() + ": " + e);
                    e.printStackTrace();
                    send(ex, 500, "text/plain; charset=utf-8", "internal error".getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        blobs.putAt(apkPath(), apk(), "application/vnd.android.package-archive");
    }

    public void start() {
        server.start();
        log("listening on " + getBaseUrl());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://<loopback>:<port>, the value for the app's host/custom.txt. */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    static void log(String message) {
        System.out.println("[stubserver] " + message);
    }

    // ---- settings and hooks for tests (standing in for the operator and the couriers) ----

    /** The version the update check compares X-UA-BBT-Device with; older clients get an optional upgrade. */
    public void setLatestVersion(int versionCode, String versionName) {
        synchronized (lock) {
            latestVersionCode = versionCode;
            latestVersionName = versionName == null ? "" : versionName;
            blobs.putAt(apkPath(), apk(), "application/vnd.android.package-archive");
        }
    }

    /** Clients below this version code must upgrade (forced dialog). */
    public void setRequiredVersion(int versionCode) {
        synchronized (lock) {
            requiredVersionCode = versionCode;
        }
    }

    /** The last SMS code sent to a phone (any type), or null. */
    public String lastSmsCode(String phone) {
        synchronized (lock) {
            return accounts.lastSmsCode(phone);
        }
    }

    /** A registered user with a password, as if registered earlier. */
    public void addUser(String phone, String password) {
        synchronized (lock) {
            if (accounts.byPhone(phone) != null) {
                throw new IllegalStateException(phone + " exists");
            }
            accounts.addUser(phone, password);
        }
    }

    /** Whether a new order goes at once to the nearest courier of its company (default true). */
    public void setAutoMatch(boolean autoMatch) {
        synchronized (lock) {
            orders.autoMatch = autoMatch;
        }
    }

    /** Id of the newest order, 0 when none. */
    public int lastOrderId() {
        synchronized (lock) {
            return orders.lastOrderId();
        }
    }

    /** The parameters the order was placed with. */
    public JsonObject placedOrder(int orderId) {
        synchronized (lock) {
            return existing(orderId).placed.deepCopy();
        }
    }

    /** The nearest courier of the order's company (at any distance) accepts it; false if the company has none. */
    public boolean acceptOrder(int orderId) {
        synchronized (lock) {
            return orders.match(existing(orderId), true);
        }
    }

    /** Courier side: 1 picked up, 2 delivering, 3 signed, 4 exception, 5 cancelled; adds a route (message or a default). */
    public void setOrderStatus(int orderId, int status, String routeMessage) {
        synchronized (lock) {
            orders.setStatus(existing(orderId), status, routeMessage);
        }
    }

    public void addRoute(int orderId, String message) {
        synchronized (lock) {
            orders.addRoute(existing(orderId), message);
        }
    }

    /** The order's courier writes in its chat; returns the message id. */
    public int courierMessage(int orderId, String text) {
        synchronized (lock) {
            return chat.courierSays(existing(orderId), Chat.TEXT, text, "", 0, getBaseUrl());
        }
    }

    /** The order's courier sends a voice message (AMR bytes, served back over http); returns the message id. */
    public int courierVoice(int orderId, byte[] amr, int seconds) {
        synchronized (lock) {
            String url = getBaseUrl() + blobs.put("voice", "amr", amr, "audio/amr");
            return chat.courierSays(existing(orderId), Chat.VOICE, "", url, seconds, getBaseUrl());
        }
    }

    /** The GeTui payloads (JSON) sent to a user since the last call, oldest first. */
    public List<String> takePushes(String phone) {
        synchronized (lock) {
            return accounts.takePushes(phone);
        }
    }

    /** The GeTui client id a user's app bound last (update_client_id), "" when none. */
    public String clientId(String phone) {
        synchronized (lock) {
            return accounts.byPhone(phone).clientId;
        }
    }

    /** "orderId:printerId" per cloud print. */
    public List<String> printJobs() {
        synchronized (lock) {
            return orders.printJobs();
        }
    }

    /** "content | contact" per feedback. */
    public List<String> feedback() {
        synchronized (lock) {
            return new ArrayList<String>(feedback);
        }
    }

    /** "behavior: content" / "crash: content" per report. */
    public List<String> reports() {
        synchronized (lock) {
            return new ArrayList<String>(reports);
        }
    }

    /** Calls of this path still take effect but answer with no result object (null: none does). */
    public volatile String noResultPath;

    private Orders.Order existing(int orderId) {
        Orders.Order o = orders.order(orderId);
        if (o == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        return o;
    }

    // ---- http ----

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (method.equals("GET") || method.equals("HEAD")) {
            Blobs.Blob blob = blobs.get(path);
            if (blob == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, blob.type, method.equals("HEAD") ? null : blob.bytes);
            }
            return;
        }
        if (!method.equals("POST")) {
            send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null || host.isEmpty() ? getBaseUrl() : "http://" + host;
        String token = query(ex.getRequestURI().getRawQuery(), "token");
        String device = ex.getRequestHeaders().getFirst("X-UA-BBT-Device");
        JsonObject reply;
        if (path.equals("/customer/upload_file")) {
            reply = upload(body, ex.getRequestHeaders().getFirst("Content-Type"), token, device, base);
        } else {
            reply = rpc(path, body, token, device, base);
        }
        send(ex, 200, "application/json; charset=utf-8", Call.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String query(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonObject envelope(long id, JsonObject result, Call.Failure error) {
        JsonObject o = Call.obj("jsonrpc", "2.0", "id", id);
        if (error != null) {
            o.add("error", Call.obj("code", error.code, "message", error.getMessage()));
        } else {
            o.add("result", result);
        }
        return o;
    }

    private JsonObject rpc(String path, byte[] body, String token, String device, String base) {
        long id = 0;
        JsonObject params = new JsonObject();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            try {
                JsonObject request = JsonParser.parseString(text).getAsJsonObject();
                JsonElement idElement = request.get("id");
                if (idElement != null && !idElement.isJsonNull()) {
                    id = idElement.getAsLong();
                }
                if (request.has("params") && request.get("params").isJsonObject()) {
                    params = request.getAsJsonObject("params");
                }
            } catch (RuntimeException e) {
                log("POST " + path + " -> not JSON");
                return envelope(0, null, Call.fail(Call.PARSE_ERROR, "请求数据格式有误"));
            }
        }
        Call call = new Call(path, params, token, device, base);
        try {
            JsonObject result;
            synchronized (lock) {
                result = dispatch(call);
            }
            log("POST " + path + " " + params + " -> " + result);
            return envelope(id, path.equals(noResultPath) ? null : result, null);
        } catch (Call.Failure f) {
            log("POST " + path + " " + params + " -> error " + f.code + " " + f.getMessage());
            return envelope(id, null, f);
        }
    }

    private JsonObject dispatch(Call c) {
        switch (c.path) {
            case "/customer/mine/send_code": return accounts.sendCode(c);
            case "/customer/mine/bind_phone": return accounts.bindPhone(c);
            case "/customer/mine/login": return accounts.login(c);
            case "/customer/mine/find_pwd": return accounts.findPwd(c);
            case "/customer/mine/user_exist": return accounts.userExist(c);
            case "/customer/mine/edit_info": return accounts.editInfo(c);
            case "/customer/mine/edit_name": return accounts.editName(c);
            case "/customer/mine/edit_phone": return accounts.editPhone(c);
            case "/customer/mine/edit_pwd": return accounts.editPwd(c);
            case "/customer/mine/upload_head_img": return accounts.uploadHeadImg(c);
            case "/customer/mine/update_client_id": return accounts.updateClientId(c);
            case "/customer/mine/add_sender": return accounts.addSender(c);
            case "/customer/mine/edit_sender": return accounts.editSender(c);
            case "/customer/mine/del_sender": return accounts.delSender(c);
            case "/customer/mine/list_sender": return accounts.listSender(c);
            case "/customer/order/new": return orders.create(c);
            case "/customer/order/list": return orders.list(c);
            case "/customer/order/info": return orders.info(c);
            case "/customer/order/response": return orders.response(c);
            case "/customer/order/cancel": return orders.cancel(c);
            case "/customer/order/cloud_print": return orders.cloudPrint(c);
            case "/customer/order/list_company": accounts.user(c); return places.listCompany(c);
            case "/customer/order/matching_postman": return places.matchingPostman(c);
            case "/customer/message/add": return chat.add(c);
            case "/customer/message/get_list": return chat.getList(c);
            case "/customer/message/confirm": return chat.confirm(c);
            case "/customer/message/history": return chat.history(c);
            case "/customer/mine/search_express": return orders.searchExpress(c);
            case "/customer/mine/search_order_version": return versionCheck(c);
            case "/customer/mine/feedback": return addFeedback(c);
            case "/customer/logger/behavior": return report(c, "behavior");
            case "/customer/logger/crash": return report(c, "crash");
            default: throw Call.fail(Call.NO_METHOD, "接口不存在");
        }
    }

    // ---- upload (multipart: file, token, file_type) ----

    private JsonObject upload(byte[] body, String contentType, String urlToken, String device, String base) {
        Map<String, byte[]> parts = multipart(body, contentType == null ? "" : contentType);
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8).trim() : urlToken;
        String fileType = parts.containsKey("file_type") ? new String(parts.get("file_type"), StandardCharsets.UTF_8).trim() : "";
        Call call = new Call("/customer/upload_file", null, token, device, base);
        try {
            String url;
            synchronized (lock) {
                accounts.user(call);
                byte[] file = parts.get("file");
                if (file == null || file.length == 0) {
                    throw Call.refuse("上传文件不能为空");
                }
                url = base + (fileType.equals("voice") ? blobs.put("voice", "amr", file, "audio/amr")
                        : blobs.put("file", "bin", file, "application/octet-stream"));
            }
            log("upload " + fileType + " (" + parts.get("file").length + " bytes) -> " + url);
            return envelope(0, Call.obj("url", url), null);
        } catch (Call.Failure f) {
            log("upload -> error " + f.code + " " + f.getMessage());
            return envelope(0, null, f);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher m = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (m.find()) {
                int from = headersEnd + 4;
                parts.put(m.group(1), Arrays.copyOfRange(body, from, Math.max(from, next - 2)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- version, feedback, reports ----

    private String apkPath() {
        return "/static/apk/tang-" + latestVersionCode + ".apk";
    }

    /** The upgrade package the version check points to: a zip standing in for the APK. */
    private byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in upgrade package, version " + latestVersionName + " (" + latestVersionCode + ")\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** type 1: up to date, 2: optional upgrade, 3: required (below setRequiredVersion). */
    private JsonObject versionCheck(Call c) {
        int type = c.clientVersion >= latestVersionCode ? 1 : c.clientVersion >= requiredVersionCode ? 2 : 3;
        String description = type == 1 ? "" : "新版本V" + latestVersionName + "已发布，建议立即升级";
        return Call.obj("upgrade_info", Call.obj("type", type, "url", c.base + apkPath(), "description", description,
                "version_code", latestVersionCode, "version_name", latestVersionName));
    }

    private JsonObject addFeedback(Call c) {
        String content = c.need("content", "反馈内容");
        if (content.length() > 100) {
            throw Call.refuse("反馈内容不能超过100个字");
        }
        feedback.add(content + " | " + c.text("phone"));
        log("feedback: " + content + " | " + c.text("phone"));
        return Call.ok();
    }

    private JsonObject report(Call c, String kind) {
        accounts.user(c);
        reports.add(kind + ": " + c.need("content", "内容"));
        return Call.ok();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = new StubServer(port);
        if (args.length > 2) {
            s.setLatestVersion(Integer.parseInt(args[1]), args[2]);
        }
        if (args.length > 3) {
            s.setRequiredVersion(Integer.parseInt(args[3]));
        }
        s.start();
    }
}
