// Stand-in for OkGo (com.lzy.okgo, not served here): the part shared by GetRequest and
// PostRequest: url, tag, parameters, and execute(), which hands the built OkHttp request to
// OkGo for asynchronous execution.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public abstract class BaseRequest<T, R extends BaseRequest<T, R>> {

    protected final String url;
    protected Object tag;
    protected final HttpParams params = new HttpParams();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    protected final R self() {
        return (R) this;
    }

    /** Tags the request so OkGo.getInstance().cancelTag(tag) can cancel it. */
    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    /** Adds all parameters of params (text values replace earlier ones with the same key). */
    public R params(HttpParams params) {
        this.params.putAll(params);
        return self();
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public HttpParams getParams() {
        return params;
    }

    /** Runs the request asynchronously; the callback is invoked on the main thread. */
    public void execute(Callback<T> callback) {
        OkGo.getInstance().execute(this, callback);
    }

    /** Builds the OkHttp request; throws IllegalArgumentException for an unusable url. */
    public abstract okhttp3.Request buildRequest();

    /** The url with the text parameters appended to its query string. */
    protected HttpUrl urlWithQueryParams() {
        HttpUrl.Builder b = parseUrl().newBuilder();
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String v : e.getValue()) {
                b.addQueryParameter(e.getKey(), v);
            }
        }
        return b.build();
    }

    protected HttpUrl parseUrl() {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            throw new IllegalArgumentException("Not an http(s) url: " + url);
        }
        return parsed;
    }
}
