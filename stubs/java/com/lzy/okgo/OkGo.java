// Stand-in for OkGo (com.lzy.okgo, not served here): entry point. get/post create requests that
// run on one shared OkHttpClient (OkHttp 4.12); callbacks are posted to the Android main thread
// (onStart, then onSuccess for HTTP 2xx or onError, then onFinish). cancelTag(tag) cancels the
// calls carrying that tag and guarantees none of their callbacks runs afterwards.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /** Calls whose callbacks have not been delivered yet. Guarded by itself. */
    private final List<Tracked> inFlight = new ArrayList<>();

    private OkGo() {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * Cancels every call tagged with tag. Their callbacks (including onFinish) are never
     * delivered afterwards, even if the answer is already on its way to the main thread.
     */
    public void cancelTag(Object tag) {
        if (tag == null) return;
        List<Tracked> hit = new ArrayList<>();
        synchronized (inFlight) {
            for (Iterator<Tracked> it = inFlight.iterator(); it.hasNext(); ) {
                Tracked t = it.next();
                if (t.tag == tag || tag.equals(t.tag)) {
                    t.cancelled = true;
                    it.remove();
                    hit.add(t);
                }
            }
        }
        for (Tracked t : hit) {
            if (t.call != null) t.call.cancel();
        }
    }

    /** Runs request asynchronously and reports to callback on the main thread (see class comment). */
    public <T> void execute(BaseRequest<T, ?> request, final Callback<T> callback) {
        final Tracked tracked = new Tracked(request.getTag());
        synchronized (inFlight) {
            inFlight.add(tracked);
        }
        post(tracked, new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onStart();
            }
        }, false);

        okhttp3.Request httpRequest;
        try {
            httpRequest = request.buildRequest();
        } catch (RuntimeException e) {
            finish(tracked, callback, Response.<T>error(-1, messageOf(e), e), false);
            return;
        }
        Call call = client.newCall(httpRequest);
        tracked.call = call;
        if (tracked.cancelled) {
            call.cancel();
            return;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                finish(tracked, callback, Response.<T>error(-1, messageOf(e), e), false);
            }

            @Override
            public void onResponse(Call c, okhttp3.Response response) {
                int code = response.code();
                String message = response.message();
                if (message == null || message.isEmpty()) message = "HTTP " + code;
                if (!response.isSuccessful()) {
                    response.close();
                    finish(tracked, callback, Response.<T>error(code, message, null), false);
                    return;
                }
                try {
                    T body = callback == null ? null : callback.convertResponse(response);
                    finish(tracked, callback, Response.success(body, code, message), true);
                } catch (Throwable e) {
                    response.close();
                    finish(tracked, callback, Response.<T>error(-1, messageOf(e), e), false);
                }
            }
        });
    }

    private <T> void finish(final Tracked tracked, final Callback<T> callback,
                            final Response<T> response, final boolean success) {
        post(tracked, new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                try {
                    if (success) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                } finally {
                    callback.onFinish();
                }
            }
        }, true);
    }

    /** Posts r to the main thread; it is skipped if the call was cancelled before it runs. */
    private void post(final Tracked tracked, final Runnable r, final boolean last) {
        // A fresh Handler each time: under Robolectric the main Looper may change between tests.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (last) {
                    synchronized (inFlight) {
                        inFlight.remove(tracked);
                    }
                }
                if (tracked.cancelled) return;
                r.run();
            }
        });
    }

    private static String messageOf(Throwable e) {
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    private static final class Tracked {
        final Object tag;
        volatile Call call;
        volatile boolean cancelled;

        Tracked(Object tag) {
            this.tag = tag;
        }
    }
}
