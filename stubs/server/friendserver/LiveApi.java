package friendserver;

/** Live rooms: the hall, room settings, live state, popularity and the room's products. */
public final class LiveApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
