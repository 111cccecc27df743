package friendserver;

/** Other users: profiles, follows, fans, friend requests, friendships, remarks, blacklists and reports. */
public final class SocialApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
