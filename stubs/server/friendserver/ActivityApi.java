package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Activities (made by the admin: seed/activities.json) and the works users submit to them.
 * Tables:
 * <ul>
 * <li>activity {title, content, imgs [stored urls], circle_ids, start_ms, end_ms, start_time,
 * end_time, create_time, update_time (epoch seconds)}: seeded on first use after a reset, with
 * start/end days relative to that moment, so some are ongoing and some ended</li>
 * <li>work {activity_id, uid, img (stored url), content, create_time, create_ms}</li>
 * </ul>
 * Likes/collects of activities are status marks type 1; likes/votes of works type 2 (marks 1/3).
 * Comment counts: comment rows in the status type space (DynamicApi stores work comments as type 2;
 * activity comments, type 1, have no caller).
 */
public final class ActivityApi implements Area {
    private static final long DAY = 86400000L;

    @Override
    public void register(FriendServer s) {
        s.route("/api/activity/index", r -> list(s, r));
        s.route("/api/activity/detail", r -> detail(s, r));
        s.route("/api/activity/works_list", r -> works(s, r));
        s.route("/api/activity/add_works", r -> addWork(s, r));
        s.route("/api/activity/name_list", r -> names(s, r));
        s.route("/api/common/work_comment_list", r -> workComments(s, r));
    }

    /** The activity table, seeded once after each start/reset. */
    public static Table activities(FriendServer s) {
        Store st = s.store();
        st.area("activity.seeded", () -> {
            long now = System.currentTimeMillis();
            int n = 0;
            for (JsonElement e : Seed.json("activities.json").getAsJsonArray()) {
                JsonObject a = e.getAsJsonObject();
                long start = now + Table.i(a, "start_days") * DAY, end = now + Table.i(a, "end_days") * DAY;
                JsonArray imgs = new JsonArray();
                n++;
                for (int i = 1; i <= Table.i(a, "images"); i++) {
                    imgs.add(Shared.seedImage(s, "activity-" + n + "-" + i, 600, 400));
                }
                st.table("activity").insert(Api.obj("title", Table.s(a, "title"), "content", Table.s(a, "content"),
                        "imgs", imgs, "circle_ids", Table.s(a, "circle_ids"), "start_ms", start, "end_ms", end,
                        "start_time", Shared.time(start), "end_time", Shared.time(end), "create_time", Shared.time(start),
                        "update_time", (int) (start / 1000)));
            }
            return Boolean.TRUE;
        });
        return st.table("activity");
    }

    /** Whether the activity takes works and votes now. */
    public static boolean ongoing(JsonObject a) {
        long now = System.currentTimeMillis();
        return a.get("start_ms").getAsLong() <= now && now < a.get("end_ms").getAsLong();
    }

    /** Whether the work exists and its activity is ongoing (votes on ended activities are refused). */
    public static boolean workOpen(FriendServer s, int workId) {
        JsonObject w = s.store().table("work").get(workId);
        JsonObject a = w == null ? null : activities(s).get(Table.i(w, "activity_id"));
        return a != null && ongoing(a);
    }

    private static int comments(Store st, int type, int id) {
        return st.table("comment").count(c -> Table.i(c, "type") == type && Table.i(c, "other_id") == id);
    }

