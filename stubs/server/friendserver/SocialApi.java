package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Other users: profiles, follows, fans, friend requests, friendships, remarks, blacklists and reports.
 * Tables: friend_apply {uid, to_uid, content, status 0 pending / 1 accepted / 2 ignored, create_time};
 * report {uid, other_id (user when mark 1, dynamic when mark 2), mark, type, type_name, content,
 * create_time}; the Shared ones (follow, blacklist, friend, remark, notice). Reads other areas' dynamics
 * and circles (through DynamicApi / CircleApi) and live_room {user_id, name, image, status, popularity}.
 */
public final class SocialApi implements Area {
    @Override
    public void register(FriendServer s) {
        s.route("/api/circle/homepage", r -> homepage(s, r));
        s.route("/api/member/follow", SocialApi::follow);
        s.route("/api/Account/set_friend", SocialApi::addFriend);
        s.route("/api/Account/set_comments", SocialApi::remark);
        s.route("/api/circle/report", SocialApi::report);
        s.route("/api/Chat/del_friends", SocialApi::deleteFriend);
        s.route("/api/member/follow_list", r -> {
            int me = r.needUser(), type = r.num("type", 0);
            if (type != 1 && type != 2) {
                return Api.fail("类型错误");
            }
            return people(s, r, me, r.store().table(type == 1 ? "follow" : "blacklist").where(x -> i(x, "uid") == me), "to_uid");
        });
        s.route("/api/member/fans_list", r -> {
            int me = r.needUser();
            return people(s, r, me, r.store().table("follow").where(x -> i(x, "to_uid") == me), "uid");
        });
    }

    private static int i(JsonObject row, String key) {
        return Table.i(row, key);
    }

    private static Predicate<JsonObject> pair(int uid, int toUid) {
        return x -> i(x, "uid") == uid && i(x, "to_uid") == toUid;
    }

    /** The other user named by a field: must exist and not be the caller (selfMsg). */
    private static int other(Req r, String field, int me, String selfMsg) {
        int id = r.num(field, 0);
        if (r.store().user(id) == null) {
            throw ApiException.fail("用户不存在");
        }
        if (id == me) {
            throw ApiException.fail(selfMsg);
        }
        return id;
    }

    // ---- profile ------------------------------------------------------------------------------

    /** FRIENDS_DETAIL_URL: the user's profile, the viewer's flags, last dynamics and circles, live room. */
    static JsonObject homepage(FriendServer s, Req r) {
        Integer me = r.user();
        Store st = r.store();
        int id = r.num("id", 0);
        Store.User u = st.user(id);
        if (u == null) {
            return Api.fail("用户不存在");
        }
        boolean self = me != null && me == id, friend = me != null && Shared.isFriend(st, me, id);
        if (!self && !friend && UserApi.flag(u, "is_look", 1) == 0) {
            return Api.fail("该用户禁止陌生人查看主页");
        }
        JsonArray dynamics = new JsonArray(), circles = new JsonArray();
        for (JsonObject d : Shared.page(DynamicApi.visible(st, me, d -> i(d, "uid") == id), 1, 4)) {
            String title = Table.s(d, "title").isEmpty() ? Table.s(d, "content") : Table.s(d, "title");
            dynamics.add(Api.obj("id", i(d, "id"), "title", title, "img", s.abs(cover(d))));
        }
        List<JsonObject> joined = CircleApi.memberCircles(st, id, "");
        joined.removeIf(c -> !CircleApi.canSee(st, me, c));
        for (JsonObject c : Shared.page(joined, 1, 3)) {
            circles.add(CircleApi.brief(s, c));
        }
        JsonObject room = room(st, id);
        return Api.ok(Api.obj("userInfo", UserApi.profile(s, u), "remarks", Shared.remark(st, me, id),
                "is_follow", me != null && Shared.isFollow(st, me, id) ? 1 : 0, "is_friends", friend ? 1 : 0,
                "is_blacklist", me != null && Shared.isBlack(st, me, id) ? 1 : 0, "is_look", UserApi.flag(u, "is_look", 1),
                "dynamic_list", dynamics, "circle_list", circles,
                "live_status", room == null ? 0 : i(room, "status"), "live_info", liveInfo(s, me, room)));
    }

    /** A dynamic's thumbnail (stored form): the video cover, else its first picture. */
    private static String cover(JsonObject d) {
        if (!Table.s(d, "icon").isEmpty()) {
            return Table.s(d, "icon");
        }
        JsonElement imgs = d.get("imgs");
        return imgs != null && imgs.isJsonArray() && imgs.getAsJsonArray().size() > 0
                ? Table.s(imgs.getAsJsonArray().get(0).getAsJsonObject(), "imgurl") : "";
    }

    private static JsonObject room(Store st, int uid) {
        return st.table("live_room").first(x -> i(x, "user_id") == uid);
    }

    /** The user's live room as the viewer sees it (LiveRoom form), {} when they have none. */
    static JsonObject liveInfo(FriendServer s, Integer viewer, JsonObject room) {
        if (room == null) {
            return new JsonObject();
        }
        int anchor = i(room, "user_id");
        JsonObject o = room.deepCopy();
        JsonObject card = Shared.userCard(s, viewer, anchor);
        o.addProperty("image", s.abs(Table.s(room, "image")));
        o.addProperty("is_look", i(card, "is_look"));
        o.addProperty("is_friends", viewer != null && Shared.isFollow(s.store(), viewer, anchor));
        o.add("usermember", card);
        return o;
    }

