package friendserver;

/** Accounts: SMS codes, login and registration, one-tap and WeChat login, the user's profile, settings and the app version. */
public final class UserApi implements Area {
    @Override
    public void register(FriendServer s) {
    }
}
