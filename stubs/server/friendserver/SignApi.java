package friendserver;

/** Daily check-in, points tasks, the lucky draw and redeeming points. */
public final class SignApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
