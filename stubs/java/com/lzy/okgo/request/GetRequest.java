// Stand-in for OkGo (com.lzy.okgo, not served here): a GET request; the parameters go into the
// query string.
package com.lzy.okgo.request;

public class GetRequest<T> extends BaseRequest<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    public okhttp3.Request buildRequest() {
        return new okhttp3.Request.Builder().url(urlWithQueryParams()).get().build();
    }
}
