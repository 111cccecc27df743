package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The mall: goods and banners (seed/mall.json), shipping addresses, orders with payment, shipping
 * and logistics. Tables:
 * <ul>
 * <li>goods {title, logo, imgs [stored urls], price "12.00" (cheapest spec), market_price, sales,
 * stock (sum of specs), specs [{id, title, price, market_price, stock}], detail (html), freight,
 * create_time, create_ms}; banner {banner (stored url), product_id}: seeded on first use</li>
 * <li>address {uid, name, mobile, province, city, area (region ids, seed/regions.json), address,
 * default 0/1}</li>
 * <li>order {uid, order_sn, status, goods_id, spec_id, title, logo, spec_title, price, quantity,
 * order_total_price, transportation_expenses, total_price, consignee {name, mobile, region_text},
 * order_source 1 mall / 2 live, live_id, deleted, create_ms, pay_deadline, pay_ms, cancel_ms,
 * ship_ms, receive_deadline, complete_ms, courier, tracking_number}</li>
 * <li>order_notice {uid, order_sn, title, content, is_see, create_time}: one per order change
 * (the messages area lists them as notice category 9)</li>
 * <li>search_history {uid, keyword, create_time}: goods searches (shared with the home search)</li>
 * </ul>
 * Order states: 1 awaiting payment (closes as 9 when the pay time runs out), 2 paid, 3 shipped
 * (completes as 5 when the receipt time runs out), 5 completed, 8 cancelled, 9 closed. Time limits
 * are checked lazily whenever an order is read. Payment: MALL_ORDER_PAY_URL hands out the SDK
 * parameters; the payment stand-in then posts /pay/notify (or calls markPaid), and the seller ships
 * at once.
 */
public final class MallApi implements Area {
    static final long PAY_MS = 15 * 60 * 1000L, RECEIVE_MS = 7 * 86400000L;
    static final String NOTIFY = "/pay/notify";

    @Override
    public void register(FriendServer s) {
        s.route("/api/hypermarket/RotationChart", r -> banners(s));
        s.route("/api/hypermarket/productList", r -> goodsList(s, r));
        s.route("/api/hypermarket/productDetails", r -> goodsDetails(s, r));
        s.route("/api/order/confirmOrder", r -> Api.ok(quote(s, r, r.needUser())));
        s.route("/api/order/placeProduct", r -> submit(s, r));
        s.route("/api/pay/paymentProduct", r -> pay(s, r));
        s.route(NOTIFY, r -> markPaid(s.store(), r.has("order_sn") ? r.str("order_sn") : r.str("out_trade_no"))
                ? Api.ok("success", new JsonObject()) : Api.fail("订单不存在或不是待付款状态"));
        s.route("/api/order/orderList", r -> orderList(s, r));
        s.route("/api/order/orderDetails", r -> Api.ok(Api.obj("details", details(s, order(s.store(), r)))));
        s.route("/api/order/TakeOver", r -> takeOver(s.store(), r));
        s.route("/api/order/OrderDelete", r -> delete(s.store(), r));
        s.route("/api/order/logistics", r -> logistics(s, r));
        s.route("/api/common/area", r -> Api.ok(Shared.regions()));
        s.route("/api/hypermarket/shippingAddressList", r -> addressList(s.store(), r));
        s.route("/api/hypermarket/shippingAddressRenew", r -> saveAddress(s.store(), r));
    }

    // ---- goods ------------------------------------------------------------------------------

