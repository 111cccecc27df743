// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): the
// privacy-checkbox callback of the theme (stored; this stand-in shows no checkbox of its own).
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenCheckBoxListener {

    void onLoginClick(Context context, JSONObject jsonObject);
}
