package friendserver;

/** Activities: lists, details, works, votes and work comments. */
public final class ActivityApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
