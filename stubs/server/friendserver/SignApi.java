package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Daily check-in, points tasks, the lucky draw and redeeming points. Tasks, the points shop and
 * the prizes come from seed/sign.json; points are the profile's "score" (Shared.score). Tables:
 * <ul>
 * <li>sign {uid, date "yyyy-MM-dd", day (1..7: place in the 7-day cycle), create_time}</li>
 * <li>task_done {uid, task_id, period (the date for daily tasks, "" for guide tasks)}: a task's
 * points are credited once per period</li>
 * <li>receive_record {uid, kind (1 points shop, 2 lucky-draw prize), item_id, title, score, name,
 * mobile, province_id, city_id, area_id, address, create_time}</li>
 * </ul>
 * A task is done when the user's rows say so (sign, dynamic, work, comment of today; friend,
 * circle_member, avatar, real name ever); its points are credited when any points endpoint is read.
 */
public final class SignApi implements Area {
    private static final long DAY = 86400000L;
    private static JsonObject seed;

    @Override
    public void register(FriendServer s) {
        s.route("/api/Account/get_sign", r -> signInfo(s, r.needUser()));
        s.route("/api/Account/set_sign", r -> sign(s.store(), r.needUser()));
        s.route("/api/Account/get_task", r -> tasks(s, r.needUser(), r.num("type", 0)));
        s.route("/api/Account/get_score_product", r -> available(s, r.needUser()));
        s.route("/api/member/score_product", r -> products(s, r.needUser()));
        s.route("/api/member/add_score_order", r -> exchange(s, r));
        s.route("/api/Account/receive_gift", r -> claim(s, r));
        s.route("/api/member/collar_record", r -> records(s.store(), r.needUser()));
        // A web page, not JSON: see luckDrawPage.
        s.route("/home/index/luck_draw", r -> Api.ok(Api.obj("html", luckDrawPage(s))));
    }

    static synchronized JsonObject seed() {
        if (seed == null) {
            seed = Seed.json("sign.json").getAsJsonObject();
        }
        return seed;
    }

