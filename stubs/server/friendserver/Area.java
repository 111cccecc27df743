package friendserver;

/**
 * A group of endpoints (one class per area of the API, e.g. {@link CommonApi}). Each area registers
 * its routes with {@link FriendServer#route(String, Route)}; list new areas in
 * {@link FriendServer#AREAS}.
 */
public interface Area {
    void register(FriendServer server);
}
