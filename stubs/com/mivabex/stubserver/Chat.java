/*
 * Stand-in for the app's backend server: the chat of each order between its
 * customers (character 1) and its courier (character 2): sending, the not-yet-confirmed courier
 * messages per user with their confirmation, history pages, and the NEW_MESSAGE push a courier's
 * message would cause.
 */
package com.mivabex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Chat {

    static final int CUSTOMER = 1;
    static final int COURIER = 2;
    static final int TEXT = 1;
    static final int VOICE = 2;

    private static final class Message {
        int id;
        int orderId;
        int character;
        int type;
        String text;
        String voiceUrl;
        int voiceTime;
        long createTime;
        String headUrl;
    }

    private final Accounts accounts;
    private final Orders orders;
    private final List<Message> messages = new ArrayList<Message>();
    /** "userId#orderId" -> highest courier message id that user confirmed. */
    private final Map<String, Integer> confirmed = new HashMap<String, Integer>();
    private int nextId = 1;
    private long lastTime;

    Chat(Accounts accounts, Orders orders) {
        this.accounts = accounts;
        this.orders = orders;
    }

    private Message store(int orderId, int character, int type, String text, String voiceUrl, int voiceTime, String headUrl) {
        Message m = new Message();
        m.id = nextId++;
        m.orderId = orderId;
        m.character = character;
        m.type = type;
        m.text = text;
        m.voiceUrl = voiceUrl;
        m.voiceTime = voiceTime;
        m.createTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = m.createTime;
        m.headUrl = headUrl;
        messages.add(m);
        return m;
    }

    private static JsonObject json(Message m) {
        return Call.obj("id", m.id, "order_id", m.orderId, "character", m.character, "message_type", m.type,
                "text_message", m.text, "voice_url", m.voiceUrl, "voice_time", m.voiceTime,
                "create_time", m.createTime, "head_url", m.headUrl);
    }

    private int confirmedId(Accounts.User u, int orderId) {
        Integer id = confirmed.get(u.id + "#" + orderId);
        return id == null ? 0 : id;
    }

    private void confirm(Accounts.User u, int orderId, int id) {
        if (id > confirmedId(u, orderId)) {
            confirmed.put(u.id + "#" + orderId, id);
        }
    }

    /** A courier's message to the order's chat (for tests standing in for the courier app). */
    int courierSays(Orders.Order o, int type, String text, String voiceUrl, int voiceTime, String base) {
        if (o.courier == null) {
            throw new IllegalStateException("order " + o.id + " has no courier yet");
        }
        Message m = store(o.id, COURIER, type, text, voiceUrl, voiceTime, Places.headUrl(base, o.courier));
        StubServer.log("courier " + o.courier.name + " on order " + o.id + ": " + (type == VOICE ? "[voice " + voiceUrl + "]" : text));
        for (Accounts.User u : orders.parties(o)) {
            accounts.push(u, "NEW_MESSAGE", Call.obj("order_id", o.id, "identity", Orders.identity(o, u)));
        }
        return m.id;
    }

    // ---- API ----

    JsonObject add(Call c) {
        Accounts.User u = accounts.user(c);
        Orders.Order o = orders.visible(c.integer("order_id"), u);
        int type = c.integer("message_type");
        String text = c.text("text_message");
        String voiceUrl = c.text("voice_url");
        if (type == TEXT && text.isEmpty()) {
            throw Call.refuse("消息内容不能为空");
        } else if (type == VOICE && voiceUrl.isEmpty()) {
            throw Call.refuse("语音文件不能为空");
        } else if (type != TEXT && type != VOICE) {
            throw Call.refuse("消息类型有误");
        }
        Message m = store(o.id, CUSTOMER, type, type == TEXT ? text : "", type == VOICE ? voiceUrl : "",
                type == VOICE ? c.integer("voice_time") : 0, u.headUrl);
        StubServer.log(u.phone + " on order " + o.id + ": " + (type == VOICE ? "[voice " + voiceUrl + "]" : text));
        return Call.obj("id", m.id, "create_time", m.createTime);
    }

    /** Every courier message in the caller's orders that the caller has not confirmed yet. */
    JsonObject getList(Call c) {
        Accounts.User u = accounts.user(c);
        List<Message> out = new ArrayList<Message>();
        for (Message m : messages) {
            Orders.Order o = orders.order(m.orderId);
            if (m.character == COURIER && Orders.identity(o, u) != null && m.id > confirmedId(u, m.orderId)) {
                out.add(m);
            }
        }
        JsonArray list = new JsonArray();
        for (Message m : out) {
            list.add(json(m));
        }
        return Call.obj("message_list", list);
    }

    /** confirm:[{id, order_id}]: everything up to id in that order is delivered. */
    JsonObject confirm(Call c) {
        Accounts.User u = accounts.user(c);
        for (JsonElement e : c.array("confirm")) {
            JsonObject ack = e.getAsJsonObject();
            confirm(u, ack.get("order_id").getAsInt(), ack.get("id").getAsInt());
        }
        return Call.ok();
    }

    /** Up to page_num messages of the order older than message_id (-1: the latest), oldest first. */
    JsonObject history(Call c) {
        Accounts.User u = accounts.user(c);
        Orders.Order o = orders.visible(c.integer("order_id"), u);
        int before = c.integer("message_id") <= 0 ? Integer.MAX_VALUE : c.integer("message_id");
        int pageNum = c.integer("page_num") <= 0 ? 10 : c.integer("page_num");
        List<Message> page = new ArrayList<Message>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < pageNum; i--) {
            Message m = messages.get(i);
            if (m.orderId == o.id && m.id < before) {
                page.add(0, m);
            }
        }
        JsonArray list = new JsonArray();
        for (Message m : page) {
            list.add(json(m));
        }
        return Call.obj("message_list", list);
    }
}