    /** The goods table (seeded with the banners once after each start/reset). */
    public static Table goods(FriendServer s) {
        Store st = s.store();
        st.area("mall.seeded", () -> {
            JsonObject seed = Seed.json("mall.json").getAsJsonObject();
            long now = System.currentTimeMillis();
            int g = 0, specId = 0;
            for (JsonElement e : seed.getAsJsonArray("goods")) {
                JsonObject x = e.getAsJsonObject();
                JsonArray imgs = new JsonArray(), specs = new JsonArray();
                g++;
                for (int i = 1; i <= Table.i(x, "images"); i++) {
                    imgs.add(Shared.seedImage(s, "goods-" + g + "-" + i, 600, 600));
                }
                JsonObject cheapest = null;
                int stock = 0;
                for (JsonElement se : x.getAsJsonArray("specs")) {
                    JsonObject sp = se.getAsJsonObject().deepCopy();
                    sp.addProperty("id", ++specId);
                    specs.add(sp);
                    stock += Table.i(sp, "stock");
                    cheapest = cheapest == null || cents(sp, "price") < cents(cheapest, "price") ? sp : cheapest;
                }
                long created = now - Table.i(x, "days_ago") * 86400000L;
                st.table("goods").insert(Api.obj("title", Table.s(x, "title"), "logo", imgs.get(0).getAsString(), "imgs", imgs,
                        "price", Table.s(cheapest, "price"), "market_price", Table.s(cheapest, "market_price"),
                        "sales", Table.i(x, "sales"), "stock", stock, "specs", specs, "detail", Table.s(x, "detail"),
                        "freight", Table.s(x, "freight"), "create_ms", created, "create_time", Shared.time(created)));
            }
            int b = 0;
            for (JsonElement e : seed.getAsJsonArray("banners")) {
                st.table("banner").insert(Api.obj("banner", Shared.seedImage(s, "banner-" + ++b, 750, 320),
                        "product_id", Table.i(e.getAsJsonObject(), "product_id")));
            }
            return Boolean.TRUE;
        });
        return st.table("goods");
    }

