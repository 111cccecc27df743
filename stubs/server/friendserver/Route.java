package friendserver;

import com.google.gson.JsonObject;

/**
 * One API endpoint. Returns the complete envelope ({@code {"code","msg","data"}}), normally built
 * with {@link Api}. A handler may also throw {@link ApiException} (e.g. via {@link Session}) or any
 * other exception; the router turns those into envelopes.
 */
public interface Route {
    JsonObject handle(Req req) throws Exception;
}
