// Stand-in for the QQ open SDK (com.tencent.tauth, not served here). QQ is an outside service that
// can't be had: createInstance keeps the app id, and shareToQQ shares nothing but answers the
// listener with onComplete({"ret":0}) on the main thread, as QQ does after a share.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static boolean permissionGranted;

    private final String appId;
    private final String authorities;

    private Tencent(String appId, String authorities) {
        this.appId = appId;
        this.authorities = authorities;
    }

    /** The user's consent to the QQ SDK's privacy terms; kept only. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, authorities);
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject response = new JSONObject();
            try {
                response.put("ret", 0);
            } catch (JSONException ignored) {
                // cannot happen for an int value
            }
            if (listener != null) listener.onComplete(response);
        });
    }
}
