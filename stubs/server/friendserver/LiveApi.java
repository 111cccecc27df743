package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static friendserver.Table.i;
import static friendserver.Table.s;

/**
 * Live rooms: the hall, room settings, live state, popularity and the room's products.
 *
 * <p>Tables: live_room {user_id, name, image (stored), status (0 off, 1 live, 2 away), popularity
 * (current audience), help (likes of ended sessions), likes (likes of the running session), count
 * (sessions started), create_time}: one per user, made on first need; its id is also the IM group
 * and stream id. live_goods {live_id, product_id (MallApi goods id), is_top, create_time}: the
 * room's shelf. Going live needs the user's is_prohibit (UserApi profile) not to be 2.
 */
public final class LiveApi implements Area {
    @Override
    public void register(FriendServer s) {
        s.route("/api/live/liveList", r -> {
            Integer v = r.user();
            List<JsonObject> rooms = r.store().table("live_room").where(x -> i(x, "status") == 1 || i(x, "status") == 2);
            rooms.sort((a, b) -> i(b, "popularity") != i(a, "popularity") ? i(b, "popularity") - i(a, "popularity") : i(b, "id") - i(a, "id"));
            JsonArray list = new JsonArray();
            for (JsonObject x : Shared.page(rooms, r.num("page", 1), r.num("limit", 20))) {
                list.add(SocialApi.liveInfo(s, v, x));
            }
            return Api.ok(Api.obj("list", list, "count", rooms.size()));
        });
        s.route("/api/live/liveinformation", r -> {
            JsonObject room = room(r);
            JsonObject info = Api.obj("id", i(room, "id"), "user_id", i(room, "user_id"), "name", s(room, "name"),
                    "image", s.abs(s(room, "image")), "status", i(room, "status"), "popularity", i(room, "popularity"),
                    "number", String.valueOf(i(room, "id")), "help", i(room, "help") + i(room, "likes"), "count", i(room, "count"),
                    "is_prohibit", prohibited(r) ? 2 : 1, "products_conut", shelf(r.store(), i(room, "id")).size());
            return Api.ok(Api.obj("info", info));
        });
        s.route("/api/live/signup", r -> {
            JsonObject room = room(r);
            String name = r.str("name").trim();
            if (name.length() > 30) {
                return Api.fail("直播间名称不能超过30个字");
            }
            if (!name.isEmpty()) {
                room.addProperty("name", name);
            }
            if (r.has("image")) {
                room.addProperty("image", s.stored(r.str("image")));
            }
            return Api.ok("保存成功", null);
        });
        s.route("/api/live/goonline", r -> {
            JsonObject room = room(r);
            String sw = r.str("switch");
            int status = i(room, "status");
            if (r.has("number") && status != 0) {
                room.addProperty("likes", Math.max(0, r.num("number", 0)));
            }
            if ("on".equals(sw)) {
                if (prohibited(r)) {
                    return Api.fail("暂无直播权限，请联系管理员");
                }
                if (status == 0) {
                    room.addProperty("count", i(room, "count") + 1);
                    room.addProperty("likes", 0);
                    room.addProperty("popularity", 0);
                }
                room.addProperty("status", 1);
                return Api.ok("直播已开始", null);
            }
            if ("temporary".equals(sw)) {
                if (status == 0) {
                    return Api.fail("直播未开始");
                }
                room.addProperty("status", 2);
                return Api.ok("主播暂时离开", null);
            }
            if ("off".equals(sw)) {
                room.addProperty("help", i(room, "help") + i(room, "likes"));
                room.addProperty("likes", 0);
                room.addProperty("popularity", 0);
                room.addProperty("status", 0);
                return Api.ok("直播已结束", null);
            }
            return Api.fail("参数错误");
        });
        s.route("/api/live/popularity", r -> {
            room(r).addProperty("popularity", Math.max(0, r.num("quantity", 0)));
            return Api.ok("人气已更新", null);
        });
        s.route("/api/live/groundinglist", r -> goodsList(s, r));
        s.route("/api/live/grounding", r -> handle(s, r));
    }

