// Stand-in for OkGo (com.lzy.okgo, not served here): the request callback contract. convertResponse
// runs on the network thread; the on* methods are delivered on the Android main thread in the order
// onStart, then onSuccess or onError, then onFinish.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {

    void onStart();

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void onFinish();

    /** Turns the raw OkHttp response body into T (called only for HTTP 2xx, off the main thread). */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
