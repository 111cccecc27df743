package friendserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One kind of stored row (circles, dynamics, follows, notices, ...): JSON objects by an int id
 * that the table hands out (1, 2, 3, ...). Guard compound changes with synchronized (store).
 */
public final class Table {
    private final Map<Integer, JsonObject> rows = new LinkedHashMap<Integer, JsonObject>();
    private int next = 1;

    /** Stores the row under the next id, which it writes into the row as "id". */
    public synchronized JsonObject insert(JsonObject row) {
        int id = next++;
        row.addProperty("id", id);
        rows.put(id, row);
        return row;
    }

    /** The row with this id, or null. */
    public synchronized JsonObject get(int id) {
        return rows.get(id);
    }

    /** The row with this id, or an ApiException with the message. */
    public synchronized JsonObject need(int id, String msg) {
        JsonObject row = rows.get(id);
        if (row == null) {
            throw ApiException.fail(msg);
        }
        return row;
    }

    /** All rows in insertion order (a copy of the list; the rows themselves are live). */
    public synchronized List<JsonObject> all() {
        return new ArrayList<JsonObject>(rows.values());
    }

    public synchronized List<JsonObject> where(Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject row : rows.values()) {
            if (p.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    /** The first matching row, or null. */
    public synchronized JsonObject first(Predicate<JsonObject> p) {
        for (JsonObject row : rows.values()) {
            if (p.test(row)) {
                return row;
            }
        }
        return null;
    }

    public synchronized int count(Predicate<JsonObject> p) {
        return where(p).size();
    }

    public synchronized boolean remove(int id) {
        return rows.remove(id) != null;
    }

    /** Removes the matching rows; returns how many. */
    public synchronized int removeWhere(Predicate<JsonObject> p) {
        int n = 0;
        for (Iterator<JsonObject> it = rows.values().iterator(); it.hasNext(); ) {
            if (p.test(it.next())) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** An int field of a row (0 when absent or not a number). */
    public static int i(JsonObject row, String key) {
        JsonElement e = row.get(key);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** A string field of a row ("" when absent or null). */
    public static String s(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
