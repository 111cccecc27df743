package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static friendserver.Table.i;
import static friendserver.Table.s;

/**
 * Circles: lists, details, joining and leaving, creating and managing, circle check-in.
 *
 * <p>Tables: circle {uid (creator), title, img (stored), notice, province, city, is_open (1 all,
 * 0 only me), name_edit_count, name_edit_year, create_time}; circle_member {circle_id, uid,
 * is_manage, create_time} (the creator has a row too); circle_sign {circle_id, uid, date}.
 * Seeds: regions.json (via Shared.regions), circle_grades.json (levels, sign points, rights HTML).
 */
public final class CircleApi implements Area {
    /** Title edits allowed per calendar year. */
    private static final int TITLE_EDITS_PER_YEAR = 1;

    @Override
    public void register(FriendServer s) {
        s.route("/api/circle/establish_list", r -> {
            Integer v = r.user();
            return Api.ok(circleRows(s, v, v == null ? new ArrayList<JsonObject>() : newest(circles(r.store()).where(c -> i(c, "uid") == v))));
        });
        s.route("/api/circle/join_list", r -> {
            Integer v = r.user();
            List<JsonObject> joined = v == null ? new ArrayList<JsonObject>() : memberCircles(r.store(), v, r.str("title").trim());
            joined.removeIf(c -> i(c, "uid") == v);
            return Api.ok(circleRows(s, v, joined));
        });
        s.route("/api/Account/recommend_circle", r -> recommend(s, r));
        s.route("/api/circle/other_join_list", r -> {
            Integer v = r.needUser();
            int other = r.num("other_uid", 0);
            List<JsonObject> list = memberCircles(r.store(), other, "");
            list.removeIf(c -> !canSee(r.store(), v, c));
            return Api.ok(circleRows(s, v, DynamicApi.page(list, r, 20)));
        });
        s.route("/api/circle/detail", r -> detail(s, r));
        s.route("/api/circle/content", r -> content(s, r));
        s.route("/api/circle/join_circle", r -> join(r));
        s.route("/api/circle/out_circle", r -> {
            int uid = r.needUser();
            JsonObject c = need(r.store(), r.num("circle_id", 0));
            if (i(c, "uid") == uid) {
                return Api.fail("圈主不能退出圈子");
            }
            int n = members(r.store()).removeWhere(m -> i(m, "circle_id") == i(c, "id") && i(m, "uid") == uid);
            return n == 0 ? Api.fail("您还未加入该圈子") : Api.ok("已退出圈子", null);
        });
        s.route("/api/circle/edit", r -> edit(s, r));
        s.route("/api/Address/two_list", r -> {
            int pid = r.num("pid", 0);
            JsonArray out = new JsonArray();
            for (JsonElement p : Shared.regions()) {
                JsonObject po = p.getAsJsonObject();
                if (pid == 0) {
                    out.add(Api.obj("id", i(po, "id"), "name", s(po, "name")));
                } else if (i(po, "id") == pid) {
                    for (JsonElement c : po.getAsJsonArray("children")) {
                        out.add(Api.obj("id", i(c.getAsJsonObject(), "id"), "name", s(c.getAsJsonObject(), "name")));
                    }
                }
            }
            return Api.ok(out);
        });
        s.route("/api/member/friends_list", r -> friends(s, r));
        s.route("/api/circle/manage", r -> {
            int uid = r.needUser();
            String title = r.str("title").trim();
            List<JsonObject> list = newest(circles(r.store()).where(c -> canManage(r.store(), c, uid) && s(c, "title").contains(title)));
            JsonArray a = new JsonArray();
            DynamicApi.page(list, r, 20).forEach(c -> a.add(brief(s, c)));
            return Api.ok(a);
        });
        s.route("/api/circle/circle_friends", r -> memberList(s, r));
        s.route("/api/circle/set_management", r -> {
            int uid = r.needUser();
            JsonObject c = need(r.store(), r.num("circle_id", 0));
            if (i(c, "uid") != uid) {
                return Api.fail("只有圈主可以设置管理员");
            }
            JsonObject m = member(r.store(), i(c, "id"), r.num("to_uid", 0));
            if (m == null || i(m, "uid") == uid) {
                return Api.fail("该用户不是圈子成员");
            }
            int on = r.num("is_manage", 0) == 1 ? 1 : 0;
            m.addProperty("is_manage", on);
            return Api.ok(on == 1 ? "已设为管理员" : "已取消管理员", null);
        });
        s.route("/api/circle/kick_out", r -> {
            int uid = r.needUser();
            Store st = r.store();
            JsonObject m = members(st).need(r.num("id", 0), "该成员已不在圈子中");
            JsonObject c = need(st, i(m, "circle_id"));
            if (!canManage(st, c, uid) || i(m, "uid") == i(c, "uid") || i(m, "uid") == uid
                    || i(m, "is_manage") == 1 && i(c, "uid") != uid) {
                return Api.fail("您没有权限移除该成员");
            }
            members(st).remove(i(m, "id"));
            return Api.ok("已将该成员移出圈子", null);
        });
        s.route("/api/circle/dissolution", r -> {
            Integer uid = r.user(); // the app sends no session here; checked when it does
            Store st = r.store();
            synchronized (st) {
                JsonObject c = need(st, r.num("circle_id", 0));
                if (uid != null && i(c, "uid") != uid) {
                    return Api.fail("只有圈主可以解散圈子");
                }
                dissolve(st, i(c, "id"));
                return Api.ok("圈子已解散", null);
            }
        });
        s.route("/api/circle/get_sign", r -> signInfo(s, r));
        s.route("/api/circle/set_sign", r -> {
            int uid = r.needUser();
            Store st = r.store();
            synchronized (st) {
                JsonObject c = need(st, r.num("circle_id", 0));
                if (!isMember(st, i(c, "id"), uid)) {
                    return Api.fail("请先加入圈子");
                }
                if (signedOn(st, i(c, "id"), uid, HomeApi.today())) {
                    return Api.fail("今日已签到");
                }
                st.table("circle_sign").insert(Api.obj("circle_id", i(c, "id"), "uid", uid, "date", HomeApi.today()));
                return Api.ok("签到成功，已连续签到" + streak(st, i(c, "id"), uid) + "天", null);
            }
        });
        s.route("/api/common/GradeEquity", r -> Api.ok(grades().get("rights")));
    }

