package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static friendserver.Table.i;
import static friendserver.Table.s;

/**
 * The home feed, weather, help videos and search.
 *
 * <p>Table: search_history {uid, keyword, create_time} (shared with the mall search; see
 * Shared.recordSearch). Seeds: weather.json (per city: a cycle of day patterns and the life
 * indices), help_videos.json.
 */
public final class HomeApi implements Area {
    @Override
    public void register(FriendServer s) {
        s.route("/api/index/weather", r -> weather(s, r));
        s.route("/api/index/recommend", r -> {
            Integer v = r.user();
            return Api.ok(DynamicApi.rows(s, v, DynamicApi.page(DynamicApi.visible(r.store(), v, d -> true), r, 10), 0));
        });
        s.route("/api/common/help", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : DynamicApi.page(Seed.json("help_videos.json").getAsJsonArray(), r, 20)) {
                JsonObject v = e.getAsJsonObject();
                a.add(Api.obj("id", i(v, "id"), "title", s(v, "title"), "url", s.abs(s(v, "url")),
                        "icon", s.abs(Shared.seedImage(s, s(v, "icon"), 320, 180))));
            }
            return Api.ok(a);
        });
        s.route("/api/index/search_list", r -> {
            Integer v = r.user();
            JsonArray a = new JsonArray();
            Set<String> seen = new HashSet<String>();
            List<JsonObject> rows = v == null ? new ArrayList<JsonObject>() : CircleApi.newest(r.store().table("search_history").where(x -> i(x, "uid") == v));
            for (JsonObject h : rows) {
                if (a.size() < 20 && seen.add(s(h, "keyword"))) {
                    a.add(Api.obj("id", i(h, "id"), "title", s(h, "keyword")));
                }
            }
            return Api.ok(a);
        });
        s.route("/api/index/del_search", r -> {
            int uid = r.needUser();
            r.store().table("search_history").removeWhere(x -> i(x, "uid") == uid);
            return Api.ok("已清空搜索记录", null);
        });
        s.route("/api/index/search", r -> search(s, r));
    }

    // ---- time and value helpers (shared with CircleApi / DynamicApi) --------------------------

    static String today() {
        return LocalDate.now().toString();
    }

    /** Epoch seconds of a stored time: a number (seconds, or ms when huge), or "yyyy-MM-dd[ HH:mm[:ss]]"; 0 when unknown. */
    static long seconds(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return 0;
        }
        String t = e.getAsString().trim();
        try {
            long n = (long) Double.parseDouble(t);
            return n > 100000000000L ? n / 1000 : n;
        } catch (NumberFormatException ignored) {
            // a date text
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(t).getTime() / 1000;
            } catch (ParseException ignored) {
                // next format
            }
        }
        return 0;
    }

    /** Ints from a JSON array or a comma list ("1,3"). */
    static List<Integer> ints(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new ArrayList<Integer>();
        }
        if (e.isJsonArray()) {
            List<Integer> out = new ArrayList<Integer>();
            e.getAsJsonArray().forEach(x -> out.add(x.getAsInt()));
            return out;
        }
        return DynamicApi.ids(e.getAsString());
    }

    // ---- weather -----------------------------------------------------------------------------

    /**
     * GET_WEATHER_URL: from seed/weather.json. A city not in the seed gets the climate of a seed city
     * picked by its name (deterministic). Each city cycles through its day patterns by date.
     */
    static JsonObject weather(FriendServer s, Req r) {
        String city = r.str("city").replace("省", "").replace("市", "").trim();
        if (city.isEmpty()) {
            city = "北京";
        }
        JsonObject seed = Seed.json("weather.json").getAsJsonObject();
        JsonObject cities = seed.getAsJsonObject("cities");
        JsonObject w = cities.getAsJsonObject(city);
        if (w == null) {
            List<String> names = new ArrayList<String>(cities.keySet());
            w = cities.getAsJsonObject(names.get(Math.floorMod(city.hashCode(), names.size())));
        }
        JsonArray days = w.getAsJsonArray("days");
        JsonObject icons = seed.getAsJsonObject("icons");
        LocalDate d = LocalDate.now();
        JsonArray future = new JsonArray();
        for (int k = 0; k < 5; k++) {
            JsonObject p = days.get((int) ((d.toEpochDay() + k) % days.size())).getAsJsonObject();
            future.add(Api.obj("date", d.plusDays(k).toString(), "weather", s(p, "weather"),
                    "icon", s.abs(Shared.seedImage(s, s(icons, s(p, "weather")), 64, 64)), "temperature", i(p, "low") + "/" + i(p, "high") + "℃"));
        }
        JsonObject t = days.get((int) (d.toEpochDay() % days.size())).getAsJsonObject();
        JsonObject realtime = Api.obj("temperature", String.valueOf((i(t, "low") + i(t, "high")) / 2), "info", s(t, "weather"));
        return Api.ok(Api.obj("city", city, "realtime", realtime, "future", future, "life", w.get("life")));
    }

    // ---- search ------------------------------------------------------------------------------

    /**
     * SEARCH_LIST_URL: type 1 all (first page of each), 2 circles, 3 activities, 4 dynamics, 5 users,
     * 6 the viewer's friends. Every list key is always present; the keyword goes into the history.
     */
    static JsonObject search(FriendServer s, Req r) {
        Integer v = r.user();
        Store st = r.store();
        String key = r.str("keyword").trim();
        int type = r.num("type", 1);
        Shared.recordSearch(st, v, key);
        JsonArray users = new JsonArray();
        JsonArray circles = new JsonArray();
        JsonArray dynamics = new JsonArray();
        JsonArray activities = new JsonArray();
        if (type == 1 || type == 5 || type == 6) {
            List<Store.User> us = new ArrayList<Store.User>();
            for (Store.User u : st.users()) {
                if ((v == null || u.id != v) && (type != 6 || v != null && Shared.isFriend(st, v, u.id))
                        && (u.get("nickname").contains(key) || DynamicApi.name(s, v, u.id).contains(key))) {
                    us.add(u);
                }
            }
            for (Store.User u : DynamicApi.page(us, r, 10)) {
                JsonObject card = Shared.userCard(s, v, u.id);
                card.addProperty("wx_headimg", s.abs(u.get("wx_headimg")));
                card.addProperty("is_friends", DynamicApi.flag(v != null && Shared.isFriend(st, v, u.id)));
                users.add(card);
            }
        }
        if (type == 1 || type == 2) {
            List<JsonObject> cs = CircleApi.newest(CircleApi.circles(st).where(c -> CircleApi.canSee(st, v, c) && s(c, "title").contains(key)));
            circles = CircleApi.circleRows(s, v, DynamicApi.page(cs, r, 10));
        }
        if (type == 1 || type == 4) {
            List<JsonObject> ds = DynamicApi.visible(st, v, d -> s(d, "title").contains(key) || s(d, "content").contains(key));
            dynamics = DynamicApi.rows(s, v, DynamicApi.page(ds, r, 10), 0);
        }
        if (type == 1 || type == 3) {
            List<JsonObject> as = CircleApi.newest(ActivityApi.activities(s).where(a -> s(a, "title").contains(key) || s(a, "content").contains(key)));
            for (JsonObject a : DynamicApi.page(as, r, 10)) {
                JsonObject bean = ActivityApi.bean(s, v, a);
                bean.addProperty("keywords", key);
                activities.add(bean);
            }
        }
        return Api.ok(Api.obj("user_list", users, "circle_list", circles, "dynamic_list", dynamics, "activity_list", activities));
    }
}
