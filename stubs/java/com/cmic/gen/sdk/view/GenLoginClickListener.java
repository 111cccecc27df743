// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): told when a
// tap on the login button of the authorisation page starts and completes.
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenLoginClickListener {

    void onLoginClickStart(Context context, JSONObject jsonObject);

    void onLoginClickComplete(Context context, JSONObject jsonObject);
}
