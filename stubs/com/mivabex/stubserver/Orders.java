/*
 * Stand-in for the app's backend server: orders with generated mail numbers,
 * the nearest courier of the chosen company matched to a new order, statuses and routes (with the
 * ROUTE/STATUS pushes they would cause), order lists by type and last_id, detail, cancel, cloud
 * print and the express tracking query, answered from these orders.
 */
package com.mivabex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps every order in memory in creation order, with ids from a counter and random-digit mail
 * numbers that a set keeps unique. create builds an order from the call's parameters and, while
 * autoMatch is on, gives it to the nearest courier of its company within the radius. match,
 * setStatus and addRoute each put a route entry at the front of the list, then push STATUS and/or
 * ROUTE to the sender and to the receiver when that receiver is registered. cancel changes the
 * status and adds a route but pushes nothing. list walks newest first, skips ids at or above
 * last_id, and returns at most ten.
 */
final class Orders {

    static final int WAITING = 0;
    static final int IN_TRANSIT = 1;
    static final int DELIVERING = 2;
    static final int SIGNED = 3;
    static final int EXCEPTION = 4;
    static final int CANCELLED = 5;
    private static final int PAGE = 10;

    static final class Order {
        int id;
        String mailNum;
        String orderNum;
        long created;
        Accounts.User sender;
        String senderName;
        String senderPhone;
        String senderAddress;
        int senderRegion;
        String receiverName;
        String receiverPhone;
        String receiverAddress;
        int receiverRegion;
        String remark;
        double lat;
        double lng;
        /** The parameters it was placed with. */
        JsonObject placed;
        String goodsName;
        int goodsNumber;
        Places.Company company;
        Places.Courier courier;
        int status;
        /** [time, message], newest first. */
        final List<String[]> routes = new ArrayList<String[]>();
    }

    private final Accounts accounts;
    private final Places places;
    private final SecureRandom random = new SecureRandom();
    private final List<Order> orders = new ArrayList<Order>();
    private final Set<String> mailNums = new HashSet<String>();
    private final List<String> printJobs = new ArrayList<String>();
    private int nextId = 1;
    boolean autoMatch = true;

    Orders(Accounts accounts, Places places) {
        this.accounts = accounts;
        this.places = places;
    }

    // ---- lookups ----

