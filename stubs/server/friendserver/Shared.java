package friendserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What several areas read and write: user cards as the viewer sees them, follows, friendships,
 * blacklists, remarks, like/collect/vote marks and notices. The tables behind them:
 * <ul>
 * <li>follow {uid, to_uid, create_time}; blacklist {uid, to_uid}; friend {uid, to_uid} (one row
 * each way); remark {uid, to_uid, remarks}</li>
 * <li>status {uid, type, mark, other_id}: type 1 activity, 2 work, 3 dynamic, 4 comment, 5 goods;
 * mark 1 like, 2 collect, 3 vote</li>
 * <li>notice {uid (receiver), from_uid, category, other_id, title, content, is_see, create_time}:
 * category 1 system, 2 activity, 3 follow, 4 like, 5 comment, 7 circle invite, 8 forward,
 * 9 order</li>
 * </ul>
 */
public final class Shared {
    private Shared() {
    }

    /** Now as the app shows times: "yyyy-MM-dd HH:mm". */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    public static boolean isFollow(Store store, int uid, int toUid) {
        return store.table("follow").first(r -> Table.i(r, "uid") == uid && Table.i(r, "to_uid") == toUid) != null;
    }

    public static boolean isFriend(Store store, int uid, int toUid) {
        return store.table("friend").first(r -> Table.i(r, "uid") == uid && Table.i(r, "to_uid") == toUid) != null;
    }

    public static boolean isBlack(Store store, int uid, int toUid) {
        return store.table("blacklist").first(r -> Table.i(r, "uid") == uid && Table.i(r, "to_uid") == toUid) != null;
    }

    /** The viewer's remark for the user, "" when none. */
    public static String remark(Store store, Integer viewer, int uid) {
        if (viewer == null) {
            return "";
        }
        JsonObject r = store.table("remark").first(x -> Table.i(x, "uid") == viewer && Table.i(x, "to_uid") == uid);
        return r == null ? "" : Table.s(r, "remarks");
    }

    /**
     * A user as the viewer sees them: id, nickname, head_icon (absolute), remarks (the viewer's,
     * or ""), is_look (strangers may open their page: the profile's is_look, default 1).
     */
    public static JsonObject userCard(FriendServer server, Integer viewer, int uid) {
        Store.User u = server.store().user(uid);
        JsonObject card = new JsonObject();
        card.addProperty("id", uid);
        card.addProperty("uid", uid);
        card.addProperty("nickname", u == null ? "" : u.get("nickname"));
        card.addProperty("head_icon", u == null ? "" : server.abs(u.get("head_icon")));
        card.addProperty("remarks", remark(server.store(), viewer, uid));
        card.addProperty("is_look", u == null || !u.profile.has("is_look") ? 1 : Table.i(u.profile, "is_look"));
        return card;
    }

    /** Whether the viewer has set this mark on the target. */
    public static boolean marked(Store store, Integer viewer, int type, int mark, int otherId) {
        return viewer != null && store.table("status").first(r -> Table.i(r, "uid") == viewer
                && Table.i(r, "type") == type && Table.i(r, "mark") == mark && Table.i(r, "other_id") == otherId) != null;
    }

    /** How many users have set this mark on the target. */
    public static int marks(Store store, int type, int mark, int otherId) {
        return store.table("status").count(r -> Table.i(r, "type") == type && Table.i(r, "mark") == mark
                && Table.i(r, "other_id") == otherId);
    }

    /** Stores an unread notice for uid (nothing when a user would notify themself). */
    public static void notice(Store store, int uid, int fromUid, int category, int otherId, String title, String content) {
        if (uid == fromUid) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("uid", uid);
        n.addProperty("from_uid", fromUid);
        n.addProperty("category", category);
        n.addProperty("other_id", otherId);
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("is_see", 0);
        n.addProperty("create_time", now());
        store.table("notice").insert(n);
    }
}
