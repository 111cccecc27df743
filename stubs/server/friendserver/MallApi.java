package friendserver;

/** The mall: goods, banners, orders, payment state, logistics and shipping addresses. */
public final class MallApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