    /** The caller's room, made on first need (named after them, their avatar as the cover). */
    private static JsonObject room(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            JsonObject room = st.table("live_room").first(x -> i(x, "user_id") == uid);
            if (room == null) {
                Store.User u = st.user(uid);
                room = st.table("live_room").insert(Api.obj("user_id", uid, "name", u.get("nickname") + "的直播间",
                        "image", u.get("head_icon"), "status", 0, "popularity", 0, "help", 0, "likes", 0, "count", 0,
                        "create_time", Shared.now()));
            }
            return room;
        }
    }

    private static boolean prohibited(Req r) {
        return UserApi.flag(r.store().user(r.needUser()), "is_prohibit", 1) == 2;
    }

    /** A room's shelf: pinned first, then the latest put on. */
    private static List<JsonObject> shelf(Store st, int liveId) {
        List<JsonObject> l = st.table("live_goods").where(x -> i(x, "live_id") == liveId);
        l.sort((a, b) -> i(b, "is_top") != i(a, "is_top") ? i(b, "is_top") - i(a, "is_top") : i(b, "id") - i(a, "id"));
        return l;
    }

    /** LIVE_GOODS_LIST_URL: state undercarriage = the room's shelf, grounding = mall goods not on it. */
    static JsonObject goodsList(FriendServer s, Req r) {
        Store st = r.store();
        r.needUser();
        int liveId = r.has("live_id") ? r.num("live_id", 0) : i(room(r), "id");
        if (st.table("live_room").get(liveId) == null) {
            return Api.fail("直播间不存在");
        }
        Table goods = MallApi.goods(s);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        List<JsonObject> on = shelf(st, liveId);
        if ("grounding".equals(r.str("state"))) {
            for (JsonObject g : goods.all()) {
                if (on.stream().noneMatch(x -> i(x, "product_id") == i(g, "id"))) {
                    rows.add(Api.obj("product_id", i(g, "id"), "is_top", 0, "product", g));
                }
            }
        } else {
            for (JsonObject x : on) {
                JsonObject g = goods.get(i(x, "product_id"));
                if (g != null) {
                    rows.add(Api.obj("id", i(x, "id"), "product_id", i(g, "id"), "is_top", i(x, "is_top"), "product", g));
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject x : Shared.page(rows, r.num("page", 1), r.num("limit", 20))) {
            JsonObject g = x.getAsJsonObject("product");
            JsonObject p = MallApi.card(s, g);
            p.add("product_specs_list", g.getAsJsonArray("specs").deepCopy());
            x.add("product", p);
            list.add(x);
        }
        return Api.ok(Api.obj("list", list, "total", rows.size()));
    }

    /** LIVE_GOODS_HANDLE_URL: grounding puts goods on the caller's shelf (the first one pinned), undercarriage takes them off. */
    static JsonObject handle(FriendServer s, Req r) {
        int liveId = i(room(r), "id");
        String condition = r.str("condition");
        List<Integer> ids = new ArrayList<Integer>();
        for (String v : r.str("product_id").split(",")) {
            int id = v.trim().matches("\\d{1,9}") ? Integer.parseInt(v.trim()) : 0;
            if (MallApi.goods(s).get(id) == null) {
                return Api.fail("商品不存在或已下架");
            }
            ids.add(id);
        }
        Store st = r.store();
        Table shelf = st.table("live_goods");
        synchronized (st) {
            if ("undercarriage".equals(condition)) {
                shelf.removeWhere(x -> i(x, "live_id") == liveId && ids.contains(i(x, "product_id")));
                return Api.ok("下架成功", null);
            }
            if (!"grounding".equals(condition)) {
                return Api.fail("参数错误");
            }
            for (JsonObject x : shelf.where(x -> i(x, "live_id") == liveId)) {
                x.addProperty("is_top", 0);
            }
            for (int id : ids) {
                JsonObject x = shelf.first(y -> i(y, "live_id") == liveId && i(y, "product_id") == id);
                if (x == null) {
                    x = shelf.insert(Api.obj("live_id", liveId, "product_id", id, "is_top", 0, "create_time", Shared.now()));
                }
                x.addProperty("is_top", id == ids.get(0) ? 1 : 0);
            }
            return Api.ok("上架成功", null);
        }
    }
}
