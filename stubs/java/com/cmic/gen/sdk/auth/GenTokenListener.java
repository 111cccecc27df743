// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): receives the
// answer of getPhoneInfo / loginAuth (a request code and a JSON object with "resultCode", "desc"
// and, for a successful login, "token").
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {

    void onGetTokenComplete(int requestCode, JSONObject jsonObject);
}
