// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): told
// ("200087", json) once the authorisation page has come up.
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenLoginPageInListener {

    void onLoginPageInComplete(String resultCode, JSONObject jsonObject);
}
