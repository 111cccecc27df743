package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static friendserver.Table.i;
import static friendserver.Table.s;

/**
 * Messages: private chat, friend requests (received and batch-sent), user search and contacts
 * matching, notices by category and order notices.
 *
 * <p>Tables: chat {from_uid, to_uid, type (0 text, 1 image, 2 circle card), content (stored form;
 * the image url for type 1), link_id (circle of a card), is_read (by the receiver), create_time,
 * ts (ms)}; chat_conv {uid, to_uid, last_id}: a conversation in uid's list (CHAT_DETELE_URL drops
 * it, the next message brings it back). Also friend_apply and friend (shared with SocialApi),
 * notice (Shared.notice; category 1, the operator's, from seed/system_notices.json) and
 * order_notice {uid, order_sn, title, content, is_see, create_time} (written by MallApi).
 */
public final class MessageApi implements Area {
    /** Notice categories in MSG_INDEX_URL order; 9 is the order_notice table. */
    private static final int[] CATEGORIES = {1, 2, 3, 4, 5, 7, 8, 9};
    private static final String[] TITLES = {"", "系统消息", "活动提醒", "关注消息", "点赞", "评论及回复", "", "圈子邀请", "转发提示", "订单通知"};
    /** Status-space target types (1 activity, 2 work, 3 dynamic, 4 comment, 5 goods): tables, names, the lists' from_type. */
    private static final String[] TABLES = {"", "activity", "work", "dynamic", "comment", "goods"};
    private static final String[] KINDS = {"内容", "活动", "作品", "动态", "评论", "商品"};
    private static final int[] FROM_TYPE = {0, 2, 5, 3, 4, 0};
    /** A new time group in a chat page after this gap. */
    private static final long GROUP_MS = 5 * 60 * 1000L;

