package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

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
        notice(store, uid, fromUid, category, otherId, title, content, new JsonObject());
    }

    // ---- added helpers (points, paging, times, regions, seed images) ------------------------

    /** Epoch millis as the app shows times ("yyyy-MM-dd HH:mm", like now()). */
    public static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    /** A user's points: profile "score" (0 when absent or no such user). */
    public static int score(Store store, int uid) {
        Store.User u = store.user(uid);
        return u == null ? 0 : Table.i(u.profile, "score");
    }

    /** Adds delta (may be negative) to the user's points; returns the new balance. */
    public static int addScore(Store store, int uid, int delta) {
        synchronized (store) {
            Store.User u = store.user(uid);
            if (u == null) {
                return 0;
            }
            int v = Table.i(u.profile, "score") + delta;
            u.profile.addProperty("score", v);
            return v;
        }
    }

    /** Rows of a 1-based page of size n (page < 1 reads as 1; n < 1 reads as 20). */
    public static <T> List<T> page(List<T> rows, int page, int n) {
        int size = n < 1 ? 20 : n;
        int from = (Math.max(page, 1) - 1) * size;
        return from >= rows.size() ? new ArrayList<T>() : new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private static JsonArray regions;

    /**
     * The region tree of seed/regions.json: [{id, name, shortname, children:[{... children:[...]}]}]
     * (province, city, district; ids are the national area codes). Shared: do not modify it.
     */
    public static synchronized JsonArray regions() {
        if (regions == null) {
            regions = Seed.json("regions.json").getAsJsonArray();
        }
        return regions;
    }

    /** The name of a region of any level, "" when unknown. */
    public static String regionName(int id) {
        JsonObject r = region(regions(), id);
        return r == null ? "" : Table.s(r, "name");
    }

    private static JsonObject region(JsonArray level, int id) {
        for (JsonElement e : level) {
            JsonObject o = e.getAsJsonObject();
            JsonObject hit = Table.i(o, "id") == id ? o : o.has("children") ? region(o.getAsJsonArray("children"), id) : null;
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /**
     * A picture for seed data (goods, banners, activities, prizes...): a w×h PNG with a colour
     * gradient picked from name, written once into the upload directory. Returns its stored URL
     * ("/uploads/seed-NAME.png"); name uses [A-Za-z0-9_-].
     */
    public static String seedImage(FriendServer server, String name, int w, int h) {
        String file = "seed-" + name + ".png";
        Path p = server.uploadDir().resolve(file);
        try {
            if (!Files.exists(p)) {
                Files.write(p, png(w, h, name.hashCode()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return FriendServer.UPLOADS + file;
    }

    private static byte[] png(int w, int h, int seed) throws IOException {
        int[] palette = {0xFF9C00, 0x2971FF, 0xCC3939, 0x35B37E, 0x8E5CD9, 0x1AA3B8, 0xF06292, 0x795548};
        int k = Math.abs(seed % palette.length), a = palette[k], b = palette[(k + 3) % palette.length];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    float t = (x + y) / (float) (w + h);
                    for (int sh = 16; sh >= 0; sh -= 8) {
                        z.write((int) (((a >> sh) & 255) * (1 - t) + ((b >> sh) & 255) * t));
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * Like {@link #notice} but also copies the members of extra into the row (e.g. type = the
     * target's kind in the status space, activity_id, root_type/root_id of a commented comment) and
     * returns it (null when a user would notify themself).
     */
    public static JsonObject notice(Store store, int uid, int fromUid, int category, int otherId, String title,
            String content, JsonObject extra) {
        if (uid == fromUid) {
            return null;
        }
        JsonObject n = new JsonObject();
        for (String k : extra.keySet()) {
            n.add(k, extra.get(k));
        }
        n.addProperty("uid", uid);
        n.addProperty("from_uid", fromUid);
        n.addProperty("category", category);
        n.addProperty("other_id", otherId);
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("is_see", 0);
        n.addProperty("create_time", now());
        return store.table("notice").insert(n);
    }

    /** Records a search keyword in the user's history (table search_history {uid, keyword, create_time}; one row per keyword, newest last). */
    public static void recordSearch(Store store, Integer uid, String keyword) {
        String k = keyword == null ? "" : keyword.trim();
        if (uid == null || k.isEmpty()) {
            return;
        }
        synchronized (store) {
            store.table("search_history").removeWhere(r -> Table.i(r, "uid") == uid && k.equals(Table.s(r, "keyword")));
            JsonObject row = new JsonObject();
            row.addProperty("uid", uid);
            row.addProperty("keyword", k);
            row.addProperty("create_time", now());
            store.table("search_history").insert(row);
        }
    }

    /** How many users follow uid (table follow). */
    public static int fansCount(Store store, int uid) {
        return store.table("follow").count(r -> Table.i(r, "to_uid") == uid);
    }

    /** How many users uid follows (table follow). */
    public static int followCount(Store store, int uid) {
        return store.table("follow").count(r -> Table.i(r, "uid") == uid);
    }
}
