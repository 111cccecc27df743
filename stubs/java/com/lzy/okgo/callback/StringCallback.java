// Stand-in for OkGo (com.lzy.okgo, not served here): a callback whose body is the response text
// (decoded with the charset of the Content-Type, UTF-8 by default).
package com.lzy.okgo.callback;

import okhttp3.ResponseBody;

public abstract class StringCallback extends AbsCallback<String> {

    public StringCallback() {
    }

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) return null;
        try {
            return body.string();
        } finally {
            response.close();
        }
    }
}