    /** A page (page, num) of follow/blacklist rows as people: the user in column `who` as the caller sees them. */
    private static JsonObject people(FriendServer s, Req r, int me, List<JsonObject> rows, String who) {
        Store st = s.store();
        Collections.reverse(rows);
        JsonArray out = new JsonArray();
        for (JsonObject x : Shared.page(rows, r.num("page", 1), r.num("num", 20))) {
            int uid = i(x, who);
            JsonObject o = Shared.userCard(s, me, uid);
            JsonObject room = room(st, uid);
            o.addProperty("follow", Shared.followCount(st, uid));
            o.addProperty("fans", Shared.fansCount(st, uid));
            o.addProperty("is_mutual", Shared.isFollow(st, me, uid) && Shared.isFollow(st, uid, me) ? 1 : 0);
            o.addProperty("create_time", Table.s(x, "create_time"));
            o.addProperty("live_status", room == null ? 0 : i(room, "status"));
            o.add("live_info", liveInfo(s, me, room));
            out.add(o);
        }
        return Api.ok(out);
    }

    // ---- relations ----------------------------------------------------------------------------

    /** SET_FOLLOW_URL: type 1 toggles following (a follow notice on follow), type 2 toggles the blacklist. */
    static JsonObject follow(Req r) {
        int me = r.needUser(), type = r.num("type", 0);
        if (type != 1 && type != 2) {
            return Api.fail("类型错误");
        }
        int to = other(r, "to_uid", me, type == 1 ? "不能关注自己" : "不能将自己加入黑名单");
        Store st = r.store();
        synchronized (st) {
            if (type == 2) {
                if (st.table("blacklist").removeWhere(pair(me, to)) > 0) {
                    return Api.ok("已移出黑名单", Api.obj("is_blacklist", 0));
                }
                st.table("blacklist").insert(Api.obj("uid", me, "to_uid", to, "create_time", Shared.now()));
                return Api.ok("已加入黑名单", Api.obj("is_blacklist", 1));
            }
            if (st.table("follow").removeWhere(pair(me, to)) > 0) {
                return Api.ok("已取消关注", Api.obj("is_follow", 0));
            }
            if (Shared.isBlack(st, to, me)) {
                return Api.fail("对方已将你加入黑名单，无法关注");
            }
            st.table("follow").insert(Api.obj("uid", me, "to_uid", to, "create_time", Shared.now()));
            Shared.notice(st, to, me, 3, me, "新增关注", "关注了你");
            return Api.ok("关注成功", Api.obj("is_follow", 1));
        }
    }

    /** ADD_USER_URL: a pending friend request (a repeat replaces it); 202 when the target refuses requests. */
    static JsonObject addFriend(Req r) {
        int me = r.needUser(), to = other(r, "user_id", me, "不能添加自己为好友");
        Store st = r.store();
        synchronized (st) {
            if (Shared.isFriend(st, me, to)) {
                return Api.fail("你们已经是好友了");
            }
            if (UserApi.flag(st.user(to), "is_prohibit_adding", 0) == 1 || Shared.isBlack(st, to, me)) {
                return Api.ok(202, "对方设置了禁止添加好友", new JsonObject());
            }
            Table t = st.table("friend_apply");
            t.removeWhere(x -> pair(me, to).test(x) && i(x, "status") == 0);
            JsonObject row = t.insert(Api.obj("uid", me, "to_uid", to, "content", r.str("content").trim(), "status", 0,
                    "create_time", Shared.now()));
            return Api.ok("好友申请已发送", Api.obj("id", i(row, "id")));
        }
    }

    /** SET_REMARKS_URL: the caller's remark for a user (empty clears it). */
    static JsonObject remark(Req r) {
        int me = r.needUser(), to = other(r, "user", me, "不能给自己设置备注");
        String remarks = r.str("remarks").trim();
        Store st = r.store();
        synchronized (st) {
            st.table("remark").removeWhere(pair(me, to));
            if (!remarks.isEmpty()) {
                st.table("remark").insert(Api.obj("uid", me, "to_uid", to, "remarks", remarks));
            }
        }
        return Api.ok(remarks.isEmpty() ? "备注已清除" : "备注设置成功", new JsonObject());
    }

    /** DELETE_FRIENDS_URL: ends a friendship both ways. */
    static JsonObject deleteFriend(Req r) {
        int me = r.needUser(), to = other(r, "user", me, "不能删除自己");
        int n = r.store().table("friend").removeWhere(pair(me, to).or(pair(to, me)));
        return n == 0 ? Api.fail("你们还不是好友") : Api.ok("删除成功", new JsonObject());
    }

    /** SET_REPORT_URL: mark 1 reports the user other_uid, mark 2 the dynamic other_uid. */
    static JsonObject report(Req r) {
        int me = r.needUser(), mark = r.num("mark", 0), type = r.num("type", 0), target = r.num("other_uid", 0);
        Store st = r.store();
        if (mark == 1) {
            other(r, "other_uid", me, "不能举报自己");
        } else if (mark != 2) {
            return Api.fail("举报类型错误");
        } else if (st.table("dynamic").get(target) == null) {
            return Api.fail("动态不存在或已删除");
        }
        String typeName = UserApi.typeName(2, type), content = r.str("content").trim();
        if (typeName.isEmpty()) {
            return Api.fail("请选择举报类型");
        }
        if (content.isEmpty()) {
            return Api.fail("请填写举报原因");
        }
        st.table("report").insert(Api.obj("uid", me, "other_id", target, "mark", mark, "type", type, "type_name", typeName,
                "content", content, "create_time", Shared.now()));
        return Api.ok("举报成功，我们会尽快核实处理", new JsonObject());
    }
}