    private static JsonArray imgs(FriendServer s, JsonObject a) {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : a.getAsJsonArray("imgs")) {
            out.add(Api.obj("img_id", ++i, "imgurl", s.abs(e.getAsString())));
        }
        return out;
    }

    private static boolean joined(Store st, int uid, int activityId) {
        return st.table("work").first(w -> Table.i(w, "uid") == uid && Table.i(w, "activity_id") == activityId) != null;
    }

    /**
     * An activity as the app's Gson ActivitysBean reads it (ACTIVITY_LIST rows, search results):
     * type 2 (not a dynamic), status 1 ongoing / 2 ended, publisher user_info = the official account.
     */
    public static JsonObject bean(FriendServer s, Integer viewer, JsonObject a) {
        Store st = s.store();
        int id = Table.i(a, "id");
        return Api.obj("id", id, "uid", 0, "title", Table.s(a, "title"), "content", Table.s(a, "content"),
                "start_time", Table.s(a, "start_time"), "end_time", Table.s(a, "end_time"),
                "create_time", Table.s(a, "create_time"), "update_time", Table.i(a, "update_time"), "keywords", "",
                "status", ongoing(a) ? 1 : 2, "type", 2, "is_comment", 1, "comment_num", comments(st, 1, id),
                "fabulous_num", Shared.marks(st, 1, 1, id), "collection_num", Shared.marks(st, 1, 2, id),
                "is_fabulous", Shared.marked(st, viewer, 1, 1, id) ? 1 : 0,
                "is_collection", Shared.marked(st, viewer, 1, 2, id) ? 1 : 0, "circle_ids", Table.s(a, "circle_ids"),
                "user_info", Api.obj("id", 0, "nickname", "老友宝官方", "avatar", s.abs(Shared.seedImage(s, "official", 160, 160))),
                "imgs", imgs(s, a));
    }

    /** ACTIVITY_LIST_URL: status 1 ongoing / 2 ended / else all; mark 1 = ones the viewer submitted to. */
    static JsonObject list(FriendServer s, Req r) {
        Integer viewer = r.user();
        int status = r.num("status", 0);
        boolean mine = r.num("mark", 0) == 1;
        List<JsonObject> rows = activities(s).where(a -> (status == 0 || (status == 1) == ongoing(a))
                && (!mine || viewer != null && joined(s.store(), viewer, Table.i(a, "id"))));
        rows.sort(Comparator.comparingLong((JsonObject a) -> a.get("start_ms").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject a : Shared.page(rows, r.num("page", 1), r.num("num", 20))) {
            out.add(bean(s, viewer, a));
        }
        return Api.ok(out);
    }

    /** ACTIVITY_DETAIL_URL: the bean plus is_contribution (the viewer already submitted a work). */
    static JsonObject detail(FriendServer s, Req r) {
        Integer viewer = r.user();
        JsonObject a = activities(s).need(r.num("id", 0), "活动不存在");
        JsonObject out = bean(s, viewer, a);
        out.addProperty("is_contribution", viewer != null && joined(s.store(), viewer, Table.i(a, "id")) ? 1 : 0);
        return Api.ok(out);
    }

    /** One work as ActivitysDetailAct/WorksAdapter read it. */
    static JsonObject work(FriendServer s, Integer viewer, JsonObject w) {
        Store st = s.store();
        int id = Table.i(w, "id"), uid = Table.i(w, "uid");
        return Api.obj("id", id, "uid", uid, "activity_id", Table.i(w, "activity_id"), "user_info", Shared.userCard(s, viewer, uid),
                "create_time", Table.s(w, "create_time"), "is_follow", viewer != null && Shared.isFollow(st, viewer, uid) ? 1 : 0,
                "ticket", Shared.marks(st, 2, 3, id), "is_ticket", Shared.marked(st, viewer, 2, 3, id) ? 1 : 0,
                "content", Table.s(w, "content"), "img", Api.arr(Api.obj("imgurl", s.abs(Table.s(w, "img")))),
                "comment_num", comments(st, 2, id), "fabulous_num", Shared.marks(st, 2, 1, id),
                "is_fabulous", Shared.marked(st, viewer, 2, 1, id) ? 1 : 0);
    }

    /** ACTIVITY_WORKS_URL: is_ticket 1 = most votes first, else newest first. */
    static JsonObject works(FriendServer s, Req r) {
        Integer viewer = r.user();
        Store st = s.store();
        int activityId = r.num("activity_id", 0);
        List<JsonObject> rows = st.table("work").where(w -> Table.i(w, "activity_id") == activityId);
        Comparator<JsonObject> newest = Comparator.comparingLong((JsonObject w) -> w.get("create_ms").getAsLong()).reversed();
        rows.sort(r.num("is_ticket", 0) == 1
                ? Comparator.comparingInt((JsonObject w) -> -Shared.marks(st, 2, 3, Table.i(w, "id"))).thenComparing(newest) : newest);
        JsonArray out = new JsonArray();
        for (JsonObject w : Shared.page(rows, r.num("page", 1), r.num("num", 20))) {
            out.add(work(s, viewer, w));
        }
        return Api.ok(out);
    }

    /** ADD_WORKS_URL: one work per user and activity, only while the activity is ongoing. */
    static JsonObject addWork(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = s.store();
        JsonObject a = activities(s).need(r.num("activity_id", 0), "活动不存在");
        if (!ongoing(a)) {
            return Api.fail("活动已结束，不能再投稿");
        }
        if (!r.has("img")) {
            return Api.fail("请上传作品图片");
        }
        synchronized (st) {
            if (joined(st, uid, Table.i(a, "id"))) {
                return Api.fail("您已投稿，每个活动只能投稿一次");
            }
            long now = System.currentTimeMillis();
            st.table("work").insert(Api.obj("activity_id", Table.i(a, "id"), "uid", uid, "img", s.stored(r.str("img")),
                    "content", r.str("content"), "create_time", Shared.time(now), "create_ms", now));
        }
        return Api.ok("投稿成功", new JsonObject());
    }

    /** COMMENT_WORKS_LIST_URL: a work's top-level comments, newest first, each with its replies (son_list, oldest first). */
    static JsonObject workComments(FriendServer s, Req r) {
        Integer viewer = r.needUser();
        Store st = s.store();
        int workId = r.num("other_id", 0);
        List<JsonObject> top = st.table("comment").where(c -> Table.i(c, "type") == 2 && Table.i(c, "other_id") == workId && Table.i(c, "pid") == 0);
        Collections.reverse(top);
        JsonArray out = new JsonArray();
        for (JsonObject c : Shared.page(top, r.num("page", 1), r.num("num", 20))) {
            JsonObject o = DynamicApi.commentRow(s, viewer, c);
            JsonArray sons = new JsonArray();
            for (JsonObject x : st.table("comment").where(x -> Table.i(x, "pid") == Table.i(c, "id"))) {
                sons.add(DynamicApi.commentRow(s, viewer, x));
            }
            o.add("son_list", sons);
            out.add(o);
        }
        return Api.ok(out);
    }

    /** WORKS_NAMES_URL: the activity's participants, optionally filtered by (remark or) nickname. */
    static JsonObject names(FriendServer s, Req r) {
        Integer viewer = r.user();
        int activityId = r.num("activity_id", 0);
        String q = r.str("nickname").trim();
        Set<Integer> uids = new LinkedHashSet<Integer>();
        for (JsonObject w : s.store().table("work").where(w -> Table.i(w, "activity_id") == activityId)) {
            uids.add(Table.i(w, "uid"));
        }
        List<JsonObject> cards = new ArrayList<JsonObject>();
        for (int uid : uids) {
            JsonObject c = Shared.userCard(s, viewer, uid);
            if (Table.s(c, "nickname").contains(q) || Table.s(c, "remarks").contains(q)) {
                cards.add(c);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : Shared.page(cards, r.num("page", 1), r.num("num", 20))) {
            out.add(c);
        }
        return Api.ok(out);
    }
}
