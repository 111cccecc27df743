// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): SDK state events. The
// stand-in has no server to reach: initSDK reports onConnectSuccess.
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {
    public void onConnectSuccess() {
    }

    public void onConnectFailed(int code, String error) {
    }
}
