/*
 * Stand-in for the app's backend server: one JSON-RPC call as the app sends it
 * (POST {jsonrpc, id, params} to a path, ?token= in the URL, version in X-UA-BBT-Device), with the
 * helpers the stand-in's services use to read params and build results and errors.
 */
package com.mivabex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Call {

    /** The token is missing, unknown or revoked; the app opens its re-verify dialog with the message. */
    static final int TOKEN_LOST = -32702;
    /** edit_pwd: the old password is wrong. */
    static final int WRONG_OLD_PASSWORD = -32708;
    /** JSON-RPC: the body is not JSON. */
    static final int PARSE_ERROR = -32700;
    /** JSON-RPC: no such method (path). */
    static final int NO_METHOD = -32601;
    /** Any refused request; the app toasts the message. */
    static final int REFUSED = -32600;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Pattern DEVICE = Pattern.compile("C-Android-(\\d+)-MOB");

    final String path;
    final JsonObject params;
    /** Raw ?token= value (or the form field of an upload); null when absent, empty or "null". */
    final String token;
    /** Version code from X-UA-BBT-Device, 0 when absent. */
    final int clientVersion;
    /** Origin the client used to reach us, e.g. http://host:port; URLs handed out are built on it. */
    final String base;

    Call(String path, JsonObject params, String token, String device, String base) {
        this.path = path;
        this.params = params == null ? new JsonObject() : params;
        this.token = token == null || token.isEmpty() || token.equals("null") ? null : token;
        int version = 0;
        if (device != null) {
            Matcher m = DEVICE.matcher(device.trim());
            if (m.matches()) {
                try {
                    version = Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                    version = 0;
                }
            }
        }
        this.clientVersion = version;
        this.base = base;
    }

    /** String param, null when absent or JSON null. */
    String str(String key) {
        JsonElement e = params.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** String param trimmed, "" when absent. */
    String text(String key) {
        String s = str(key);
        return s == null ? "" : s.trim();
    }

    /** Required non-empty string param. */
    String need(String key, String what) {
        String s = text(key);
        if (s.isEmpty()) {
            throw fail(REFUSED, what + "不能为空");
        }
        return s;
    }

    int integer(String key) {
        return (int) number(key);
    }

    long number(String key) {
        String s = str(key);
        if (s == null || s.isEmpty()) {
            return 0;
        }
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw fail(REFUSED, "参数" + key + "格式有误");
        }
    }

    double dbl(String key) {
        String s = str(key);
        if (s == null || s.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw fail(REFUSED, "参数" + key + "格式有误");
        }
    }

    JsonArray array(String key) {
        JsonElement e = params.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** An API error: sent as error{code, message} with HTTP 200. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Failure fail(int code, String message) {
        return new Failure(code, message);
    }

    static Failure refuse(String message) {
        return new Failure(REFUSED, message);
    }

    /** JSON object from key/value pairs; values go through Gson, JsonElements as they are. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** ResultResponse of the app: {"result":1}. */
    static JsonObject ok() {
        return obj("result", 1);
    }

    /** Time as the app shows it verbatim (create_time of orders, route times). */
    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