    // ---- helpers shared with DynamicApi / HomeApi -----------------------------------------------

    static Table circles(Store st) {
        return st.table("circle");
    }

    static Table members(Store st) {
        return st.table("circle_member");
    }

    static JsonObject need(Store st, int id) {
        return circles(st).need(id, "圈子不存在或已解散");
    }

    static JsonObject member(Store st, int cid, int uid) {
        return members(st).first(m -> i(m, "circle_id") == cid && i(m, "uid") == uid);
    }

    static boolean isMember(Store st, int cid, int uid) {
        return member(st, cid, uid) != null;
    }

    static int userNum(Store st, int cid) {
        return members(st).count(m -> i(m, "circle_id") == cid);
    }

    static boolean canManage(Store st, JsonObject c, int uid) {
        JsonObject m = member(st, i(c, "id"), uid);
        return i(c, "uid") == uid || m != null && i(m, "is_manage") == 1;
    }

    /** Open circles, or any circle the viewer is in. */
    static boolean canSee(Store st, Integer viewer, JsonObject c) {
        return i(c, "is_open") == 1 || viewer != null && isMember(st, i(c, "id"), viewer);
    }

    static List<JsonObject> newest(List<JsonObject> l) {
        Collections.reverse(l);
        return l;
    }

    /** The circles uid created or joined (latest membership first), title containing the filter. */
    static List<JsonObject> memberCircles(Store st, int uid, String title) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : newest(members(st).where(m -> i(m, "uid") == uid))) {
            JsonObject c = circles(st).get(i(m, "circle_id"));
            if (c != null && s(c, "title").contains(title)) {
                out.add(c);
            }
        }
        return out;
    }

    /** {id, img, title, user_num}. */
    static JsonObject brief(FriendServer s, JsonObject c) {
        return Api.obj("id", i(c, "id"), "img", s.abs(s(c, "img")), "title", s(c, "title"),
                "user_num", userNum(s.store(), i(c, "id")));
    }

    /** The circle's newest dynamic the viewer may see, or null. */
    static JsonObject latest(Store st, Integer viewer, int cid) {
        List<JsonObject> l = DynamicApi.visible(st, viewer, d -> DynamicApi.circleIds(d).contains(cid));
        return l.isEmpty() ? null : l.get(0);
    }

    /** CircleRow: brief + is_join + circle_content (latest dynamic, omitted when none; its forward link fields copied to the row). */
    static JsonObject circleRow(FriendServer s, Integer viewer, JsonObject c) {
        Store st = s.store();
        JsonObject o = brief(s, c);
        o.addProperty("is_join", DynamicApi.flag(viewer != null && isMember(st, i(c, "id"), viewer)));
        o.addProperty("is_open", i(c, "is_open"));
        JsonObject d = latest(st, viewer, i(c, "id"));
        if (d != null) {
            JsonObject cc = DynamicApi.row(s, viewer, d);
            o.add("circle_content", cc);
            for (String k : new String[] {"circle_id", "forward_is_look", "forward_user_id"}) {
                o.add(k, cc.get(k));
            }
        }
        return o;
    }

    static JsonArray circleRows(FriendServer s, Integer viewer, List<JsonObject> cs) {
        JsonArray a = new JsonArray();
        cs.forEach(c -> a.add(circleRow(s, viewer, c)));
        return a;
    }

    /** Removes a circle, its members and check-ins; dynamics only in it go, others just leave it. */
    static void dissolve(Store st, int cid) {
        for (JsonObject d : DynamicApi.dynamics(st).where(d -> DynamicApi.circleIds(d).contains(cid))) {
            List<Integer> rest = DynamicApi.circleIds(d);
            rest.remove(Integer.valueOf(cid));
            if (rest.isEmpty()) {
                DynamicApi.removeDynamic(st, i(d, "id"));
            } else {
                JsonArray a = new JsonArray();
                rest.forEach(a::add);
                d.add("circle_ids", a);
                d.addProperty("circle_id", rest.get(0));
            }
        }
        members(st).removeWhere(m -> i(m, "circle_id") == cid);
        st.table("circle_sign").removeWhere(x -> i(x, "circle_id") == cid);
        circles(st).remove(cid);
    }

    // ---- lists --------------------------------------------------------------------------------

    /** INDEX_QUAN_URL: data.circle = open circles, mark 1 recommended (most members first), 2 nearby (city in address). */
    static JsonObject recommend(FriendServer s, Req r) {
        Integer v = r.user();
        Store st = r.store();
        String address = r.str("address");
        boolean nearby = r.num("mark", 1) == 2;
        List<JsonObject> list = circles(st).where(c -> i(c, "is_open") == 1 && (!nearby || near(c, address)));
        list.sort(Comparator.comparingInt((JsonObject c) -> -userNum(st, i(c, "id"))).thenComparingInt(c -> -i(c, "id")));
        JsonArray a = new JsonArray();
        for (JsonObject c : DynamicApi.page(list, r, 20)) {
            JsonObject o = brief(s, c);
            o.addProperty("is_sign", DynamicApi.flag(v != null && isMember(st, i(c, "id"), v)));
            JsonObject d = latest(st, v, i(c, "id"));
            if (d != null) {
                JsonObject dy = DynamicApi.row(s, v, d);
                dy.add("img", dy.get("imgs"));
                dy.addProperty("dynamic_id", i(d, "id"));
                o.add("dynamic", dy);
            }
            a.add(o);
        }
        return Api.ok(Api.obj("circle", a));
    }

    /** Whether the circle's city (or district/province) is named in an address like "杭州市,西湖区". */
    private static boolean near(JsonObject c, String address) {
        String city = Shared.regionName(i(c, "city"));
        String key = city.length() > 2 && city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
        return !key.isEmpty() && address.contains(key);
    }

    /** FRIENDS_LIST_URL: the viewer's friends as MessageBean rows (ints never ""), nickname/remark filter. */
    static JsonObject friends(FriendServer s, Req r) {
        int uid = r.needUser();
        String key = r.str("nickname").trim();
        JsonArray a = new JsonArray();
        List<JsonObject> rows = r.store().table("friend").where(f -> i(f, "uid") == uid);
        rows.removeIf(f -> !DynamicApi.name(s, uid, i(f, "to_uid")).contains(key)
                && !Shared.userCard(s, uid, i(f, "to_uid")).get("nickname").getAsString().contains(key));
        for (JsonObject f : DynamicApi.page(rows, r, 20)) {
            JsonObject card = Shared.userCard(s, uid, i(f, "to_uid"));
            a.add(Api.obj("id", i(f, "id"), "uid", uid, "to_uid", i(f, "to_uid"), "nickname", card.get("nickname"),
                    "head_icon", card.get("head_icon"), "remarks", card.get("remarks"), "is_view", card.get("is_look"),
                    "create_time", s(f, "create_time")));
        }
        return Api.ok(a);
    }

    /** CIRCLE_FRIEND_LIST_URL: members (creator first, then managers, then by join), total at the envelope's top level. */
    static JsonObject memberList(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        JsonObject c = need(st, r.num("id", 0));
        List<JsonObject> ms = members(st).where(m -> i(m, "circle_id") == i(c, "id"));
        ms.sort(Comparator.comparingInt((JsonObject m) -> i(m, "uid") == i(c, "uid") ? 0 : i(m, "is_manage") == 1 ? 1 : 2));
        JsonArray a = new JsonArray();
        for (JsonObject m : DynamicApi.page(ms, r, 20)) {
            JsonObject card = Shared.userCard(s, uid, i(m, "uid"));
            a.add(Api.obj("id", i(m, "id"), "uid", i(m, "uid"), "head_icon", card.get("head_icon"),
                    "nickname", card.get("nickname"), "remarks", card.get("remarks"), "is_look", card.get("is_look"),
                    "is_manage", i(m, "is_manage"), "is_establish", DynamicApi.flag(i(m, "uid") == i(c, "uid")),
                    "isSelf", DynamicApi.flag(i(m, "uid") == uid), "create_time", s(m, "create_time")));
        }
        JsonObject out = Api.ok(a);
        out.addProperty("total", ms.size());
        return out;
    }

    // ---- detail, content ----------------------------------------------------------------------

    /** CIRCLE_DETAILS_URL: the union of what CircleDetailsAct and CircleManageAct read. */
    static JsonObject detail(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        JsonObject c = need(st, r.num("id", 0));
        int cid = i(c, "id");
        JsonObject me = member(st, cid, uid);
        JsonArray users = new JsonArray();
        List<JsonObject> ms = members(st).where(m -> i(m, "circle_id") == cid);
        ms.sort(Comparator.comparingInt(m -> i(m, "uid") == i(c, "uid") ? 0 : 1));
        for (JsonObject m : ms) {
            JsonObject card = Shared.userCard(s, uid, i(m, "uid"));
            users.add(Api.obj("id", i(m, "uid"), "head_icon", card.get("head_icon"), "nickname", card.get("nickname")));
        }
        JsonObject o = brief(s, c);
        o.add("user_list", users);
        o.addProperty("content", s(c, "notice"));
        o.addProperty("create_time", s(c, "create_time"));
        o.addProperty("grade", grade(st, cid)[0]);
        o.addProperty("is_sign", DynamicApi.flag(signedOn(st, cid, uid, HomeApi.today())));
        o.addProperty("day", streak(st, cid, uid));
        o.addProperty("establish", DynamicApi.flag(i(c, "uid") == uid));
        o.addProperty("is_manage", me == null ? 0 : i(me, "is_manage"));
        o.addProperty("is_join", DynamicApi.flag(me != null));
        o.addProperty("is_open", i(c, "is_open"));
        o.addProperty("type", i(c, "is_open") == 1 ? 1 : 3);
        o.addProperty("province_id", i(c, "province"));
        o.addProperty("city_id", i(c, "city"));
        o.addProperty("province_title", Shared.regionName(i(c, "province")));
        o.addProperty("city_title", Shared.regionName(i(c, "city")));
        o.addProperty("is_upd_title", titleEditsLeft(c));
        return Api.ok(o);
    }

    /** CIRCLE_DETAILS_CONTENT_URL: the circle's dynamics (type 1) and linked activities (type 2, camelCase), newest first. */
    static JsonObject content(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        int cid = i(need(st, r.num("id", 0)), "id");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject d : DynamicApi.visible(st, uid, d -> DynamicApi.circleIds(d).contains(cid))) {
            JsonObject o = DynamicApi.row(s, uid, d);
            o.addProperty("type", 1);
            o.addProperty("sort", HomeApi.seconds(d.get("ts")));
            rows.add(o);
        }
        for (JsonObject act : ActivityApi.activities(s).where(x -> HomeApi.ints(x.get("circle_ids")).contains(cid))) {
            JsonObject o = activityRow(s, uid, act);
            o.addProperty("sort", HomeApi.seconds(act.get("create_time")));
            rows.add(o);
        }
        rows.sort(Comparator.comparingLong((JsonObject o) -> -o.get("sort").getAsLong()));
        JsonArray a = new JsonArray();
        for (JsonObject o : DynamicApi.page(rows, r, 15)) {
            o.remove("sort");
            a.add(o);
        }
        return Api.ok(a);
    }

    /** An activity as CircleDetailsAdapter reads it (camelCase keys from ActivityApi's bean; rankList = top-3 works by votes). */
    static JsonObject activityRow(FriendServer s, Integer viewer, JsonObject act) {
        Store st = s.store();
        JsonObject b = ActivityApi.bean(s, viewer, act);
        JsonObject pub = b.get("user_info").isJsonObject() ? b.getAsJsonObject("user_info") : new JsonObject();
        JsonArray imgs = new JsonArray();
        b.getAsJsonArray("imgs").forEach(e -> imgs.add(e.getAsJsonObject().get("imgurl")));
        List<JsonObject> works = st.table("work").where(w -> i(w, "activity_id") == i(act, "id"));
        works.sort(Comparator.comparingInt((JsonObject w) -> -Shared.marks(st, 2, 3, i(w, "id"))));
        JsonArray rank = new JsonArray();
        for (JsonObject w : works.subList(0, Math.min(3, works.size()))) {
            JsonObject card = Shared.userCard(s, viewer, i(w, "uid"));
            rank.add(Api.obj("count", Shared.marks(st, 2, 3, i(w, "id")), "headerUrl", card.get("head_icon"), "nickname", card.get("nickname")));
        }
        return Api.obj("id", i(act, "id"), "type", 2, "headerUrl", s(pub, "avatar"), "name", s(pub, "nickname"),
                "createTime", s(b, "create_time"), "title", s(b, "title"), "content", s(b, "content"), "imgArray", imgs,
                "zanCount", i(b, "fabulous_num"), "commentCount", i(b, "comment_num"), "collectionCount", i(b, "collection_num"),
                "rankList", rank, "endTime", s(b, "end_time"));
    }

    // ---- join, create, edit -------------------------------------------------------------------

    /** CIRCLE_JOIN_URL: one id or a comma list (registration); already-joined ones are skipped. */
    static JsonObject join(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        List<Integer> ids = DynamicApi.ids(r.str("circle_id"));
        if (ids.isEmpty()) {
            return Api.fail("请选择要加入的圈子");
        }
        synchronized (st) {
            int joined = 0;
            for (int cid : ids) {
                if (ids.size() == 1) {
                    need(st, cid);
                }
                if (circles(st).get(cid) != null && !isMember(st, cid, uid)) {
                    members(st).insert(Api.obj("circle_id", cid, "uid", uid, "is_manage", 0, "create_time", Shared.now()));
                    joined++;
                }
            }
            return joined == 0 ? Api.fail("您已加入该圈子") : Api.ok("加入成功", null);
        }
    }

    /** CIRCLE_CREATE_URL: create (no id) or edit (id; creator/managers; a title change uses a yearly edit). */
    static JsonObject edit(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            String title = r.str("title").trim();
            if (r.has("title") && circles(st).first(c -> s(c, "title").equals(title) && i(c, "id") != r.num("id", 0)) != null) {
                return Api.fail("圈子名称已存在");
            }
            if (r.has("city_id") && !cityOf(r.num("province_id", 0), r.num("city_id", 0), r.has("province_id"))) {
                return Api.fail("请选择所在城市");
            }
            if (!r.has("id")) {
                String[][] required = {{"img", "请选择圈子头像"}, {"title", "请输入圈子名称"}, {"content", "请输入圈子公告"},
                        {"province_id", "请选择所在城市"}, {"city_id", "请选择所在城市的市/区"}};
                for (String[] f : required) {
                    if (!r.has(f[0])) {
                        return Api.fail(f[1]);
                    }
                }
                JsonObject c = circles(st).insert(Api.obj("uid", uid, "title", title, "img", s.stored(r.str("img")),
                        "notice", r.str("content").trim(), "province", r.num("province_id", 0), "city", r.num("city_id", 0),
                        "is_open", r.num("type", 1) == 3 ? 0 : 1, "name_edit_count", 0, "name_edit_year", 0,
                        "create_time", Shared.now()));
                members(st).insert(Api.obj("circle_id", i(c, "id"), "uid", uid, "is_manage", 0, "create_time", Shared.now()));
                Set<Integer> invited = new HashSet<Integer>(DynamicApi.ids(r.str("user_list")));
                for (int to : invited) {
                    if (st.user(to) != null) {
                        Shared.notice(st, to, uid, 7, i(c, "id"), title, DynamicApi.name(s, to, uid) + "邀请你加入圈子「" + title + "」");
                    }
                }
                return Api.ok("圈子创建成功", Api.obj("id", i(c, "id")));
            }
            JsonObject c = need(st, r.num("id", 0));
            if (!canManage(st, c, uid)) {
                return Api.fail("您没有权限编辑该圈子");
            }
            if (r.has("title") && !title.equals(s(c, "title"))) {
                if (titleEditsLeft(c) <= 0) {
                    return Api.fail("圈子名称一年仅能修改" + TITLE_EDITS_PER_YEAR + "次");
                }
                int year = LocalDate.now().getYear();
                c.addProperty("name_edit_count", i(c, "name_edit_year") == year ? i(c, "name_edit_count") + 1 : 1);
                c.addProperty("name_edit_year", year);
                c.addProperty("title", title);
            }
            if (r.has("content")) {
                c.addProperty("notice", r.str("content").trim());
            }
            if (r.has("img")) {
                c.addProperty("img", s.stored(r.str("img")));
            }
            if (r.has("province_id")) {
                c.addProperty("province", r.num("province_id", 0));
            }
            if (r.has("city_id")) {
                c.addProperty("city", r.num("city_id", 0));
            }
            if (r.has("type")) {
                c.addProperty("is_open", r.num("type", 1) == 3 ? 0 : 1);
            }
            return Api.ok("修改成功", null);
        }
    }

    /** Whether cityId is a city (of provinceId when checkProvince). */
    private static boolean cityOf(int provinceId, int cityId, boolean checkProvince) {
        for (JsonElement p : Shared.regions()) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("children")) {
                if (i(c.getAsJsonObject(), "id") == cityId) {
                    return !checkProvince || i(p.getAsJsonObject(), "id") == provinceId;
                }
            }
        }
        return false;
    }

    static int titleEditsLeft(JsonObject c) {
        int used = i(c, "name_edit_year") == LocalDate.now().getYear() ? i(c, "name_edit_count") : 0;
        return Math.max(0, TITLE_EDITS_PER_YEAR - used);
    }

    // ---- check-in and levels -----------------------------------------------------------------

    static JsonObject grades() {
        return Seed.json("circle_grades.json").getAsJsonObject();
    }

    static boolean signedOn(Store st, int cid, int uid, String date) {
        return st.table("circle_sign").first(x -> i(x, "circle_id") == cid && i(x, "uid") == uid && date.equals(s(x, "date"))) != null;
    }

    /** Consecutive check-in days ending today (or yesterday when not yet checked in today). */
    static int streak(Store st, int cid, int uid) {
        LocalDate d = LocalDate.now();
        if (!signedOn(st, cid, uid, d.toString())) {
            d = d.minusDays(1);
        }
        int n = 0;
        while (signedOn(st, cid, uid, d.toString())) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }

    /** {user_num, dynamic_num, sign_num} of a circle. */
    static int[] stats(Store st, int cid) {
        return new int[] {userNum(st, cid), DynamicApi.dynamics(st).count(d -> DynamicApi.circleIds(d).contains(cid)),
            st.table("circle_sign").count(x -> i(x, "circle_id") == cid)};
    }

    private static final String[] STAT_KEYS = {"user_num", "dynamic_num", "sign_num"};

    /** [grade, index of the next level's targets] from the seed levels the circle's stats reach. */
    static int[] grade(Store st, int cid) {
        int[] now = stats(st, cid);
        JsonArray levels = grades().getAsJsonArray("levels");
        int reached = 0;
        for (int k = 0; k < levels.size(); k++) {
            JsonObject l = levels.get(k).getAsJsonObject();
            boolean ok = true;
            for (int j = 0; j < 3; j++) {
                ok &= now[j] >= i(l, STAT_KEYS[j]);
            }
            if (!ok) {
                break;
            }
            reached = k;
        }
        return new int[] {i(levels.get(reached).getAsJsonObject(), "grade"), Math.min(reached + 1, levels.size() - 1)};
    }

    /** CIRCLE_SIGN_INFO_URL: circle stats and level, the viewer's check-in state, the next level's targets. */
    static JsonObject signInfo(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        JsonObject c = need(st, r.num("circle_id", 0));
        int cid = i(c, "id");
        int[] stat = stats(st, cid);
        int[] g = grade(st, cid);
        JsonObject seed = grades();
        int signed = DynamicApi.flag(signedOn(st, cid, uid, HomeApi.today()));
        int score = i(seed, "sign_score") * st.table("circle_sign").count(x -> i(x, "circle_id") == cid && i(x, "uid") == uid);
        int total = i(seed, "reward_score");
        JsonObject next = seed.getAsJsonArray("levels").get(g[1]).getAsJsonObject();
        JsonObject target = new JsonObject();
        JsonObject circle = Api.obj("id", cid, "img", s.abs(s(c, "img")), "title", s(c, "title"),
                "create_time", s(c, "create_time"), "grade", g[0], "is_sign", signed);
        for (int j = 0; j < 3; j++) {
            circle.addProperty(STAT_KEYS[j], stat[j]);
            target.addProperty(STAT_KEYS[j], i(next, STAT_KEYS[j]));
        }
        JsonObject user = Api.obj("is_sign", signed, "score", score, "total_score", total,
                "surplus", Math.max(0, total - score), "sign_day", streak(st, cid, uid));
        return Api.ok(Api.obj("circle", circle, "user", user, "circle_grade", target));
    }
}
