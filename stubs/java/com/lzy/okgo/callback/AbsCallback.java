// Stand-in for OkGo (com.lzy.okgo, not served here): Callback base with empty onStart/onError/
// onFinish, leaving onSuccess and convertResponse to subclasses.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> implements Callback<T> {

    @Override
    public void onStart() {
    }

    @Override
    public void onError(Response<T> response) {
    }

    @Override
    public void onFinish() {
    }
}
