package friendserver;

/**
 * Thrown by a handler (or a helper such as {@link Session}) to answer with a given code and msg
 * instead of the handler's return value. The router answers {"code":code,"msg":msg,"data":{}}.
 */
public class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** code 0: the client toasts msg. */
    public static ApiException fail(String msg) {
        return new ApiException(Api.FAIL, msg);
    }

    /** code 401: the client wipes its login and opens the login screen. */
    public static ApiException unauthorized() {
        return new ApiException(Api.UNAUTHORIZED, Api.UNAUTHORIZED_MSG);
    }
}
