/*
 * Stand-in for the app's backend server: users, SMS codes (written to the log
 * as the SMS they stand in for), passwords, tokens, profile edits, head images, push client ids
 * (with the pushes that would go out through them) and the per-user sender addresses.
 */
package com.mivabex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Accounts {

    static final int CODE_REGISTER = 1;
    static final int CODE_FIND_PWD = 2;
    static final int CODE_BIND = 3;
    static final int CODE_EDIT_PHONE = 4;
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;
    private static final String TOKEN_LOST_MESSAGE = "您的登录已失效或账号已在其他设备登录，请重新验证手机号";

    static final class User {
        final int id;
        String phone;
        String password;
        String name;
        String address = "";
        int regionCode;
        String headUrl = "";
        String deviceName = "";
        String clientId = "";
        final List<Address> senders = new ArrayList<Address>();
        final List<String> pushes = new ArrayList<String>();

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
            this.name = phone;
        }
    }

    static final class Address {
        final int id;
        String name;
        String phone;
        String address;
        int regionCode;
        boolean isDefault;

        Address(int id) {
            this.id = id;
        }
    }

    private static final class Sms {
        final String code;
        final long expires;

        Sms(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Regions regions;
    private final Blobs blobs;
    private final Map<String, User> byPhone = new HashMap<String, User>();
    private final Map<String, User> byToken = new HashMap<String, User>();
    private final Map<String, Sms> codes = new HashMap<String, Sms>();
    private final Map<String, String> lastCode = new HashMap<String, String>();
    private int nextUserId = 1;
    private int nextAddressId = 1;
    private long lastPushTime;

    Accounts(Regions regions, Blobs blobs) {
        this.regions = regions;
        this.blobs = blobs;
    }

    // ---- lookups used by the other services ----

    /** The caller of a token call, or -32702. */
    User user(Call c) {
        User u = c.token == null ? null : byToken.get(c.token);
        if (u == null) {
            throw Call.fail(Call.TOKEN_LOST, TOKEN_LOST_MESSAGE);
        }
        return u;
    }

    User byPhone(String phone) {
        return phone == null ? null : byPhone.get(phone.trim());
    }

    /** Records the GeTui pass-through payload this user's device would get, and logs it. */
    void push(User u, String sign, JsonObject content) {
        long now = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = now;
        JsonObject payload = Call.obj("sign", sign, "time", now);
        if (content != null) {
            payload.add("content", content);
        }
        String json = Call.GSON.toJson(payload);
        u.pushes.add(json);
        StubServer.log("PUSH to " + u.phone + " (client_id " + (u.clientId.isEmpty() ? "none" : u.clientId) + "): " + json);
    }

    // ---- SMS codes and sessions ----

    JsonObject sendCode(Call c) {
        String phone = c.text("phone");
        int type = c.integer("type");
        if (!Call.isPhone(phone)) {
            throw Call.refuse("手机号码格式不正确，请重新输入");
        }
        boolean exists = byPhone.containsKey(phone);
        if (type == CODE_REGISTER && exists) {
            throw Call.refuse("该手机号已注册，请直接登录");
        } else if (type == CODE_FIND_PWD && !exists) {
            throw Call.refuse("该手机号尚未注册");
        } else if (type == CODE_EDIT_PHONE && exists) {
            throw Call.refuse("该手机号已被其他账号使用");
        } else if (type < CODE_REGISTER || type > CODE_EDIT_PHONE) {
            throw Call.refuse("验证码类型有误");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone + "#" + type, new Sms(code, System.currentTimeMillis() + CODE_TTL_MS));
        lastCode.put(phone, code);
        StubServer.log("SMS to " + phone + " (type " + type + "): 您的验证码是" + code + "，10分钟内有效。");
        return Call.ok();
    }

    private void checkCode(String phone, int type, String code) {
        Sms sms = codes.get(phone + "#" + type);
        if (sms == null) {
            throw Call.refuse("请先获取验证码");
        }
        if (System.currentTimeMillis() > sms.expires) {
            codes.remove(phone + "#" + type);
            throw Call.refuse("验证码已过期，请重新获取");
        }
        if (!sms.code.equals(code)) {
            throw Call.refuse("验证码错误");
        }
        codes.remove(phone + "#" + type);
    }

    private static void checkPassword(String password) {
        if (password.length() < 6 || password.length() > 20) {
            throw Call.refuse("密码长度应为6-20位");
        }
    }

    /** One session per user: a new token revokes the older ones ("logged in elsewhere"). */
    private String newToken(User u) {
        revokeTokens(u);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        String token = sb.toString();
        byToken.put(token, u);
        return token;
    }

    private void revokeTokens(User u) {
        for (Iterator<User> it = byToken.values().iterator(); it.hasNext(); ) {
            if (it.next() == u) {
                it.remove();
            }
        }
    }

    User addUser(String phone, String password) {
        User u = new User(nextUserId++, phone);
        u.password = password;
        byPhone.put(phone, u);
        return u;
    }

    /** Register (phone, code, password) or bind / SMS login (code, phone, name, address, region_code, device_name). */
    JsonObject bindPhone(Call c) {
        String phone = c.text("phone");
        String code = c.text("code");
        if (!Call.isPhone(phone)) {
            throw Call.refuse("手机号码格式不正确，请重新输入");
        }
        if (code.isEmpty()) {
            throw Call.refuse("验证码不能为空");
        }
        String password = c.str("password");
        if (password != null) {
            if (byPhone.containsKey(phone)) {
                throw Call.refuse("该手机号已注册，请直接登录");
            }
            checkPassword(password);
            checkCode(phone, CODE_REGISTER, code);
            User u = addUser(phone, password);
            StubServer.log("registered " + phone);
            return Call.obj("token", newToken(u), "name", u.name, "head_img_url", u.headUrl);
        }
        checkCode(phone, CODE_BIND, code);
        User u = byPhone.get(phone);
        if (u == null) {
            u = addUser(phone, null);
            StubServer.log("created " + phone + " by SMS bind");
        }
        // Only non-empty values overwrite: the re-verify screen sends name "", address "", region 0.
        String name = c.text("name");
        String address = c.text("address");
        if (!name.isEmpty()) {
            checkLength(name, 16, "姓名");
            u.name = name;
        }
        if (!address.isEmpty()) {
            checkLength(address, 80, "地址");
            u.address = address;
        }
        if (c.integer("region_code") != 0) {
            u.regionCode = c.integer("region_code");
        }
        if (!c.text("device_name").isEmpty()) {
            u.deviceName = c.text("device_name");
        }
        JsonObject profile = profile(u);
        profile.addProperty("token", newToken(u));
        return profile;
    }

    JsonObject login(Call c) {
        String phone = c.text("phone");
        String password = c.text("password");
        User u = byPhone.get(phone);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw Call.refuse("手机号或密码错误");
        }
        if (!c.text("device_name").isEmpty()) {
            u.deviceName = c.text("device_name");
        }
        return Call.obj("token", newToken(u), "name", u.name, "head_img_url", u.headUrl);
    }

    JsonObject findPwd(Call c) {
        String phone = c.text("phone");
        String password = c.text("password");
        User u = byPhone.get(phone);
        if (u == null) {
            throw Call.refuse("该手机号尚未注册");
        }
        checkPassword(password);
        checkCode(phone, CODE_FIND_PWD, c.text("code"));
        u.password = password;
        revokeTokens(u);
        return Call.ok();
    }

    JsonObject userExist(Call c) {
        return Call.obj("exit", byPhone.containsKey(c.text("phone")) ? 1 : 0);
    }

    // ---- profile ----

    JsonObject profile(User u) {
        return Call.obj("name", u.name, "phone", u.phone, "address", u.address,
                "region_code", regions.pathCode(u.regionCode), "region_name", regions.name(u.regionCode),
                "head_img_url", u.headUrl);
    }

    private static void checkLength(String value, int max, String what) {
        if (value.length() > max) {
            throw Call.refuse(what + "不能超过" + max + "个字");
        }
    }

    /** Partial update: absent or empty strings and region_code 0 leave a value unchanged. */
    JsonObject editInfo(Call c) {
        User u = user(c);
        String name = c.text("name");
        String address = c.text("address");
        checkLength(name, 16, "姓名");
        checkLength(address, 80, "地址");
        if (!name.isEmpty()) {
            u.name = name;
        }
        if (!address.isEmpty()) {
            u.address = address;
        }
        if (c.integer("region_code") != 0) {
            u.regionCode = c.integer("region_code");
        }
        return Call.ok();
    }

    JsonObject editName(Call c) {
        User u = user(c);
        String name = c.need("name", "姓名");
        checkLength(name, 16, "姓名");
        u.name = name;
        return Call.ok();
    }

    JsonObject editPhone(Call c) {
        User u = user(c);
        String phone = c.text("phone");
        if (!Call.isPhone(phone)) {
            throw Call.refuse("手机号码格式不正确，请重新输入");
        }
        if (byPhone.containsKey(phone)) {
            throw Call.refuse("该手机号已被其他账号使用");
        }
        checkCode(phone, CODE_EDIT_PHONE, c.text("code"));
        byPhone.remove(u.phone);
        u.phone = phone;
        byPhone.put(phone, u);
        return Call.ok();
    }

    JsonObject editPwd(Call c) {
        User u = user(c);
        String oldPwd = c.text("old_pwd");
        String newPwd = c.text("new_pwd");
        if (u.password == null || !u.password.equals(oldPwd)) {
            throw Call.fail(Call.WRONG_OLD_PASSWORD, "旧密码输入有误，请重新输入");
        }
        checkPassword(newPwd);
        u.password = newPwd;
        revokeTokens(u);
        return Call.ok();
    }

    JsonObject uploadHeadImg(Call c) {
        User u = user(c);
        String format = c.text("img_format").toLowerCase();
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(c.need("img_str", "图片"));
        } catch (IllegalArgumentException e) {
            throw Call.refuse("图片数据有误");
        }
        if (bytes.length == 0) {
            throw Call.refuse("图片数据有误");
        }
        String ext = format.equals("png") ? "png" : "jpg";
        u.headUrl = c.base + blobs.put("head", ext, bytes, ext.equals("png") ? "image/png" : "image/jpeg");
        return Call.obj("url", u.headUrl);
    }

    JsonObject updateClientId(Call c) {
        User u = user(c);
        u.clientId = c.text("client_id");
        return new JsonObject();
    }

    // ---- sender addresses ----

    private Address address(User u, int id) {
        for (Address a : u.senders) {
            if (a.id == id) {
                return a;
            }
        }
        throw Call.refuse("该地址不存在");
    }

    private void fill(Address a, Call c) {
        a.name = c.need("name", "姓名");
        a.phone = c.need("phone", "电话");
        a.address = c.need("address", "地址");
        checkLength(a.name, 16, "姓名");
        checkLength(a.address, 80, "地址");
        a.regionCode = c.integer("region_code");
    }

    JsonObject addSender(Call c) {
        User u = user(c);
        Address a = new Address(nextAddressId);
        fill(a, c);
        nextAddressId++;
        a.isDefault = u.senders.isEmpty();
        u.senders.add(a);
        return Call.obj("id", a.id);
    }

    JsonObject editSender(Call c) {
        User u = user(c);
        Address a = address(u, c.integer("id"));
        fill(a, c);
        if (c.integer("is_default") == 1) {
            for (Address other : u.senders) {
                other.isDefault = other == a;
            }
        }
        return Call.ok();
    }

    JsonObject delSender(Call c) {
        User u = user(c);
        u.senders.remove(address(u, c.integer("id")));
        return Call.ok();
    }

    JsonObject listSender(Call c) {
        User u = user(c);
        JsonArray list = new JsonArray();
        for (Address a : u.senders) {
            list.add(addressJson(a.id, a.name, a.phone, a.address, a.regionCode, a.isDefault, ""));
        }
        return Call.obj("sender_list", list);
    }

    /** AddressModel on the wire; code is the "p-c-a" path as the app's city picker writes it. */
    JsonObject addressJson(int id, String name, String phone, String address, int regionCode, boolean isDefault, String headUrl) {
        return Call.obj("id", id, "name", name, "phone", phone, "address", address,
                "code", regions.pathCode(regionCode), "city", regions.name(regionCode),
                "is_default", isDefault ? 1 : 0, "head_url", headUrl);
    }

    // ---- for tests ----

    String lastSmsCode(String phone) {
        return lastCode.get(phone);
    }

    List<String> takePushes(String phone) {
        User u = byPhone(phone);
        if (u == null) {
            return new ArrayList<String>();
        }
        List<String> out = new ArrayList<String>(u.pushes);
        u.pushes.clear();
        return out;
    }
}
