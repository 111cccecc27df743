// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): called when
// the user presses back on the authorisation page.
package com.cmic.gen.sdk.view;

public interface GenBackPressedListener {

    void onBackPressed();
}