    @Override
    public void register(FriendServer s) {
        s.route("/api/Chat/get_chat_list", r -> chatList(s, r));
        s.route("/api/Chat/get_chat", r -> chatPage(s, r));
        s.route("/api/Chat/set_chat", r -> send(s, r));
        s.route("/api/Chat/del_chat", r -> {
            int me = caller(r), to = r.num("to", 0);
            Store st = r.store();
            synchronized (st) {
                st.table("chat_conv").removeWhere(c -> i(c, "uid") == me && i(c, "to_uid") == to);
                readChat(st, me, to);
            }
            return Api.ok("删除成功", null);
        });
        s.route("/api/Message/get_message", r -> index(s, r));
        s.route("/api/Message/unread_count", r -> {
            int me = r.needUser();
            int msg = 0;
            for (int c : CATEGORIES) {
                msg += unread(c, notices(r.store(), me, c));
            }
            return Api.ok(Api.obj("message", msg, "chat", r.store().table("chat").count(m -> i(m, "to_uid") == me && i(m, "is_read") == 0)));
        });
        s.route("/api/Message/get_system", r -> notices(s, r, 1));
        s.route("/api/Message/get_follow", r -> notices(s, r, 3));
        s.route("/api/Message/get_collection", r -> notices(s, r, 4));
        s.route("/api/Message/get_comment", r -> notices(s, r, 5));
        s.route("/api/Message/get_circle", r -> notices(s, r, 7));
        s.route("/api/Message/get_forward", r -> notices(s, r, 8));
        s.route("/api/Message/set_reads", r -> {
            int me = r.needUser(), mid = r.num("mid", 0);
            JsonObject n = r.store().table("notice").first(x -> i(x, "id") == mid && i(x, "uid") == me);
            if (n == null) {
                return Api.fail("消息不存在");
            }
            n.addProperty("is_see", 1);
            return Api.ok("已读", null);
        });
        s.route("/api/Message/set_read", r -> {
            int me = r.needUser(), type = r.num("type", 0);
            markAll(notices(r.store(), me, type));
            return Api.ok("已全部标为已读", null);
        });
        s.route("/api/Order/MessageList", r -> {
            int me = r.needUser();
            List<JsonObject> rows = notices(r.store(), me, 9);
            JsonArray list = new JsonArray();
            for (JsonObject n : page(rows, r)) {
                list.add(Api.obj("id", i(n, "id"), "order_sn", s(n, "order_sn"), "title", s(n, "title"),
                        "content", s(n, "content"), "createtime_text", s(n, "create_time"), "is_see", i(n, "is_see")));
            }
            return Api.ok(Api.obj("count", rows.size(), "list", list));
        });
        s.route("/api/Order/inspect", r -> {
            int me = r.needUser(), id = r.num("messageId", 0);
            markAll(r.store().table("order_notice").where(n -> i(n, "uid") == me && (!r.has("messageId") || i(n, "id") == id)));
            return Api.ok("已读", null);
        });
        s.route("/api/Message/get_friends", r -> applies(s, r));
        s.route("/api/Message/set_friend_id", r -> answer(r));
        s.route("/api/Account/set_friends", r -> {
            int me = r.needUser(), sent = 0;
            Store st = r.store();
            synchronized (st) {
                for (String id : r.str("user_ids").split(",")) {
                    sent += apply(st, me, parseInt(id), r.str("content").trim()) == null ? 1 : 0;
                }
            }
            return sent == 0 ? Api.fail("没有可以添加的用户") : Api.ok("已向" + sent + "位用户发送好友申请", null);
        });
        s.route("/api/Account/get_user_keyword", r -> {
            int me = r.needUser();
            String k = r.str("keyword").trim();
            return users(s, me, u -> !k.isEmpty() && (u.get("nickname").contains(k) || k.equals(UserApi.number(u))
                    || k.equals(u.mobile)));
        });
        s.route("/api/Account/get_user_mobiles", r -> {
            int me = r.needUser();
            List<String> mobiles = new ArrayList<String>();
            for (String m : r.str("mobile").split(",")) {
                mobiles.add(mobile(m));
            }
            return users(s, me, u -> !u.mobile.isEmpty() && mobiles.contains(mobile(u.mobile)));
        });
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The caller; SEND_CHAT_URL and CHAT_DETELE_URL name themselves in `from` instead of `uid`. */
    private static int caller(Req r) {
        int uid = r.needUser();
        if (r.has("from") && r.num("from", 0) != uid) {
            throw ApiException.unauthorized();
        }
        return uid;
    }

    private static int parseInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A phone number as digits, without a +86/0086 prefix. */
    private static String mobile(String m) {
        String d = m.replaceAll("\\D", "");
        return d.length() > 11 && (d.startsWith("86") || d.startsWith("0086")) ? d.substring(d.length() - 11) : d;
    }

    private static <T> List<T> page(List<T> rows, Req r) {
        return Shared.page(rows, r.num("page", 1), r.num("num", 20));
    }

    private static List<JsonObject> newest(List<JsonObject> rows) {
        Collections.reverse(rows);
        return rows;
    }

    /** The viewer's name for a user: remark, else nickname. */
    private static String name(JsonObject card) {
        return s(card, "remarks").isEmpty() ? s(card, "nickname") : s(card, "remarks");
    }

    // ---- chat ---------------------------------------------------------------------------------

    private static List<JsonObject> between(Store st, int a, int b) {
        return st.table("chat").where(m -> i(m, "from_uid") == a && i(m, "to_uid") == b || i(m, "from_uid") == b && i(m, "to_uid") == a);
    }

    private static JsonObject conv(Store st, int uid, int to) {
        return st.table("chat_conv").first(c -> i(c, "uid") == uid && i(c, "to_uid") == to);
    }

    private static void readChat(Store st, int me, int other) {
        for (JsonObject m : st.table("chat").where(m -> i(m, "from_uid") == other && i(m, "to_uid") == me)) {
            m.addProperty("is_read", 1);
        }
    }

    private static String preview(JsonObject m) {
        int t = i(m, "type");
        return t == 1 ? "[图片]" : t == 2 ? "[圈子邀请]" : s(m, "content");
    }

    /** CHAT_LIST_URL: my conversations (newest first) and the pending friend requests header. */
    static JsonObject chatList(FriendServer s, Req r) {
        int me = r.needUser();
        Store st = r.store();
        synchronized (st) {
            List<JsonObject> convs = st.table("chat_conv").where(c -> i(c, "uid") == me);
            convs.sort((a, b) -> i(b, "last_id") - i(a, "last_id"));
            JsonArray chat = new JsonArray();
            for (JsonObject c : convs) {
                int other = i(c, "to_uid");
                JsonObject last = st.table("chat").get(i(c, "last_id"));
                JsonObject card = Shared.userCard(s, me, other);
                chat.add(Api.obj("id", i(c, "id"), "uid", me, "to_uid", other, "to_nickname", card.get("nickname"),
                        "to_icon", card.get("head_icon"), "remarks", card.get("remarks"),
                        "content", last == null ? "" : preview(last), "time", last == null ? "" : s(last, "create_time"),
                        "count", st.table("chat").count(m -> i(m, "from_uid") == other && i(m, "to_uid") == me && i(m, "is_read") == 0)));
            }
            List<JsonObject> pending = newest(st.table("friend_apply").where(a -> i(a, "to_uid") == me && i(a, "status") == 0));
            JsonObject a = pending.isEmpty() ? null : pending.get(0);
            String text = a == null ? "" : name(Shared.userCard(s, me, i(a, "uid"))) + "："
                    + (s(a, "content").isEmpty() ? "请求添加你为好友" : s(a, "content"));
            return Api.ok(Api.obj("chat", chat, "friends", Api.obj("content", text,
                    "time", a == null ? "" : s(a, "create_time"), "count", pending.size())));
        }
    }

    /** CHAT_DETAIL_LIST_URL: page 1 = the newest num messages, grouped by time, oldest first; marks them read. */
    static JsonObject chatPage(FriendServer s, Req r) {
        int me = r.needUser(), other = r.num("to_uid", 0);
        int num = Math.max(1, r.num("num", 20)), pg = Math.max(1, r.num("page", 1));
        Store st = r.store();
        synchronized (st) {
            readChat(st, me, other);
            List<JsonObject> all = between(st, me, other);
            int end = all.size() - (pg - 1) * num;
            JsonArray groups = new JsonArray();
            JsonArray son = null;
            long start = 0;
            for (JsonObject m : all.subList(Math.max(0, end - num), Math.max(0, end))) {
                long ts = m.get("ts").getAsLong();
                if (son == null || ts - start > GROUP_MS) {
                    son = new JsonArray();
                    start = ts;
                    groups.add(Api.obj("show_time", s(m, "create_time"), "son_list", son));
                }
                son.add(message(s, me, m));
            }
            return Api.ok(groups);
        }
    }

    private static JsonObject message(FriendServer s, int me, JsonObject m) {
        Store st = s.store();
        int from = i(m, "from_uid"), type = i(m, "type");
        JsonObject card = Shared.userCard(s, me, from);
        JsonObject o = Api.obj("id", i(m, "id"), "type", type, "is_from", from == me ? 1 : 0, "from", from,
                "to", i(m, "to_uid"), "from_icon", card.get("head_icon"), "nickname", name(card),
                "content", type == 1 ? s.abs(s(m, "content")) : s(m, "content"),
                "is_look", from == me ? 1 : i(card, "is_look"), "create_time", s(m, "create_time"));
        if (type == 2) {
            int cid = i(m, "link_id");
            JsonObject c = st.table("circle").get(cid);
            o.add("data", c == null ? Api.obj("id", cid, "name", "圈子已解散", "title", "", "introduce", "")
                    : Api.obj("id", cid, "name", s(c, "title"), "img", s.abs(s(c, "img")),
                            "title", "圈内老友：" + CircleApi.userNum(st, cid) + "位", "introduce", s(c, "notice")));
        }
        return o;
    }

    /** SEND_CHAT_URL: text, image (uploaded url) or a card of a circle the sender is in. */
    static JsonObject send(FriendServer s, Req r) {
        int me = caller(r), to = r.num("to", 0), type = r.num("type", 0);
        Store st = r.store();
        String content = r.str("content");
        if (type < 0 || type > 2) {
            return Api.fail("消息类型错误");
        }
        if (to == me) {
            return Api.fail("不能给自己发消息");
        }
        if (st.user(to) == null) {
            return Api.fail("用户不存在");
        }
        if (Shared.isBlack(st, to, me)) {
            return Api.fail("对方已将你加入黑名单，无法发送消息");
        }
        if (type == 0 && content.trim().isEmpty()) {
            return Api.fail("请输入发送内容");
        }
        if (type == 1 && (content = s.stored(content)).isEmpty()) {
            return Api.fail("请选择图片");
        }
        if (type == 2 && (st.table("circle").get(r.num("link_id", 0)) == null || !CircleApi.isMember(st, r.num("link_id", 0), me))) {
            return Api.fail("只能分享你已加入的圈子");
        }
        synchronized (st) {
            JsonObject m = st.table("chat").insert(Api.obj("from_uid", me, "to_uid", to, "type", type,
                    "content", type == 2 ? "" : content, "link_id", type == 2 ? r.num("link_id", 0) : 0, "is_read", 0,
                    "create_time", Shared.now(), "ts", System.currentTimeMillis()));
            for (int[] p : new int[][] {{me, to}, {to, me}}) {
                JsonObject c = conv(st, p[0], p[1]);
                if (c == null) {
                    c = st.table("chat_conv").insert(Api.obj("uid", p[0], "to_uid", p[1]));
                }
                c.addProperty("last_id", i(m, "id"));
            }
            return Api.ok("发送成功", Api.obj("id", i(m, "id")));
        }
    }

    // ---- friends ------------------------------------------------------------------------------

    /**
     * Files a pending friend request from uid to to (replacing an earlier pending one), as ADD_USER_URL
     * does. Returns null when filed, else why not.
     */
    static String apply(Store st, int uid, int to, String content) {
        Store.User u = st.user(to);
        if (u == null || to == uid) {
            return "用户不存在";
        }
        if (Shared.isFriend(st, uid, to)) {
            return "你们已经是好友了";
        }
        if (UserApi.flag(u, "is_prohibit_adding", 0) == 1 || Shared.isBlack(st, to, uid)) {
            return "对方设置了禁止添加好友";
        }
        Table t = st.table("friend_apply");
        t.removeWhere(a -> i(a, "uid") == uid && i(a, "to_uid") == to && i(a, "status") == 0);
        t.insert(Api.obj("uid", uid, "to_uid", to, "content", content, "status", 0, "create_time", Shared.now()));
        return null;
    }

    /** FRIENDS_APPLY_URL: the requests I received, newest first. */
    static JsonObject applies(FriendServer s, Req r) {
        int me = r.needUser();
        JsonArray a = new JsonArray();
        for (JsonObject x : page(newest(r.store().table("friend_apply").where(x -> i(x, "to_uid") == me)), r)) {
            JsonObject o = Shared.userCard(s, me, i(x, "uid"));
            o.addProperty("id", i(x, "id"));
            o.addProperty("content", s(x, "content"));
            o.addProperty("state", i(x, "status"));
            o.addProperty("time", s(x, "create_time"));
            o.addProperty("create_time", s(x, "create_time"));
            a.add(o);
        }
        return Api.ok(Api.obj("data", a));
    }

    /** STATUS_APPLY_URL: type 1 accepts (friends both ways), 0 ignores a request made to me. */
    static JsonObject answer(Req r) {
        int me = r.needUser(), mid = r.num("mid", 0), type = r.num("type", -1);
        Store st = r.store();
        synchronized (st) {
            JsonObject a = st.table("friend_apply").first(x -> i(x, "id") == mid && i(x, "to_uid") == me);
            if (a == null) {
                return Api.fail("好友申请不存在");
            }
            if (i(a, "status") != 0) {
                return Api.fail("该申请已处理");
            }
            if (type != 0 && type != 1) {
                return Api.fail("参数错误");
            }
            int from = i(a, "uid");
            a.addProperty("status", type == 1 ? 1 : 2);
            if (type == 0) {
                return Api.ok("已忽略", null);
            }
            for (int[] p : new int[][] {{me, from}, {from, me}}) {
                if (!Shared.isFriend(st, p[0], p[1])) {
                    st.table("friend").insert(Api.obj("uid", p[0], "to_uid", p[1], "create_time", Shared.now()));
                }
            }
            for (JsonObject x : st.table("friend_apply").where(x -> i(x, "uid") == me && i(x, "to_uid") == from && i(x, "status") == 0)) {
                x.addProperty("status", 1);
            }
            return Api.ok("已添加为好友", null);
        }
    }

    /** {userinfo: [{id, nickname, head_icon, remarks, is_friends}]}: other users matching p. */
    private static JsonObject users(FriendServer s, int me, Predicate<Store.User> p) {
        JsonArray a = new JsonArray();
        for (Store.User u : s.store().users()) {
            if (u.id != me && p.test(u)) {
                JsonObject o = Shared.userCard(s, me, u.id);
                o.addProperty("is_friends", Shared.isFriend(s.store(), me, u.id) ? 1 : 0);
                a.add(o);
            }
        }
        return Api.ok(Api.obj("userinfo", a));
    }

    // ---- notices ------------------------------------------------------------------------------

    /** My notices of a category, newest first (9: the order_notice rows). */
    private static List<JsonObject> notices(Store st, int uid, int category) {
        if (category == 1) {
            deliverSystem(st, uid);
        }
        return newest(category == 9 ? st.table("order_notice").where(n -> i(n, "uid") == uid)
                : st.table("notice").where(n -> i(n, "uid") == uid && i(n, "category") == category));
    }

    /**
     * System notices come from the operator (seed/system_notices.json, oldest first) and are shown
     * to every user: each one not yet in uid's notices is put there, unread, so that every user
     * keeps a read state of their own.
     */
    private static void deliverSystem(Store st, int uid) {
        synchronized (st) {
            JsonArray seed = Seed.json("system_notices.json").getAsJsonArray();
            for (int k = 0; k < seed.size(); k++) {
                int sid = k + 1;
                if (st.table("notice").first(n -> i(n, "uid") == uid && i(n, "system_id") == sid) == null) {
                    JsonObject n = seed.get(k).getAsJsonObject();
                    st.table("notice").insert(Api.obj("uid", uid, "from_uid", 0, "category", 1, "other_id", 0,
                            "system_id", sid, "title", "系统通知", "content", s(n, "content"), "is_see", 0,
                            "create_time", s(n, "create_time")));
                }
            }
        }
    }

    /** Unread rows; 0 for category 2, whose screen is static and can never mark them read. */
    private static int unread(int category, List<JsonObject> rows) {
        int n = 0;
        if (category == 2) {
            return 0;
        }
        for (JsonObject x : rows) {
            n += i(x, "is_see") == 0 ? 1 : 0;
        }
        return n;
    }

    private static void markAll(List<JsonObject> rows) {
        rows.forEach(x -> x.addProperty("is_see", 1));
    }

    /** MSG_INDEX_URL: one MessageBean row per category with its latest preview and unread count (guests: none). */
    static JsonObject index(FriendServer s, Req r) {
        Integer me = r.user();
        JsonArray a = new JsonArray();
        for (int c : CATEGORIES) {
            List<JsonObject> rows = me == null ? new ArrayList<JsonObject>() : notices(r.store(), me, c);
            JsonObject n = rows.isEmpty() ? null : rows.get(0);
            String who = n == null || c == 9 ? "" : name(Shared.userCard(s, me, i(n, "from_uid")));
            String text = n == null ? "暂无新消息" : c == 9 ? s(n, "title") + "：" + s(n, "content")
                    : c == 4 ? who + "赞了你的" + KINDS[Math.min(5, Math.max(0, i(n, "type")))]
                    : c == 5 ? who + "：" + s(n, "content") : text(who, c, n);
            a.add(Api.obj("id", c, "type", c, "title", TITLES[c], "content", text,
                    "time", n == null ? "" : s(n, "create_time"), "count", unread(c, rows)));
        }
        return Api.ok(a);
    }

    /** A notice's text; follow notices (whose screen shows no sender) lead with the sender's name. */
    private static String text(String who, int category, JsonObject n) {
        String c = s(n, "content");
        return category == 3 && i(n, "from_uid") > 0 && !c.startsWith(who) ? who + c : c;
    }

    /** A category's list screen: {data: [...]} with the sender and the target the row opens. */
    static JsonObject notices(FriendServer s, Req r, int category) {
        int me = r.needUser();
        Store st = r.store();
        JsonArray a = new JsonArray();
        for (JsonObject n : page(notices(st, me, category), r)) {
            JsonObject card = Shared.userCard(s, me, i(n, "from_uid"));
            int other = i(n, "other_id");
            JsonObject o = Api.obj("id", i(n, "id"), "uid", i(n, "from_uid"), "head_icon", card.get("head_icon"),
                    "nickname", name(card), "is_look", card.get("is_look"), "title", s(n, "title"),
                    "content", text(name(card), category, n), "time", s(n, "create_time"), "create_time", s(n, "create_time"),
                    "is_see", i(n, "is_see"), "from_type", i(n, "from_type"), "from_id", String.valueOf(other),
                    "other_id", "0", "type", 0, "activity_id", String.valueOf(i(n, "activity_id")),
                    "is_comment", i(n, "is_comment"), "img", "", "other_content", "");
            if (category == 7) {
                JsonObject c = st.table("circle").get(other);
                o.addProperty("name", c == null ? s(n, "title") : s(c, "title"));
                o.addProperty("img", c == null ? "" : s.abs(s(c, "img")));
                o.addProperty("user_num", c == null ? 0 : CircleApi.userNum(st, other));
            } else if (n.has("type")) {
                target(s, o, n, i(n, "type"), other);
            }
            a.add(o);
        }
        return Api.ok(Api.obj("data", a));
    }

    /**
     * Fills what a like/comment/forward row opens and previews from its target (status-space type t,
     * id other): from_type/from_id; for a comment the root (type 1 dynamic, 2/3 activity) in
     * type/other_id; activity_id of a work; img and other_content.
     */
    private static void target(FriendServer s, JsonObject o, JsonObject n, int t, int other) {
        Store st = s.store();
        JsonObject x = t >= 1 && t <= 5 ? st.table(TABLES[t]).get(other) : null;
        o.addProperty("from_type", FROM_TYPE[t >= 1 && t <= 5 ? t : 0]);
        if (t == 4) {
            int rt = n.has("root_type") ? i(n, "root_type") : x == null ? 0 : i(x, "type");
            int rid = n.has("root_id") ? i(n, "root_id") : x == null ? 0 : i(x, "other_id");
            o.addProperty("type", rt == 3 ? 1 : rt == 1 ? 2 : rt == 2 ? 3 : 0);
            o.addProperty("other_id", String.valueOf(rt == 2 ? workActivity(st, rid, n) : rid));
        } else if (t == 2) {
            o.addProperty("activity_id", String.valueOf(workActivity(st, other, n)));
        }
        o.addProperty("img", x == null ? "" : s.abs(picture(x)));
        o.addProperty("other_content", x == null ? s(n, "content") : s(x, "content").isEmpty() ? s(x, "title") : s(x, "content"));
    }

    private static int workActivity(Store st, int workId, JsonObject n) {
        JsonObject w = st.table("work").get(workId);
        return w != null ? i(w, "activity_id") : i(n, "activity_id");
    }

    /** A target's preview picture (stored form): video cover, first of imgs, else img/logo/image. */
    private static String picture(JsonObject x) {
        if (i(x, "is_video") == 1 && !s(x, "icon").isEmpty()) {
            return s(x, "icon");
        }
        JsonElement imgs = x.get("imgs");
        if (imgs != null && imgs.isJsonArray() && imgs.getAsJsonArray().size() > 0) {
            JsonElement e = imgs.getAsJsonArray().get(0);
            return e.isJsonObject() ? s(e.getAsJsonObject(), "imgurl") : e.getAsString();
        }
        for (String k : new String[] {"img", "logo", "image"}) {
            if (!s(x, k).isEmpty()) {
                return s(x, k);
            }
        }
        return "";
    }
}