    Order order(int id) {
        for (Order o : orders) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    /** "SENDER", "RECEIVER" (matched by phone) or null when the order is not the user's. */
    static String identity(Order o, Accounts.User u) {
        if (o.sender == u) {
            return "SENDER";
        }
        return o.receiverPhone.equals(u.phone) ? "RECEIVER" : null;
    }

    /** An order the caller may see, or a refusal. */
    Order visible(int id, Accounts.User u) {
        Order o = order(id);
        if (o == null || identity(o, u) == null) {
            throw Call.refuse("运单不存在");
        }
        return o;
    }

    private Order ownSent(int id, Accounts.User u) {
        Order o = visible(id, u);
        if (o.sender != u) {
            throw Call.refuse("只有寄件人可以操作该运单");
        }
        return o;
    }

    /** The users a change of this order reaches: the sender, and the receiver if registered. */
    List<Accounts.User> parties(Order o) {
        List<Accounts.User> list = new ArrayList<Accounts.User>();
        list.add(o.sender);
        Accounts.User receiver = accounts.byPhone(o.receiverPhone);
        if (receiver != null && receiver != o.sender) {
            list.add(receiver);
        }
        return list;
    }

    // ---- changes (API and courier side) ----

    private String newMailNum(Places.Company c) {
        String prefix = c.mailPrefix == null ? "" : c.mailPrefix;
        int length = Math.max(c.mailLength, prefix.length() + 6);
        while (true) {
            StringBuilder sb = new StringBuilder(prefix);
            while (sb.length() < length) {
                sb.append(random.nextInt(10));
            }
            if (mailNums.add(sb.toString())) {
                return sb.toString();
            }
        }
    }

    private void route(Order o, String message) {
        o.routes.add(0, new String[] {Call.time(System.currentTimeMillis()), message});
    }

    private void notifyParties(Order o, String sign, String message) {
        for (Accounts.User u : parties(o)) {
            JsonObject content = Call.obj("order_id", o.id, "identity", identity(o, u), "status", o.status,
                    "company", o.company.name, "message", message, "lat", o.lat, "lng", o.lng);
            if (o.courier != null) {
                content.addProperty("name", o.courier.name);
                content.addProperty("phone", o.courier.phone);
                content.addProperty("job_num", o.courier.jobNum);
                content.addProperty("lat", o.courier.lat);
                content.addProperty("lng", o.courier.lng);
            }
            accounts.push(u, sign, content);
        }
    }

    /** Gives the order to the nearest courier of its company; false when there is none. */
    boolean match(Order o, boolean anyDistance) {
        if (o.courier != null || o.status != WAITING) {
            return o.courier != null;
        }
        Places.Courier c = places.nearest(o.company.id, o.lat, o.lng, anyDistance);
        if (c == null) {
            return false;
        }
        o.courier = c;
        String message = "快递员" + c.name + "（工号" + c.jobNum + "，电话" + c.phone + "）已接单，正在赶来取件";
        route(o, message);
        StubServer.log("order " + o.id + " accepted by courier " + c.id + " " + c.name);
        notifyParties(o, "STATUS", message);
        notifyParties(o, "ROUTE", message);
        return true;
    }

    void setStatus(Order o, int status, String message) {
        if (status < WAITING || status > CANCELLED) {
            throw new IllegalArgumentException("status " + status);
        }
        if (message == null || message.isEmpty()) {
            message = status == IN_TRANSIT ? "快递员已取件，快件运输中"
                    : status == DELIVERING ? "快件正在派送中" + (o.courier == null ? "" : "，派送员" + o.courier.name + "，电话" + o.courier.phone)
                    : status == SIGNED ? "快件已签收，签收人：" + o.receiverName
                    : status == EXCEPTION ? "快件异常，请联系快递员"
                    : status == CANCELLED ? "运单已取消" : "等待快递员接单";
        }
        o.status = status;
        route(o, message);
        StubServer.log("order " + o.id + " status " + status + ": " + message);
        notifyParties(o, "STATUS", message);
        notifyParties(o, "ROUTE", message);
    }

    void addRoute(Order o, String message) {
        route(o, message);
        notifyParties(o, "ROUTE", message);
    }

    List<String> printJobs() {
        return new ArrayList<String>(printJobs);
    }

    int lastOrderId() {
        return nextId - 1;
    }

    // ---- JSON ----

    private JsonObject postman(Order o, String base) {
        Places.Courier c = o.courier;
        return Call.obj("id", c.id, "name", c.name, "phone", c.phone, "head_img_url", Places.headUrl(base, c),
                "lat", c.lat, "lng", c.lng, "job_num", c.jobNum, "company", o.company.name);
    }

    private JsonArray routes(Order o) {
        JsonArray list = new JsonArray();
        for (String[] r : o.routes) {
            list.add(Call.obj("time", r[0], "message", r[1]));
        }
        return list;
    }

    private JsonObject item(Order o, Accounts.User u, String base) {
        JsonObject item = Call.obj("id", o.id, "status", o.status, "create_time", Call.time(o.created),
                "mail_num", o.mailNum, "identity", identity(o, u), "goods_name", o.goodsName);
        if (o.courier != null) {
            item.add("postman_info", postman(o, base));
        }
        return item;
    }

    private JsonObject detail(Order o, Accounts.User u, String base) {
        Accounts.User receiver = accounts.byPhone(o.receiverPhone);
        JsonObject d = item(o, u, base);
        d.addProperty("type", 0);
        d.addProperty("order_num", o.orderNum);
        d.addProperty("remark", o.remark);
        d.add("sender", accounts.addressJson(0, o.senderName, o.senderPhone, o.senderAddress, o.senderRegion, false, o.sender.headUrl));
        d.add("receiver", accounts.addressJson(0, o.receiverName, o.receiverPhone, o.receiverAddress, o.receiverRegion, false,
                receiver == null ? "" : receiver.headUrl));
        d.add("goods", Call.obj("name", o.goodsName, "weiht", 0, "number", o.goodsNumber, "mark", o.remark));
        d.add("routing_info", routes(o));
        return d;
    }

    // ---- API ----

    JsonObject create(Call c) {
        Accounts.User u = accounts.user(c);
        int companyId = c.integer("company_id") == 0 ? 1 : c.integer("company_id");
        Places.Company company = places.company(companyId);
        if (company == null) {
            throw Call.refuse("不支持该快递公司");
        }
        Order o = new Order();
        o.senderName = c.need("sender_name", "寄件人姓名");
        o.senderPhone = c.need("sender_phone", "寄件人电话");
        o.senderAddress = c.need("sender_address", "寄件人地址");
        o.senderRegion = c.integer("sender_region_code");
        o.receiverName = c.need("receiver_name", "收件人姓名");
        o.receiverPhone = c.need("receiver_phone", "收件人电话");
        o.receiverAddress = c.need("receiver_address", "收件人地址");
        o.receiverRegion = c.integer("receiver_region_code");
        o.lat = c.dbl("lat");
        o.lng = c.dbl("lng");
        if (o.lat == 0 && o.lng == 0) {
            throw Call.refuse("没有获取到您的位置信息");
        }
        if (c.integer("pay_mode") == 2 && c.text("cust_id").isEmpty()) {
            throw Call.refuse("请填写月结账号");
        }
        o.placed = c.params;
        o.remark = c.text("remark");
        o.goodsName = c.text("goods_name");
        o.goodsNumber = c.integer("goods_number");
        o.company = company;
        o.sender = u;
        o.id = nextId++;
        o.created = System.currentTimeMillis();
        o.mailNum = newMailNum(company);
        o.orderNum = String.format("D%tY%<tm%<td%06d", new java.util.Date(o.created), o.id);
        o.status = WAITING;
        route(o, "下单成功，等待快递员接单");
        orders.add(o);
        StubServer.log("order " + o.id + " created by " + u.phone + ": " + company.name + " " + o.mailNum);
        if (autoMatch) {
            match(o, false);
        }
        return Call.obj("id", o.id, "mail_num", o.mailNum, "create_time", Call.time(o.created),
                "location", Call.obj("lat", o.courier != null ? o.courier.lat : o.lat, "lng", o.courier != null ? o.courier.lng : o.lng));
    }

    /** type 1 all of mine, 2 not yet signed, 3 sent by me and waiting; pages of 10 below last_id. */
    JsonObject list(Call c) {
        Accounts.User u = accounts.user(c);
        int type = c.integer("type");
        int lastId = c.integer("last_id");
        if (type < 1 || type > 3) {
            throw Call.refuse("运单类型有误");
        }
        List<Order> match = new ArrayList<Order>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            String identity = identity(o, u);
            if (identity == null || (lastId > 0 && o.id >= lastId)) {
                continue;
            }
            if (type == 1
                    || (type == 2 && o.status != SIGNED && o.status != CANCELLED)
                    || (type == 3 && identity.equals("SENDER") && o.status == WAITING)) {
                match.add(o);
            }
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < match.size() && i < PAGE; i++) {
            list.add(item(match.get(i), u, c.base));
        }
        return Call.obj("end", match.size() > PAGE ? 0 : 1, "order_list", list);
    }

