package friendserver;

/** Messages: chats, friend lists and requests, contacts and notices. */
public final class MessageApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
