package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static friendserver.Table.i;
import static friendserver.Table.s;

/**
 * Dynamics (posts): publishing, forwarding, details, comments, likes and collections.
 *
 * <p>Tables: dynamic {uid, title, content, imgs [{img_id, imgurl (stored)}], is_video, icon, circle_id
 * (first target), circle_ids [all targets], address, forward_dynamic_id, forward_circle_id,
 * forward_uid, create_time, ts (epoch s)}; comment {type (status space: 3 dynamic, 2 work), other_id,
 * uid, content, pid (0 top level, else the top comment), to_uid, create_time}; share_record {uid,
 * date, create_time}. Likes/collects/votes are Shared's status rows.
 */
public final class DynamicApi implements Area {
    private static final String[] MARK_NAMES = {"", "点赞", "收藏", "投票"};

    @Override
    public void register(FriendServer s) {
        s.route("/api/circle/presets_list", r -> Api.ok(page(Seed.json("presets.json").getAsJsonArray(), r, 20)));
        s.route("/api/circle/edit_dynamic", r -> release(s, r));
        s.route("/api/circle/circle_list", r -> circleChoices(s, r));
        s.route("/api/circle/dynamic_detail", r -> {
            Integer v = r.needUser();
            return Api.ok(row(s, v, need(r.store(), r.num("id", 0))));
        });
        s.route("/api/common/comment_list", r -> commentList(s, r));
        s.route("/api/common/comment", r -> commentAdd(s, r));
        s.route("/api/common/del_comment", DynamicApi::commentDelete);
        s.route("/api/common/collection", DynamicApi::toggle);
        s.route("/api/circle/del_dynamic", DynamicApi::delete);
        s.route("/api/circle/dynamic_list", r -> {
            Integer v = r.needUser();
            int other = r.num("other_uid", 0);
            return Api.ok(rows(s, v, page(visible(r.store(), v, d -> i(d, "uid") == other), r, 20), 0));
        });
        s.route("/api/common/share_callback", r -> {
            int uid = r.needUser();
            r.store().table("share_record").insert(Api.obj("uid", uid, "date", HomeApi.today(), "create_time", Shared.now()));
            return Api.ok("分享成功", null);
        });
        s.route("/api/member/my_dynamic", r -> myDynamics(s, r));
        s.route("/api/member/my_collection", r -> collections(s, r));
    }

    // ---- shared with CircleApi / HomeApi -------------------------------------------------------

    static Table dynamics(Store st) {
        return st.table("dynamic");
    }

    static JsonObject need(Store st, int id) {
        return dynamics(st).need(id, "动态不存在或已删除");
    }