    JsonObject info(Call c) {
        Accounts.User u = accounts.user(c);
        return Call.obj("order_info", detail(visible(c.integer("id"), u), u, c.base));
    }

    /** Polled while waiting: the courier once one has accepted. */
    JsonObject response(Call c) {
        Order o = ownSent(c.integer("order_id"), accounts.user(c));
        JsonObject r = Call.obj("mail_num", o.mailNum);
        if (o.courier != null) {
            r.addProperty("name", o.courier.name);
            r.addProperty("phone", o.courier.phone);
            r.addProperty("company", o.company.name);
            r.addProperty("job_num", o.courier.jobNum);
        }
        return r;
    }

    JsonObject cancel(Call c) {
        Order o = ownSent(c.integer("id"), accounts.user(c));
        if (o.status == CANCELLED) {
            throw Call.refuse("该运单已取消");
        }
        if (o.status != WAITING) {
            throw Call.refuse("快件已揽收，无法取消");
        }
        o.status = CANCELLED;
        route(o, "运单已取消");
        StubServer.log("order " + o.id + " cancelled");
        return Call.ok();
    }

    JsonObject cloudPrint(Call c) {
        Order o = ownSent(c.integer("order_id"), accounts.user(c));
        String printer = c.need("printer_id", "打印机编号");
        if (o.status == CANCELLED) {
            throw Call.refuse("该运单已取消");
        }
        printJobs.add(o.id + ":" + printer);
        StubServer.log("print order " + o.id + " (" + o.mailNum + ") on printer " + printer);
        return Call.ok();
    }

    /** Tracking query (no token): the order with this mail number, of com_code's company when given. */
    JsonObject searchExpress(Call c) {
        String mailNum = c.need("mail_num", "运单号");
        String comCode = c.text("com_code");
        JsonArray list = new JsonArray();
        for (Order o : orders) {
            if (o.mailNum.equals(mailNum) && (comCode.isEmpty() || comCode.equalsIgnoreCase(o.company.code))) {
                list.add(Call.obj("com_code", o.company.code, "com_name", o.company.name,
                        "com_img_url", Places.logoUrl(c.base, o.company), "com_phone", o.company.phone,
                        "mail_num", o.mailNum, "result", routes(o)));
            }
        }
        return Call.obj("list", list);
    }
}
