package friendserver;

/** Circles: lists, details, joining and leaving, creating and managing, circle check-in. */
public final class CircleApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
