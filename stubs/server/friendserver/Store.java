package friendserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * All server data, in memory. One lock: every public method is synchronized on the Store, and an
 * area that needs several steps to be atomic wraps them in {@code synchronized (store) { ... }}.
 *
 * <p>Users and sessions live here. Each later area keeps its own collections in
 * {@link #area(String, Supplier)}: the supplier builds (and seeds) the area's data the first time
 * it is asked for after start or {@link #reset()}, e.g.
 * <pre>
 *   CircleData d = store.area("circle", CircleData::new);
 * </pre>
 * {@link #nextId(String)} hands out ids per sequence name.
 */
public final class Store {
    /** First user id. */
    public static final int FIRST_UID = 10001;

    /** A user: typed id and mobile, everything else in the flexible {@code profile}. */
    public static final class User {
        public final int id;
        public String mobile;
        /** nickname, head_icon (stored url form), sex, introduce, ... as the areas need. */
        public final JsonObject profile;

        User(int id, String mobile) {
            this.id = id;
            this.mobile = mobile == null ? "" : mobile;
            this.profile = new JsonObject();
        }

        /** A profile field as a string ("" when absent or null). */
        public String get(String key) {
            return profile.has(key) && !profile.get(key).isJsonNull() ? profile.get(key).getAsString() : "";
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, Integer> sequences = new HashMap<String, Integer>();
    private final Map<String, Object> areas = new HashMap<String, Object>();
    private final Map<String, Table> tables = new HashMap<String, Table>();
    private int nextUid;

    public Store() {
        reset();
    }

    /** Clears everything back to the seed state (tests call it). */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        sequences.clear();
        areas.clear();
        tables.clear();
        nextUid = FIRST_UID;
        seed();
    }

    /** The seed state shared by all areas. Area data is seeded lazily by {@link #area}. */
    private void seed() {
        // No seeded users yet; accounts are created by the login area.
    }

    // ---- users ------------------------------------------------------------------------------

    /** Creates a user with the next id (10001, 10002, ...) and default nickname / head_icon. */
    public synchronized User addUser(String mobile) {
        User u = new User(nextUid++, mobile);
        u.profile.addProperty("nickname", "老友" + u.id);
        u.profile.addProperty("head_icon", "");
        users.put(u.id, u);
        return u;
    }

    /** The user with this id, or null. */
    public synchronized User user(int id) {
        return users.get(id);
    }

    /** The user with this mobile, or null. */
    public synchronized User userByMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** All users in id order (a copy). */
    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    // ---- sessions ---------------------------------------------------------------------------

    /** Issues a new random token for uid; a user may hold several tokens at once. */
    public synchronized String login(int uid) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        String token = sb.toString();
        sessions.put(token, uid);
        return token;
    }

    /** The user id holding this token, or null. */
    public synchronized Integer uidFor(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Ends one session (logout). */
    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    /** Ends every session of a user (e.g. account deleted). */
    public synchronized void logoutAll(int uid) {
        sessions.values().removeIf(v -> v == uid);
    }

    // ---- tables ---------------------------------------------------------------------------

    /** The table of this name (created empty on first use after start or reset). */
    public synchronized Table table(String name) {
        Table t = tables.get(name);
        if (t == null) {
            t = new Table();
            tables.put(name, t);
        }
        return t;
    }

    // ---- per-area data ----------------------------------------------------------------------

    /** Next id of a named sequence: 1, 2, 3, ... (restarts on reset). */
    public synchronized int nextId(String sequence) {
        Integer n = sequences.get(sequence);
        int id = n == null ? 1 : n;
        sequences.put(sequence, id + 1);
        return id;
    }

    /**
     * The data object of an area, created with {@code init} the first time after start or reset.
     * Guard compound changes to it with {@code synchronized (store)}.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T area(String name, Supplier<T> init) {
        Object o = areas.get(name);
        if (o == null) {
            o = init.get();
            areas.put(name, o);
        }
        return (T) o;
    }
}
