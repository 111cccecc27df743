package friendserver;

/**
 * The session rule. The client sends {@code uid} and {@code token} as form fields (a {@code token}
 * header is accepted too).
 * <ul>
 * <li>{@link #user}: empty token → null (guest); unknown token, or a non-empty {@code uid} that is
 * not the token's user → 401 (thrown as {@link ApiException}).</li>
 * <li>{@link #needUser}: the same, but a guest gets 401 too.</li>
 * </ul>
 * Endpoints a guest may call (see the api notes) use user(); all others needUser().
 */
public final class Session {
    private Session() {
    }

    /** The session token of a request: form/query/JSON field {@code token}, else header {@code token}. */
    public static String token(Req r) {
        String t = r.str("token").trim();
        if (t.isEmpty()) {
            t = r.header("token").trim();
        }
        return t;
    }

    /** The logged-in user id, or null for a guest (empty token). Throws 401 for a bad session. */
    public static Integer user(Req r) {
        String token = token(r);
        if (token.isEmpty()) {
            return null;
        }
        Integer uid = r.store().uidFor(token);
        if (uid == null) {
            throw ApiException.unauthorized();
        }
        String claimed = r.str("uid").trim();
        if (!claimed.isEmpty() && !claimed.equals(String.valueOf(uid))) {
            throw ApiException.unauthorized();
        }
        return uid;
    }

    /** The logged-in user id; a guest or a bad session gets 401. */
    public static int needUser(Req r) {
        Integer uid = user(r);
        if (uid == null) {
            throw ApiException.unauthorized();
        }
        return uid;
    }
}
