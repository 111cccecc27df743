package friendserver;

/** The home feed, weather, help videos, sharing records and search. */
public final class HomeApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