    static long cents(JsonObject row, String key) {
        return new BigDecimal(Table.s(row, key).isEmpty() ? "0" : Table.s(row, key)).movePointRight(2).longValue();
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** A goods row's spec by id, or null. */
    static JsonObject spec(JsonObject goods, int specId) {
        for (JsonElement e : goods.getAsJsonArray("specs")) {
            if (Table.i(e.getAsJsonObject(), "id") == specId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** MALL_BANNER_URL: [{banner, product_id (string, "0" = no link)}] */
    static JsonObject banners(FriendServer s) {
        goods(s);
        JsonArray out = new JsonArray();
        for (JsonObject b : s.store().table("banner").all()) {
            out.add(Api.obj("banner", s.abs(Table.s(b, "banner")), "product_id", Table.s(b, "product_id")));
        }
        return Api.ok(out);
    }

    /** A goods list row (also what a goods card elsewhere needs). */
    public static JsonObject card(FriendServer s, JsonObject g) {
        return Api.obj("id", Table.i(g, "id"), "logo", s.abs(Table.s(g, "logo")), "title", Table.s(g, "title"),
                "sales", Table.i(g, "sales"), "price", Table.s(g, "price"), "market_price", Table.s(g, "market_price"),
                "stock", Table.i(g, "stock"));
    }

    /** MALL_GOODS_LIST_URL: order "" / sales / price / createtime, keyword; {lists, total}. */
    static JsonObject goodsList(FriendServer s, Req r) {
        Integer viewer = r.user();
        String keyword = r.str("keyword").trim(), order = r.str("order");
        Shared.recordSearch(s.store(), viewer, keyword);
        List<JsonObject> rows = goods(s).where(g -> Table.s(g, "title").contains(keyword));
        if (order.equals("sales")) {
            rows.sort(Comparator.comparingInt((JsonObject g) -> -Table.i(g, "sales")));
        } else if (order.equals("price")) {
            rows.sort(Comparator.comparingLong((JsonObject g) -> cents(g, "price")));
        } else if (order.equals("createtime")) {
            rows.sort(Comparator.comparingLong((JsonObject g) -> -g.get("create_ms").getAsLong()));
        }
        JsonArray lists = new JsonArray();
        for (JsonObject g : Shared.page(rows, r.num("page", 1), r.num("limit", 20))) {
            lists.add(card(s, g));
        }
        return Api.ok(Api.obj("lists", lists, "total", rows.size()));
    }

    /** MALL_GOODS_DETAILS_URL: data.details; whetherCollect = status mark (type 5, mark 2). */
    static JsonObject goodsDetails(FriendServer s, Req r) {
        Integer viewer = r.user();
        JsonObject g = goods(s).need(r.num("product_id", 0), "商品不存在或已下架");
        JsonObject d = card(s, g);
        JsonArray banners = new JsonArray();
        StringBuilder html = new StringBuilder(Table.s(g, "detail"));
        for (JsonElement e : g.getAsJsonArray("imgs")) {
            banners.add(s.abs(e.getAsString()));
            html.append("<p><img src=\"").append(s.abs(e.getAsString())).append("\" style=\"width:100%\"></p>");
        }
        d.addProperty("details", html.toString());
        d.add("banner_lists", banners);
        d.addProperty("whetherCollect", Shared.marked(s.store(), viewer, 5, 2, Table.i(g, "id")));
        d.add("product_specs_list", g.getAsJsonArray("specs").deepCopy());
        return Api.ok(Api.obj("details", d));
    }

    // ---- addresses --------------------------------------------------------------------------

    private static JsonObject child(JsonArray level, int id) {
        for (JsonElement e : level) {
            if (Table.i(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** An address row as the lists, the form and the order screens read it. */
    static JsonObject address(JsonObject a) {
        String p = Shared.regionName(Table.i(a, "province")), c = Shared.regionName(Table.i(a, "city")),
                d = Shared.regionName(Table.i(a, "area")), region = p + (c.equals(p) ? "" : c) + d;
        return Api.obj("id", Table.i(a, "id"), "name", Table.s(a, "name"), "mobile", Table.s(a, "mobile"),
                "province", Table.i(a, "province"), "city", Table.i(a, "city"), "area", Table.i(a, "area"),
                "province_text", p, "city_text", c, "area_text", d, "region", region, "address", Table.s(a, "address"),
                "region_text", region + " " + Table.s(a, "address"), "default", Table.i(a, "default"));
    }

    private static List<JsonObject> addresses(Store st, int uid) {
        return st.table("address").where(a -> Table.i(a, "uid") == uid);
    }

    /** MALL_ADDRESS_LIST: default first, then newest; {lists, total}. */
    static JsonObject addressList(Store st, Req r) {
        int uid = r.needUser();
        List<JsonObject> rows = addresses(st, uid);
        rows.sort(Comparator.comparingInt((JsonObject a) -> -Table.i(a, "default")).thenComparingInt(a -> -Table.i(a, "id")));
        JsonArray lists = new JsonArray();
        for (JsonObject a : Shared.page(rows, r.num("page", 1), r.num("limit", 50))) {
            lists.add(address(a));
        }
        return Api.ok(Api.obj("lists", lists, "total", rows.size()));
    }

    private static void makeDefault(Store st, int uid, JsonObject a) {
        for (JsonObject x : addresses(st, uid)) {
            x.addProperty("default", x == a ? 1 : 0);
        }
    }

    /** GET_MALL_INSERT_ADDRESS: add; edit (id); set default (id, default=1 only); delete (id, delete=1). */
    static JsonObject saveAddress(Store st, Req r) {
        int uid = r.needUser(), id = r.num("id", 0);
        synchronized (st) {
            JsonObject a = id == 0 ? null : st.table("address").get(id);
            if (id != 0 && (a == null || Table.i(a, "uid") != uid)) {
                return Api.fail("地址不存在");
            }
            if (a != null && r.num("delete", 0) == 1) {
                st.table("address").remove(id);
                List<JsonObject> rest = addresses(st, uid);
                if (Table.i(a, "default") == 1 && !rest.isEmpty()) {
                    makeDefault(st, uid, rest.get(rest.size() - 1));
                }
                return Api.ok("删除成功", new JsonObject());
            }
            if (a != null && !r.has("name")) {
                if (r.num("default", 0) == 1) {
                    makeDefault(st, uid, a);
                }
                return Api.ok("设置成功", new JsonObject());
            }
            JsonObject p = child(Shared.regions(), r.num("province", 0));
            JsonObject c = p == null ? null : child(p.getAsJsonArray("children"), r.num("city", 0));
            JsonObject d = c == null ? null : child(c.getAsJsonArray("children"), r.num("area", 0));
            if (!r.has("name")) {
                return Api.fail("请填写收货人");
            }
            if (!r.str("mobile").trim().matches("1\\d{10}")) {
                return Api.fail("请填写正确的手机号");
            }
            if (d == null) {
                return Api.fail("请选择所在地区");
            }
            if (!r.has("address")) {
                return Api.fail("请填写详细地址");
            }
            if (a == null) {
                a = st.table("address").insert(Api.obj("uid", uid, "default", 0));
            }
            a.addProperty("name", r.str("name").trim());
            a.addProperty("mobile", r.str("mobile").trim());
            a.addProperty("province", r.num("province", 0));
            a.addProperty("city", r.num("city", 0));
            a.addProperty("area", r.num("area", 0));
            a.addProperty("address", r.str("address").trim());
            if (r.num("default", 0) == 1 || addresses(st, uid).size() == 1) {
                makeDefault(st, uid, a);
            } else {
                a.addProperty("default", 0);
            }
            return Api.ok(id == 0 ? "添加成功" : "修改成功", Api.obj("id", Table.i(a, "id")));
        }
    }

    // ---- orders -----------------------------------------------------------------------------

    /**
     * MALL_ORDER_CONFIRM_INFO_URL data (also the checked basis of a submit): the goods line for
     * the spec and quantity (limited by stock), the address given (if the user's) else the
     * default one, and the totals.
     */
    static JsonObject quote(FriendServer s, Req r, int uid) {
        JsonObject g = goods(s).need(r.num("product_id", 0), "商品不存在或已下架");
        JsonObject sp = spec(g, r.num("product_specs_id", 0));
        if (sp == null) {
            throw ApiException.fail("请选择商品规格");
        }
        int qty = Math.max(1, r.num("quantity", 1)), stock = Table.i(sp, "stock");
        if (stock <= 0) {
            throw ApiException.fail("该规格已售罄");
        }
        if (qty > stock) {
            throw ApiException.fail("库存不足，最多可购买" + stock + "件");
        }
        Store st = s.store();
        JsonObject a = st.table("address").get(r.num("shipping_address_id", 0));
        if (a == null || Table.i(a, "uid") != uid) {
            a = st.table("address").first(x -> Table.i(x, "uid") == uid && Table.i(x, "default") == 1);
        }
        JsonObject ad = a == null ? null : address(a);
        long goodsCents = cents(sp, "price") * qty, freight = cents(g, "freight");
        return Api.obj("product_lists", Api.arr(Api.obj("product_id", Table.i(g, "id"), "product_logo", s.abs(Table.s(g, "logo")),
                        "product_title", Table.s(g, "title"), "product_specs_id", Table.i(sp, "id"),
                        "product_specs_title", Table.s(sp, "title"), "product_specs_price", Table.s(sp, "price"),
                        "product_specs_market_price", Table.s(sp, "market_price"), "quantity", qty, "stock", stock)),
                "shipping_address_id", ad == null ? "" : String.valueOf(Table.i(ad, "id")),
                "consignee", ad == null ? "" : Table.s(ad, "name"), "contact_mobile", ad == null ? "" : Table.s(ad, "mobile"),
                "region", ad == null ? "" : Table.s(ad, "region"), "address", ad == null ? "" : Table.s(ad, "address"),
                "region_text", ad == null ? "" : Table.s(ad, "region_text"),
                "order_total_price", money(goodsCents), "transportation_expenses", money(freight),
                "total_price", money(goodsCents + freight));
    }

    /** MALL_ORDER_SUBMIT_URL: creates the order (status 1, pay deadline) and reserves the stock. */
    static JsonObject submit(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = s.store();
        synchronized (st) {
            JsonObject q = quote(s, r, uid);
            if (Table.s(q, "shipping_address_id").isEmpty() || Table.i(q, "shipping_address_id") != r.num("shipping_address_id", 0)) {
                return Api.fail("请选择收货地址");
            }
            JsonObject line = q.getAsJsonArray("product_lists").get(0).getAsJsonObject();
            JsonObject g = goods(s).get(Table.i(line, "product_id")), sp = spec(g, Table.i(line, "product_specs_id"));
            int qty = Table.i(line, "quantity");
            stock(g, sp, -qty);
            long now = System.currentTimeMillis();
            String sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + String.format("%04d", st.nextId("order_sn") % 10000);
            boolean live = r.num("order_source", 1) == 2 && r.has("live_id");
            JsonObject o = st.table("order").insert(Api.obj("uid", uid, "order_sn", sn, "status", 1, "goods_id", Table.i(g, "id"),
                    "spec_id", Table.i(sp, "id"), "title", Table.s(g, "title"), "logo", Table.s(g, "logo"),
                    "spec_title", Table.s(sp, "title"), "price", Table.s(sp, "price"), "quantity", qty,
                    "order_total_price", Table.s(q, "order_total_price"), "transportation_expenses", Table.s(q, "transportation_expenses"),
                    "total_price", Table.s(q, "total_price"), "consignee", Api.obj("name", Table.s(q, "consignee"),
                            "mobile", Table.s(q, "contact_mobile"), "region_text", Table.s(q, "region_text")),
                    "order_source", live ? 2 : 1, "live_id", live ? r.num("live_id", 0) : 0, "deleted", 0,
                    "create_ms", now, "pay_deadline", now + PAY_MS));
            notice(st, o, "订单提交成功", "请在15分钟内完成支付，超时订单将自动关闭。");
            return Api.ok("下单成功", Api.obj("order_sn", sn, "total_price", Table.s(o, "total_price"),
                    "wait_paytime_timestamp", PAY_MS / 1000, "isPayment", true));
        }
    }

    private static void stock(JsonObject g, JsonObject sp, int delta) {
        sp.addProperty("stock", Table.i(sp, "stock") + delta);
        g.addProperty("stock", Table.i(g, "stock") + delta);
    }

    private static void notice(Store st, JsonObject o, String title, String content) {
        st.table("order_notice").insert(Api.obj("uid", Table.i(o, "uid"), "order_sn", Table.s(o, "order_sn"), "title", title,
                "content", content, "is_see", 0, "create_time", Shared.now()));
    }

    /** Applies the time limits: unpaid past the deadline → 9 (stock back); shipped past receipt → 5. */
    static void refresh(Store st, JsonObject o) {
        synchronized (st) {
            long now = System.currentTimeMillis();
            int status = Table.i(o, "status");
            if (status == 1 && now >= o.get("pay_deadline").getAsLong()) {
                close(st, o, 9, now);
                notice(st, o, "订单已关闭", "您的订单超时未支付，已自动关闭。");
            } else if (status == 3 && now >= o.get("receive_deadline").getAsLong()) {
                o.addProperty("status", 5);
                o.addProperty("complete_ms", now);
                notice(st, o, "订单已完成", "您的订单已自动确认收货，祝您生活愉快！");
            }
        }
    }

    private static void close(Store st, JsonObject o, int status, long now) {
        o.addProperty("status", status);
        o.addProperty("cancel_ms", now);
        JsonObject g = st.table("goods").get(Table.i(o, "goods_id"));
        JsonObject sp = g == null ? null : spec(g, Table.i(o, "spec_id"));
        if (sp != null) {
            stock(g, sp, Table.i(o, "quantity"));
        }
    }

    /** The caller's (not deleted) order of the request's order_sn, time limits applied. */
    static JsonObject order(Store st, Req r) {
        int uid = r.needUser();
        String sn = r.str("order_sn");
        JsonObject o = st.table("order").first(x -> Table.s(x, "order_sn").equals(sn) && Table.i(x, "uid") == uid && Table.i(x, "deleted") == 0);
        if (o == null) {
            throw ApiException.fail("订单不存在");
        }
        refresh(st, o);
        return o;
    }

    /**
     * The payment gateway's notice of a paid order: an unpaid (and not expired) order becomes paid
     * (2), and the seller ships it at once (3: courier, tracking number, tracking events, receipt
     * deadline). False when there is no such unpaid order.
     */
    public static boolean markPaid(Store st, String orderSn) {
        synchronized (st) {
            JsonObject o = st.table("order").first(x -> Table.s(x, "order_sn").equals(orderSn));
            if (o == null) {
                return false;
            }
            refresh(st, o);
            if (Table.i(o, "status") != 1) {
                return false;
            }
            long now = System.currentTimeMillis();
            o.addProperty("status", 2);
            o.addProperty("pay_ms", now);
            JsonObject g = st.table("goods").get(Table.i(o, "goods_id"));
            if (g != null) {
                g.addProperty("sales", Table.i(g, "sales") + Table.i(o, "quantity"));
            }
            notice(st, o, "支付成功", "您的订单已支付" + Table.s(o, "total_price") + "元，商家正在准备发货。");
            o.addProperty("status", 3);
            o.addProperty("ship_ms", now);
            o.addProperty("receive_deadline", now + RECEIVE_MS);
            o.addProperty("courier", "顺丰速运");
            o.addProperty("tracking_number", "SF" + (1000000000L + Math.abs(orderSn.hashCode()) % 9000000000L));
            notice(st, o, "订单已发货", "您购买的「" + Table.s(o, "title") + "」已由顺丰速运发出，运单号 " + Table.s(o, "tracking_number") + "。");
            return true;
        }
    }

    private static final String[] STATUS = {"", "待付款", "待发货", "待收货", "", "已完成", "已完成", "", "已取消", "已关闭"};

    private static String time(JsonObject o, String key) {
        return o.has(key) ? Shared.time(o.get(key).getAsLong()) : "";
    }

    private static long secondsLeft(JsonObject o, String key) {
        return o.has(key) ? Math.max(0, (o.get(key).getAsLong() - System.currentTimeMillis() + 999) / 1000) : 0;
    }

    /** An order as the list rows and the details read it. */
    static JsonObject details(FriendServer s, JsonObject o) {
        int status = Table.i(o, "status");
        return Api.obj("order_sn", Table.s(o, "order_sn"), "status", status, "status_text", STATUS[status],
                "product_lists", Api.arr(Api.obj("id", Table.i(o, "goods_id"), "logo", s.abs(Table.s(o, "logo")),
                        "title", Table.s(o, "title"), "product_specs_title", Table.s(o, "spec_title"),
                        "quantity", Table.i(o, "quantity"), "product_specs_price", Table.s(o, "price"))),
                "shipping_address_info", o.get("consignee").deepCopy(), "order_total_price", Table.s(o, "order_total_price"),
                "transportation_expenses", Table.s(o, "transportation_expenses"), "total_price", Table.s(o, "total_price"),
                "order_source", Table.i(o, "order_source"), "live_id", Table.i(o, "live_id"),
                "createtime_text", time(o, "create_ms"), "paytime_text", time(o, "pay_ms"), "deliverytime_text", time(o, "ship_ms"),
                "canceltime_text", time(o, "cancel_ms"), "completiontime_text", time(o, "complete_ms"),
                "wait_paytime_timestamp", status == 1 ? secondsLeft(o, "pay_deadline") : 0,
                "take_delivery_timestamp", status == 3 ? secondsLeft(o, "receive_deadline") : 0);
    }

    /**
     * MALL_ORDER_LIST_URL: the caller's orders, or with live_id the orders placed through that
     * live room (for its anchor only); status filter (5 also lists 6); newest first; {lists, total}.
     */
    static JsonObject orderList(FriendServer s, Req r) {
        int uid = r.needUser(), status = r.num("status", 0), live = r.num("live_id", 0);
        Store st = s.store();
        JsonObject room = st.table("live_room").get(live);
        List<JsonObject> rows = st.table("order").where(o -> live != 0
                ? Table.i(o, "live_id") == live && room != null && Table.i(room, "user_id") == uid
                : Table.i(o, "uid") == uid && Table.i(o, "deleted") == 0);
        rows.forEach(o -> refresh(st, o));
        rows.removeIf(o -> status != 0 && Table.i(o, "status") != status && !(status == 5 && Table.i(o, "status") == 6));
        rows.sort(Comparator.comparingLong((JsonObject o) -> -o.get("create_ms").getAsLong()));
        JsonArray lists = new JsonArray();
        for (JsonObject o : Shared.page(rows, r.num("page", 1), r.num("limit", 20))) {
            lists.add(details(s, o));
        }
        return Api.ok(Api.obj("lists", lists, "total", rows.size()));
    }

    /** MALL_ORDER_CANCEL_URL: close=yes cancels an unpaid order (stock back), no confirms receipt. */
    static JsonObject takeOver(Store st, Req r) {
        synchronized (st) {
            JsonObject o = order(st, r);
            int status = Table.i(o, "status");
            long now = System.currentTimeMillis();
            if (r.str("close").equals("yes") && status == 1) {
                close(st, o, 8, now);
                notice(st, o, "订单已取消", "您已取消订单，商品库存已释放。");
                return Api.ok("订单已取消", new JsonObject());
            }
            if (r.str("close").equals("no") && status == 3) {
                o.addProperty("status", 5);
                o.addProperty("complete_ms", now);
                notice(st, o, "订单已完成", "您已确认收货，祝您生活愉快！");
                return Api.ok("已确认收货", new JsonObject());
            }
            return Api.fail("订单状态已变更，请刷新后再试");
        }
    }

    /** MALL_ORDER_DELETE_URL: hides a completed or closed order. */
    static JsonObject delete(Store st, Req r) {
        synchronized (st) {
            JsonObject o = order(st, r);
            if (Table.i(o, "status") < 5) {
                return Api.fail("进行中的订单不能删除");
            }
            o.addProperty("deleted", 1);
            return Api.ok("删除成功", new JsonObject());
        }
    }

    /** MALL_ORDER_LOGISTICS_URL: courier, tracking number, address and the events so far, newest first. */
    static JsonObject logistics(FriendServer s, Req r) {
        JsonObject o = order(s.store(), r);
        if (!o.has("ship_ms")) {
            return Api.fail("订单尚未发货");
        }
        long ship = o.get("ship_ms").getAsLong(), now = System.currentTimeMillis(), h = 3600000L;
        String region = Table.s(o.getAsJsonObject("consignee"), "region_text");
        Object[][] events = {{0L, "【深圳市】顺丰速运 已收取快件"}, {3 * h, "快件已从【深圳转运中心】发出，正在运往目的地"},
                {20 * h, "快件已到达【" + region.split(" ")[0] + "】营业点"}, {26 * h, "快递员正在派送，请保持电话畅通"}};
        String[] week = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        JsonArray list = new JsonArray();
        for (int i = events.length - 1; i >= 0; i--) {
            Object[] e = events[i];
            long at = ship + (Long) e[0];
            if (at <= now) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(at);
                list.add(Api.obj("context", e[1], "time_text", Shared.time(at), "week", week[c.get(Calendar.DAY_OF_WEEK) - 1]));
            }
        }
        return Api.ok(Api.obj("info", Api.obj("title", Table.s(o, "courier"), "tracking_number", Table.s(o, "tracking_number"),
                "shipping_address_info", o.get("consignee").deepCopy()), "data", list));
    }

    /**
     * MALL_ORDER_PAY_URL: pay_method 1 → the WeChat PayReq fields (prepay_id "wx_prepay_" + order_sn),
     * 2 → an Alipay app order string (out_trade_no = order_sn, notify_url = /pay/notify).
     */
    static JsonObject pay(FriendServer s, Req r) {
        JsonObject o = order(s.store(), r);
        if (Table.i(o, "status") != 1) {
            return Api.fail(Table.i(o, "status") == 9 ? "订单已超时关闭" : "订单不是待付款状态");
        }
        String sn = Table.s(o, "order_sn"), nonce = UUID.randomUUID().toString().replace("-", "");
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        int method = r.num("pay_method", 0);
        o.addProperty("pay_method", method);
        if (method == 1) {
            // The prepay_id here is built from the order number and no unified-order request is
            // made. WeChat Pay issues a real prepay_id only from that request, so the app SDK
            // cannot complete a payment with these fields.
            String appid = "YOUR_WX_APPID", partner = "1600000000", prepay = "wx_prepay_" + sn;
            String sign = digest("MD5", "appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
                    + "&prepayid=" + prepay + "&timestamp=" + ts + "&key=friendserver").toUpperCase();
            return Api.ok(Api.obj("appid", appid, "mch_id", partner, "prepay_id", prepay, "nonce_str", nonce,
                    "timestamp", ts, "package", "Sign=WXPay", "sign", sign, "order_sn", sn));
        }
        if (method == 2) {
            String biz = Api.GSON.toJson(Api.obj("out_trade_no", sn, "total_amount", Table.s(o, "total_price"),
                    "subject", Table.s(o, "title"), "product_code", "QUICK_MSECURITY_PAY", "timeout_express", "15m"));
            String content = "app_id=2021000000000000&biz_content=" + enc(biz) + "&charset=utf-8&format=json"
                    + "&method=alipay.trade.app.pay&notify_url=" + enc(s.base() + NOTIFY) + "&sign_type=RSA2&timestamp="
                    + enc(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "&version=1.0";
            // sign_type says RSA2, but the sign is a plain SHA-256 hash in Base64 with no private
            // key. Alipay expects an RSA2 (SHA256withRSA) signature made with the merchant's
            // private key, so it would not verify this order string.
            return Api.ok(new JsonPrimitive(content + "&sign=" + enc(digest("SHA-256", content))));
        }
        return Api.fail("请选择支付方式");
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stand-in signature: MD5 as hex, anything else as Base64. */
    private static String digest(String alg, String text) {
        try {
            byte[] d = MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8));
            if (!alg.equals("MD5")) {
                return Base64.getEncoder().encodeToString(d);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
