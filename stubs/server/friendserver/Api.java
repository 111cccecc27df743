package friendserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Envelope and JSON helpers. Every answer is {"code":int,"msg":string,"data":object|array};
 * {@code data} is never null (a null data becomes {}).
 *
 * Codes as the client reads them (ProAct.requestResultData): 200 success; 1 upload success only;
 * 202/203 special successes of some endpoints; 0 (or 201) failure with a toast; 401 (or 205) session
 * ended; 500 silent error.
 */
public final class Api {
    public static final int OK = 200;
    public static final int UPLOAD_OK = 1;
    public static final int FAIL = 0;
    public static final int UNAUTHORIZED = 401;
    public static final int ERROR = 500;
    public static final String UNAUTHORIZED_MSG = "登录已失效，请重新登录";

    /** Gson used for all output; HTML is not escaped so seed HTML stays readable. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Api() {
    }

    /** The envelope with any code. A null data becomes {}. */
    public static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg == null ? "" : msg);
        o.add("data", data == null || data.isJsonNull() ? new JsonObject() : data);
        return o;
    }

    /** code 200 with a human (Chinese) msg; many actions toast it. */
    public static JsonObject ok(String msg, JsonElement data) {
        return envelope(OK, msg, data);
    }

    /** code 200, msg "请求成功". */
    public static JsonObject ok(JsonElement data) {
        return envelope(OK, "请求成功", data);
    }

    /** A success with another code: 1 (upload), 202, 203. */
    public static JsonObject ok(int code, String msg, JsonElement data) {
        return envelope(code, msg, data);
    }

    /** code 0: business failure, the client toasts msg. data {}. */
    public static JsonObject fail(String msg) {
        return envelope(FAIL, msg, null);
    }

    /** code 401 "登录已失效，请重新登录". data {}. */
    public static JsonObject unauthorized() {
        return envelope(UNAUTHORIZED, UNAUTHORIZED_MSG, null);
    }

    /** code 500: the client treats it as a silent error. data {}. */
    public static JsonObject error(String msg) {
        return envelope(ERROR, msg, null);
    }

    /**
     * A JSON object from key/value pairs: {@code obj("id", 3, "name", "x", "list", arr())}.
     * Values: JsonElement as is; String, Number, Boolean, Character as primitives; null as JSON null;
     * anything else through {@link #GSON}.
     */
    public static JsonObject obj(Object... kv) {
        if (kv.length % 2 != 0) {
            throw new IllegalArgumentException("obj() needs key/value pairs");
        }
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add(String.valueOf(kv[i]), tree(kv[i + 1]));
        }
        return o;
    }

    /** A JSON array of the given values (converted as in {@link #obj}). */
    public static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(tree(v));
        }
        return a;
    }

    /** Converts a value to a JsonElement (see {@link #obj}). */
    public static JsonElement tree(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Character) {
            return new JsonPrimitive((Character) v);
        }
        return GSON.toJsonTree(v);
    }
}