    private static String date(int daysFromToday) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + daysFromToday * DAY));
    }

    private static JsonObject byId(String list, int id) {
        for (JsonElement e : seed().getAsJsonArray(list)) {
            if (Table.i(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String icon(FriendServer s, String name) {
        return s.abs(Shared.seedImage(s, name, 160, 160));
    }

    // ---- tasks and points -------------------------------------------------------------------

    private static boolean today(Store st, String table, int uid) {
        String today = date(0);
        return st.table(table).first(r -> Table.i(r, "uid") == uid && Table.s(r, "create_time").startsWith(today)) != null;
    }

    /** Whether the user has done the task (in its period). */
    static boolean done(Store st, int uid, JsonObject task) {
        Store.User u = st.user(uid);
        switch (Table.i(task, "complete_type")) {
            case 0: return today(st, "sign", uid);
            case 1: return today(st, "dynamic", uid);
            case 4: return today(st, "work", uid);
            case 3: return st.table("friend").first(r -> Table.i(r, "uid") == uid) != null;
            case 5: return st.table("circle_member").first(r -> Table.i(r, "uid") == uid) != null;
            case 6: return u != null && !u.get("head_icon").isEmpty();
            case 7: return u != null && !u.get("id_number").isEmpty();
            default: return false;
        }
    }

    /** Credits the points of every done task not yet credited in its period. */
    static void settle(Store st, int uid) {
        synchronized (st) {
            for (JsonElement e : seed().getAsJsonArray("tasks")) {
                JsonObject t = e.getAsJsonObject();
                int id = Table.i(t, "id");
                String period = Table.i(t, "type") == 0 ? date(0) : "";
                if (done(st, uid, t) && st.table("task_done").first(r -> Table.i(r, "uid") == uid
                        && Table.i(r, "task_id") == id && Table.s(r, "period").equals(period)) == null) {
                    st.table("task_done").insert(Api.obj("uid", uid, "task_id", id, "period", period));
                    Shared.addScore(st, uid, Table.i(t, "integral"));
                }
            }
        }
    }

    /** The points target: the score of the reward product. */
    private static int total() {
        return Table.i(byId("score_products", Table.i(seed(), "reward_product_id")), "score");
    }

    private static JsonObject signRow(Store st, int uid, String date) {
        return st.table("sign").first(r -> Table.i(r, "uid") == uid && Table.s(r, "date").equals(date));
    }

    /** Days signed in the current 7-day cycle (including today when signed). */
    private static int signDay(Store st, int uid) {
        JsonObject t = signRow(st, uid, date(0)), y = signRow(st, uid, date(-1));
        return t != null ? Table.i(t, "day") : y == null ? 0 : Table.i(y, "day") % 7;
    }

    /** The user block SIGN_NAME_URL and SIGN_TASK_URL share (after crediting done tasks). */
    static JsonObject user(FriendServer s, int uid) {
        Store st = s.store();
        settle(st, uid);
        Store.User u = st.user(uid);
        int score = Shared.score(st, uid), total = total();
        return Api.obj("id", uid, "nickname", u == null ? "" : u.get("nickname"),
                "head_icon", u == null ? "" : s.abs(u.get("head_icon")), "score", score, "total_score", total,
                "surplus", Math.max(0, total - score), "is_receive", score >= total ? 1 : 0,
                "is_sign", signRow(st, uid, date(0)) == null ? 0 : 1, "sign_day", signDay(st, uid));
    }

    // ---- endpoints --------------------------------------------------------------------------

    /** SIGN_NAME_URL: user block and the 7-day strip of the current cycle. */
    static JsonObject signInfo(FriendServer s, int uid) {
        JsonObject user = user(s, uid);
        int days = Table.i(user, "sign_day"), start = -(Table.i(user, "is_sign") == 1 ? days - 1 : days);
        JsonArray strip = new JsonArray();
        for (int i = 0; i < 7; i++) {
            int d = start + i;
            strip.add(Api.obj("name", d == 0 ? "今天" : date(d).substring(5), "date", date(d),
                    "is_sign", i < days ? 1 : 0, "is_end", i == 6 ? 1 : 0));
        }
        return Api.ok(Api.obj("user", user, "sign", strip));
    }

    /** SIGN_SET_URL: one check-in a day; continues the streak from yesterday, else starts at day 1. */
    static JsonObject sign(Store st, int uid) {
        int before = Shared.score(st, uid), day;
        synchronized (st) {
            if (signRow(st, uid, date(0)) != null) {
                return Api.fail("今日已签到");
            }
            JsonObject y = signRow(st, uid, date(-1));
            day = y == null ? 1 : Table.i(y, "day") % 7 + 1;
            st.table("sign").insert(Api.obj("uid", uid, "date", date(0), "day", day, "create_time", Shared.now()));
            settle(st, uid);
        }
        String msg = "签到成功，积分+" + (Shared.score(st, uid) - before);
        return Api.ok(day == 7 ? msg + "，获得一次抽奖机会" : msg, Api.obj("sign_day", day));
    }

    /** SIGN_TASK_URL: user block and the tasks of one type (0 daily, 1 guide). */
    static JsonObject tasks(FriendServer s, int uid, int type) {
        JsonObject user = user(s, uid);
        JsonArray list = new JsonArray();
        for (JsonElement e : seed().getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (Table.i(t, "type") == type) {
                list.add(Api.obj("id", Table.i(t, "id"), "title", Table.s(t, "title"), "integral", Table.i(t, "integral"),
                        "icon", icon(s, Table.s(t, "icon")), "is_complete", done(s.store(), uid, t) ? 1 : 0,
                        "complete_type", Table.i(t, "complete_type"), "type", type));
            }
        }
        return Api.ok(Api.obj("user", user, "task", list));
    }

    private static JsonObject product(FriendServer s, JsonObject p, int score) {
        return Api.obj("id", Table.i(p, "id"), "title", Table.s(p, "title"), "icon", icon(s, "score-product-" + Table.i(p, "id")),
                "score", Table.i(p, "score"), "is_exchange", score >= Table.i(p, "score") ? 1 : 0);
    }

    /** SIGN_AVAILABLE_GOODS_URL: the reward product once the points reach the target. */
    static JsonObject available(FriendServer s, int uid) {
        int score = Table.i(user(s, uid), "score");
        return score < total() ? Api.fail("暂无可领取奖励")
                : Api.ok(product(s, byId("score_products", Table.i(seed(), "reward_product_id")), score));
    }

    /** SCORE_EXCHANGE_GOODS_LIST_URL */
    static JsonObject products(FriendServer s, int uid) {
        int score = Table.i(user(s, uid), "score");
        JsonArray list = new JsonArray();
        for (JsonElement e : seed().getAsJsonArray("score_products")) {
            list.add(product(s, e.getAsJsonObject(), score));
        }
        return Api.ok(list);
    }

    /** The delivery fields of ExchangeAddressAct, or null when incomplete. */
    private static JsonObject address(Req r) {
        if (!r.has("name") || r.str("mobile").trim().length() < 11 || !r.has("address")) {
            return null;
        }
        return Api.obj("name", r.str("name").trim(), "mobile", r.str("mobile").trim(), "province_id", r.num("province_id", 0),
                "city_id", r.num("city_id", 0), "area_id", r.num("area_id", 0), "address", r.str("address").trim());
    }

    private static void record(Store st, int uid, int kind, JsonObject item, JsonObject address) {
        JsonObject row = Api.obj("uid", uid, "kind", kind, "item_id", Table.i(item, "id"), "title", Table.s(item, "title"),
                "score", Table.i(item, "score"), "create_time", Shared.now());
        if (address != null) {
            for (String k : address.keySet()) {
                row.add(k, address.get(k));
            }
        }
        st.table("receive_record").insert(row);
    }

    /** SCORE_EXCHANGE_URL: spends the product's points and records the exchange with its address. */
    static JsonObject exchange(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = s.store();
        JsonObject p = byId("score_products", r.num("score_product_id", 0)), address = address(r);
        if (p == null) {
            return Api.fail("商品不存在");
        }
        if (address == null) {
            return Api.fail("请填写完整的收货信息");
        }
        settle(st, uid);
        synchronized (st) {
            if (Shared.score(st, uid) < Table.i(p, "score")) {
                return Api.fail("积分不足");
            }
            Shared.addScore(st, uid, -Table.i(p, "score"));
            record(st, uid, 1, p, address);
        }
        return Api.ok("兑换成功，已扣除" + Table.i(p, "score") + "积分", new JsonObject());
    }

    /**
     * SIGN_EXCHANGE_URL: claims a lucky-draw prize. Each completed 7-day cycle (a sign row with day
     * 7) gives one claim. A physical prize (type 1) needs the address fields; a points prize
     * (type 2) adds its score.
     */
    static JsonObject claim(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = s.store();
        JsonObject p = byId("prizes", r.num("prize_id", 0)), address = address(r);
        if (p == null) {
            return Api.fail("奖品不存在");
        }
        boolean physical = Table.i(p, "type") == 1;
        if (physical && address == null) {
            return Api.fail("请填写完整的收货信息");
        }
        synchronized (st) {
            int chances = st.table("sign").count(x -> Table.i(x, "uid") == uid && Table.i(x, "day") == 7)
                    - st.table("receive_record").count(x -> Table.i(x, "uid") == uid && Table.i(x, "kind") == 2);
            if (chances <= 0) {
                return Api.fail("暂无抽奖机会，连续签到7天即可抽奖");
            }
            Shared.addScore(st, uid, physical ? 0 : Table.i(p, "score"));
            record(st, uid, 2, p, physical ? address : null);
        }
        return Api.ok(physical ? "领取成功，奖品将尽快寄出" : "领取成功，积分+" + Table.i(p, "score"), new JsonObject());
    }

    /** RECEIVE_RECORD_URL: exchanges and prizes, newest first. */
    static JsonObject records(Store st, int uid) {
        List<JsonObject> rows = st.table("receive_record").where(x -> Table.i(x, "uid") == uid);
        JsonArray list = new JsonArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject x = rows.get(i);
            list.add(Api.obj("id", Table.i(x, "id"), "title", Table.s(x, "title"), "create_time", Table.s(x, "create_time")));
        }
        return Api.ok(list);
    }

    /**
     * SIGN_LUCK_DRAW_URL: seed/luck_draw.html with the prizes. The page draws one and hands it to
     * the app's bridge: App.onCallback('{"type":1,"obj":{"type":1|2,"id":N}}'), close '{"type":2}'.
     */
    static String luckDrawPage(FriendServer s) {
        JsonArray prizes = new JsonArray();
        for (JsonElement e : seed().getAsJsonArray("prizes")) {
            JsonObject p = e.getAsJsonObject();
            prizes.add(Api.obj("id", Table.i(p, "id"), "type", Table.i(p, "type"), "title", Table.s(p, "title"),
                    "icon", icon(s, "prize-" + Table.i(p, "id"))));
        }
        return Seed.text("luck_draw.html").replace("__PRIZES__", Api.GSON.toJson(prizes));
    }
}
