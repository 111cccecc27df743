package friendserver;

/** Dynamics (posts): publishing, forwarding, details, comments, likes and collections. */
public final class DynamicApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
