/*
 * Opens WebViewAct twice against an emptied test server, once with extra type 1 and once with type
 * 2. Each time it waits until the WebView has been handed a page, presses back, and checks that
 * the WebView was destroyed and that the page holds the matching seeded text.
 */
package com.wt.friends

import android.content.Intent
import android.webkit.WebView
import friendserver.Seed
import com.wt.friends.ui.WebViewAct
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reading the user agreement and the privacy policy from the server, and leaving them. */
@RunWith(RobolectricTestRunner::class)
class WebViewActTest {

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    private fun shownText(type: Int): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewAct::class.java).putExtra("type", type)
        val screen = Robolectric.buildActivity(WebViewAct::class.java, intent).setup()
        val webView = screen.get().findViewById<WebView>(R.id.webView)
        // The page is handed over only once the server's answer arrives, so the main looper runs
        // until the WebView's shadow records loadDataWithBaseURL.
        TestServer.waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }
        TestServer.back(screen)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        return shadowOf(webView).lastLoadDataWithBaseURL.data
    }

    @Test
    fun agreementAndPrivacyShowTheServersTextsAndAreLeftWithBack() {
        assertTrue(shownText(1).contains(Seed.text("auth_info_1.html")))
        assertTrue(shownText(2).contains(Seed.text("auth_info_2.html")))
    }
}
