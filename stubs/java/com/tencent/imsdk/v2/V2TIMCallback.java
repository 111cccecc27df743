// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): the answer of a call
// that returns nothing, given on the main thread.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
