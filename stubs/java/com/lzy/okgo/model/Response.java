// Stand-in for OkGo (com.lzy.okgo, not served here): the result handed to a callback. body() is
// the converted body on success and null on error; code()/message() are the HTTP status and
// reason, or -1 and the failure message when no HTTP answer arrived.
package com.lzy.okgo.model;

public final class Response<T> {

    private final T body;
    private final int code;
    private final String message;
    private final Throwable exception;

    private Response(T body, int code, String message, Throwable exception) {
        this.body = body;
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public static <T> Response<T> success(T body, int code, String message) {
        return new Response<>(body, code, message, null);
    }

    public static <T> Response<T> error(int code, String message, Throwable exception) {
        return new Response<>(null, code, message, exception);
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean isSuccessful() {
        return exception == null && code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", message=" + message + ", body=" + body + "}";
    }
}