    /** The circles a dynamic was published into. */
    static List<Integer> circleIds(JsonObject d) {
        List<Integer> out = new ArrayList<Integer>();
        JsonElement e = d.get("circle_ids");
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(x.getAsInt());
            }
        } else if (i(d, "circle_id") > 0) {
            out.add(i(d, "circle_id"));
        }
        return out;
    }

    /** Whether the viewer may see a dynamic: own, or in an open circle or one the viewer is in; never a blacklisted author's. */
    static boolean canSee(Store st, Integer viewer, JsonObject d) {
        int uid = i(d, "uid");
        if (viewer != null && viewer == uid) {
            return true;
        }
        if (viewer != null && Shared.isBlack(st, viewer, uid)) {
            return false;
        }
        for (int cid : circleIds(d)) {
            JsonObject c = st.table("circle").get(cid);
            if (c != null && (i(c, "is_open") == 1 || viewer != null && CircleApi.isMember(st, cid, viewer))) {
                return true;
            }
        }
        return false;
    }

    /** The dynamics matching p that the viewer may see, newest first. */
    static List<JsonObject> visible(Store st, Integer viewer, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> out = dynamics(st).where(d -> p.test(d) && canSee(st, viewer, d));
        Collections.reverse(out);
        return out;
    }

    /** Display name of uid for the viewer: the viewer's remark, else the nickname. */
    static String name(FriendServer s, Integer viewer, int uid) {
        String remark = Shared.remark(s.store(), viewer, uid);
        Store.User u = s.store().user(uid);
        return !remark.isEmpty() ? remark : u == null ? "" : u.get("nickname");
    }

    static int flag(boolean b) {
        return b ? 1 : 0;
    }

    /** The Dynamic superset (api-part1 §1.1): flat author fields and userInfo, counts, viewer flags, forward fields. */
    static JsonObject row(FriendServer s, Integer viewer, JsonObject d) {
        Store st = s.store();
        int id = i(d, "id");
        int uid = i(d, "uid");
        int fu = i(d, "forward_uid");
        JsonObject card = Shared.userCard(s, viewer, uid);
        JsonArray imgs = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("imgs")) {
            JsonObject im = e.getAsJsonObject();
            imgs.add(Api.obj("img_id", i(im, "img_id"), "imgurl", s.abs(s(im, "imgurl"))));
        }
        JsonObject fc = fu == 0 ? null : st.table("circle").get(i(d, "forward_circle_id"));
        int fLook = fu == 0 ? 1 : i(Shared.userCard(s, viewer, fu), "is_look");
        return Api.obj("id", id, "uid", uid, "title", s(d, "title"), "content", s(d, "content"),
                "create_time", s(d, "create_time"), "is_video", i(d, "is_video"), "imgs", imgs,
                "icon", s.abs(s(d, "icon")), "address", s(d, "address"),
                "head_icon", card.get("head_icon"), "nickname", card.get("nickname"), "remarks", card.get("remarks"),
                "is_look", card.get("is_look"), "userInfo", card,
                "circle_id", fu != 0 ? i(d, "forward_circle_id") : i(d, "circle_id"),
                "forward_circle_title", fc == null ? "" : s(fc, "title"),
                "forward_user_title", fu == 0 ? "" : name(s, viewer, fu), "forward_user_id", fu,
                "forward_is_look", fLook, "is_forward_look", fLook,
                "fabulous_num", Shared.marks(st, 3, 1, id), "is_fabulous", flag(Shared.marked(st, viewer, 3, 1, id)),
                "collection_num", Shared.marks(st, 3, 2, id), "is_collection", flag(Shared.marked(st, viewer, 3, 2, id)),
                "comment_num", comments(st, 3, id).size(),
                "is_follow", flag(viewer != null && Shared.isFollow(st, viewer, uid)));
    }

    /** Rows for a list; type > 0 adds that "type" key (circle content 1, collections 3). */
    static JsonArray rows(FriendServer s, Integer viewer, List<JsonObject> ds, int type) {
        JsonArray a = new JsonArray();
        for (JsonObject d : ds) {
            JsonObject o = row(s, viewer, d);
            if (type > 0) {
                o.addProperty("type", type);
            }
            a.add(o);
        }
        return a;
    }

    /** One page (page from 1, size num, else dflt) of a list. */
    static <T> List<T> page(List<T> all, Req r, int dflt) {
        return Shared.page(all, r.num("page", 1), r.num("num", dflt));
    }

    static JsonArray page(JsonArray all, Req r, int dflt) {
        List<JsonElement> l = new ArrayList<JsonElement>();
        all.forEach(l::add);
        JsonArray a = new JsonArray();
        page(l, r, dflt).forEach(a::add);
        return a;
    }

    /** Comma list of ints ("3,7"); blanks and junk skipped. */
    static List<Integer> ids(String csv) {
        List<Integer> out = new ArrayList<Integer>();
        for (String p : csv.split(",")) {
            try {
                out.add(Integer.parseInt(p.trim()));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return out;
    }

    // ---- publishing --------------------------------------------------------------------------

    /** DYNAMIC_RELEASE_URL: publish into circle_list; with dynamic_id a forward of that dynamic. */
    static JsonObject release(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            List<Integer> targets = ids(r.str("circle_list"));
            if (targets.isEmpty()) {
                return Api.fail("请选择要发布到的圈子");
            }
            for (int cid : targets) {
                JsonObject c = st.table("circle").get(cid);
                if (c == null) {
                    return Api.fail("圈子不存在或已解散");
                }
                if (!CircleApi.isMember(st, cid, uid)) {
                    return Api.fail("您还未加入圈子「" + s(c, "title") + "」");
                }
            }
            int video = r.num("is_video", 0) == 1 ? 1 : 0;
            JsonArray imgs = new JsonArray();
            for (String u : r.str("imgs").split(",")) {
                if (!u.trim().isEmpty()) {
                    imgs.add(Api.obj("img_id", st.nextId("dynamic_img"), "imgurl", s.stored(u)));
                }
            }
            if (video == 1 && imgs.size() != 1) {
                return Api.fail("请上传一个视频");
            }
            if (r.str("content").trim().isEmpty() && r.str("title").trim().isEmpty() && imgs.size() == 0) {
                return Api.fail("请输入动态内容");
            }
            JsonObject src = null;
            if (r.has("dynamic_id")) {
                src = need(st, r.num("dynamic_id", 0));
            }
            JsonArray cids = new JsonArray();
            targets.forEach(cids::add);
            JsonObject d = Api.obj("uid", uid, "title", r.str("title").trim(), "content", r.str("content"),
                    "imgs", imgs, "is_video", video, "icon", video == 1 ? s.stored(r.str("icon")) : "",
                    "circle_id", targets.get(0), "circle_ids", cids, "address", r.str("address"),
                    "forward_dynamic_id", src == null ? 0 : i(src, "id"),
                    "forward_circle_id", src == null ? 0 : r.has("circle_id") ? r.num("circle_id", 0) : i(src, "circle_id"),
                    "forward_uid", src == null ? 0 : i(src, "uid"),
                    "create_time", Shared.now(), "ts", System.currentTimeMillis() / 1000);
            dynamics(st).insert(d);
            if (src != null) {
                Shared.notice(st, i(src, "uid"), uid, 8, i(src, "id"), "转发", name(s, i(src, "uid"), uid) + "转发了你的动态",
                        Api.obj("type", 3, "dynamic_id", i(d, "id")));
            }
            return Api.ok("发布成功", Api.obj("id", i(d, "id")));
        }
    }

    /** CIRCLE_ALL_LIST_URL: the circles the viewer created or joined (publish targets), title filter. */
    static JsonObject circleChoices(FriendServer s, Req r) {
        int uid = r.needUser();
        String title = r.str("title").trim();
        JsonArray a = new JsonArray();
        for (JsonObject c : CircleApi.memberCircles(r.store(), uid, title)) {
            a.add(CircleApi.brief(s, c));
        }
        return Api.ok(a);
    }

    /** DYNAMIC_DELETE_URL: the author removes a dynamic with its comments and marks. */
    static JsonObject delete(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            JsonObject d = need(st, r.num("dynamic_id", 0));
            if (i(d, "uid") != uid) {
                return Api.fail("只能删除自己的动态");
            }
            removeDynamic(st, i(d, "id"));
            return Api.ok("删除成功", null);
        }
    }

    /** Removes a dynamic, its comments and every mark on them. */
    static void removeDynamic(Store st, int id) {
        for (JsonObject c : comments(st, 3, id)) {
            st.table("status").removeWhere(m -> i(m, "type") == 4 && i(m, "other_id") == i(c, "id"));
        }
        st.table("comment").removeWhere(c -> i(c, "type") == 3 && i(c, "other_id") == id);
        st.table("status").removeWhere(m -> i(m, "type") == 3 && i(m, "other_id") == id);
        dynamics(st).remove(id);
    }

    // ---- comments ----------------------------------------------------------------------------

    /** All comments (and replies) on a target: type 3 dynamic, 2 work. */
    static List<JsonObject> comments(Store st, int type, int otherId) {
        return st.table("comment").where(c -> i(c, "type") == type && i(c, "other_id") == otherId);
    }

    /** The request's comment type (1 dynamic, 3 work, as the app sends) in the stored status space. */
    private static int storedType(Req r) {
        int t = r.num("type", 1);
        if (t == 1 || t == 3) {
            return t == 1 ? 3 : 2;
        }
        throw ApiException.fail("评论类型错误");
    }

    /** COMMENT_LIST_URL: pid 0 → top-level comments (newest first, with reply summary); else that comment's replies. */
    static JsonObject commentList(FriendServer s, Req r) {
        Integer v = r.needUser();
        Store st = r.store();
        int type = storedType(r);
        int otherId = r.num("other_id", 0);
        int pid = r.num("pid", 0);
        List<JsonObject> list = st.table("comment").where(c -> i(c, "type") == type && i(c, "other_id") == otherId && i(c, "pid") == pid);
        if (pid == 0) {
            Collections.reverse(list);
        }
        JsonArray a = new JsonArray();
        for (JsonObject c : page(list, r, 20)) {
            a.add(commentRow(s, v, c));
        }
        return Api.ok(a);
    }

    /** A comment as the viewer sees it; top-level rows carry show_count / show_name of the latest reply. */
    static JsonObject commentRow(FriendServer s, Integer viewer, JsonObject c) {
        Store st = s.store();
        int id = i(c, "id");
        JsonObject card = Shared.userCard(s, viewer, i(c, "uid"));
        JsonObject o = Api.obj("id", id, "uid", i(c, "uid"), "pid", i(c, "pid"), "to_uid", i(c, "to_uid"),
                "head_icon", card.get("head_icon"), "nickname", card.get("nickname"), "remarks", card.get("remarks"),
                "is_look", card.get("is_look"), "create_time", s(c, "create_time"), "content", s(c, "content"),
                "is_fabulous", flag(Shared.marked(st, viewer, 4, 1, id)), "fabulous_num", Shared.marks(st, 4, 1, id));
        if (i(c, "pid") == 0) {
            List<JsonObject> replies = st.table("comment").where(x -> i(x, "pid") == id);
            JsonObject last = replies.isEmpty() ? null : replies.get(replies.size() - 1);
            Store.User lu = last == null ? null : st.user(i(last, "uid"));
            o.addProperty("show_count", replies.size());
            o.addProperty("show_name", lu == null ? "" : lu.get("nickname"));
            o.addProperty("show_name_remarks", last == null ? "" : Shared.remark(st, viewer, i(last, "uid")));
        }
        return o;
    }

    /** COMMENT_ADD_URL: a comment (or, with pid, a reply) on a dynamic (type 1) or an activity work (type 3). */
    static JsonObject commentAdd(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            int type = storedType(r);
            int otherId = r.num("other_id", 0);
            String content = r.str("content").trim();
            if (content.isEmpty()) {
                return Api.fail("请输入评论内容");
            }
            JsonObject target = type == 3 ? need(st, otherId) : st.table("work").need(otherId, "作品不存在或已删除");
            JsonObject parent = null;
            if (r.num("pid", 0) > 0) {
                parent = st.table("comment").need(r.num("pid", 0), "评论不存在或已删除");
                if (i(parent, "type") != type || i(parent, "other_id") != otherId) {
                    return Api.fail("评论不存在或已删除");
                }
            }
            int pid = parent == null ? 0 : i(parent, "pid") == 0 ? i(parent, "id") : i(parent, "pid");
            int toUid = parent == null ? i(target, "uid") : i(parent, "uid");
            JsonObject c = st.table("comment").insert(Api.obj("type", type, "other_id", otherId, "uid", uid,
                    "content", content, "pid", pid, "to_uid", toUid, "create_time", Shared.now()));
            JsonObject extra = Api.obj("type", parent == null ? type : 4, "comment_id", i(c, "id"),
                    "root_type", type, "root_id", otherId, "activity_id", type == 2 ? i(target, "activity_id") : 0,
                    "is_comment", flag(parent != null));
            Shared.notice(st, toUid, uid, 5, parent == null ? otherId : i(parent, "id"), parent == null ? "评论" : "回复",
                    content, extra);
            return Api.ok("评论成功", Api.obj("id", i(c, "id")));
        }
    }

    /** COMMENT_DELETE_URL: the author deletes a comment (a top-level one with its replies). */
    static JsonObject commentDelete(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            JsonObject c = st.table("comment").need(r.num("comment_id", 0), "评论不存在或已删除");
            if (i(c, "uid") != uid) {
                return Api.fail("只能删除自己的评论");
            }
            int id = i(c, "id");
            List<JsonObject> gone = st.table("comment").where(x -> i(x, "id") == id || i(x, "pid") == id);
            for (JsonObject x : gone) {
                st.table("status").removeWhere(m -> i(m, "type") == 4 && i(m, "other_id") == i(x, "id"));
                st.table("comment").remove(i(x, "id"));
            }
            return Api.ok("删除成功", null);
        }
    }

    // ---- like / collect / vote ---------------------------------------------------------------

    /** SET_STATUS_URL: toggles the viewer's mark (1 like, 2 collect, 3 vote) on a target (1 activity, 2 work, 3 dynamic, 4 comment, 5 goods). */
    static JsonObject toggle(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        int type = r.num("type", 0);
        int mark = r.num("mark", 0);
        int otherId = r.num("other_id", 0);
        if (type < 1 || type > 5 || mark < 1 || mark > 3 || mark == 3 && type != 2) {
            return Api.fail("操作类型错误");
        }
        synchronized (st) {
            String[] tables = {"", "activity", "work", "dynamic", "comment", "goods"};
            JsonObject target = (type == 1 ? ActivityApi.activities(r.server()) : st.table(tables[type])).need(otherId, "内容不存在或已删除");
            if (mark == 3 && !ActivityApi.workOpen(r.server(), otherId)) {
                return Api.fail("活动已结束，不能投票");
            }
            Table status = st.table("status");
            if (status.removeWhere(m -> i(m, "uid") == uid && i(m, "type") == type && i(m, "mark") == mark
                    && i(m, "other_id") == otherId) > 0) {
                return Api.ok("已取消" + MARK_NAMES[mark], null);
            }
            status.insert(Api.obj("uid", uid, "type", type, "mark", mark, "other_id", otherId, "create_time", Shared.now()));
            int owner = i(target, "uid");
            if (mark == 1 && owner > 0) {
                JsonObject extra = Api.obj("type", type, "activity_id", type == 2 ? i(target, "activity_id") : 0);
                if (type == 4) {
                    extra.addProperty("root_type", i(target, "type"));
                    extra.addProperty("root_id", i(target, "other_id"));
                }
                String text = s(target, "content").isEmpty() ? s(target, "title") : s(target, "content");
                Shared.notice(st, owner, uid, 4, otherId, "点赞", text, extra);
            }
            return Api.ok(MARK_NAMES[mark] + "成功", null);
        }
    }

    /** The ids the viewer marked (type, mark), most recent mark first. */
    static List<JsonObject> markedRows(Store st, int uid, int type, int mark) {
        List<JsonObject> m = st.table("status").where(x -> i(x, "uid") == uid && i(x, "type") == type && i(x, "mark") == mark);
        Collections.reverse(m);
        return m;
    }

    /** MY_DYNAMIC_URL: type 1 my dynamics, 2 the dynamics I liked (latest like first). */
    static JsonObject myDynamics(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        List<JsonObject> list;
        if (r.num("type", 1) == 2) {
            list = new ArrayList<JsonObject>();
            for (JsonObject m : markedRows(st, uid, 3, 1)) {
                JsonObject d = dynamics(st).get(i(m, "other_id"));
                if (d != null && canSee(st, uid, d)) {
                    list.add(d);
                }
            }
        } else {
            list = visible(st, uid, d -> i(d, "uid") == uid);
        }
        return Api.ok(rows(s, uid, page(list, r, 20), 0));
    }

    /** COLLECTION_LIST_URL: collected dynamics (type 3, default) or goods (5); total in top-level count. */
    static JsonObject collections(FriendServer s, Req r) {
        int uid = r.needUser();
        Store st = r.store();
        int type = r.num("type", 3) == 5 ? 5 : 3;
        List<JsonObject> marks = markedRows(st, uid, type, 2);
        if (r.num("is_sort", 0) == 1) {
            Collections.reverse(marks);
        }
        JsonArray all = new JsonArray();
        for (JsonObject m : marks) {
            JsonObject t = st.table(type == 3 ? "dynamic" : "goods").get(i(m, "other_id"));
            if (t == null) {
                continue;
            }
            if (type == 3) {
                JsonObject o = row(s, uid, t);
                o.addProperty("type", 3);
                all.add(o);
            } else {
                all.add(Api.obj("id", i(t, "id"), "type", 5, "logo", s.abs(s(t, "logo")), "title", s(t, "title"),
                        "sales", i(t, "sales"), "price", money(t.get("price")), "market_price", money(t.get("market_price"))));
            }
        }
        JsonObject out = Api.ok(page(all, r, 20));
        out.addProperty("count", all.size());
        return out;
    }

    /** A price as "12.50". */
    static String money(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "0.00";
        }
        try {
            return String.format("%.2f", Double.parseDouble(e.getAsString()));
        } catch (RuntimeException ex) {
            return e.getAsString();
        }
    }
}
