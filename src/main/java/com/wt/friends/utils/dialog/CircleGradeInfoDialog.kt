/*
 * Shows HTML content in a WebView inside a dialog anchored to the bottom of the screen, half the
 * screen tall, with a close button. The WebView is configured in initView. Callers then pass a
 * JSONObject to setCircleGradeInfo, whose "data" string is turned into HTML and loaded.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog
import com.wt.friends.utils.StringUtils

import org.json.JSONObject

class CircleGradeInfoDialog(context: Context, onClick: OnClick) : ProDialog(context) {

    private val onClick: OnClick = onClick

    override fun initWindow() {
        val window = window!!
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        // Half the screen height from Apps, rounded down by integer division; for example, 2340
        // gives 1170.
        params.height = Apps.getPhoneHeight() / 2
        window.attributes = params
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        setOnClickListener(R.id.ivClose)
        initWebView()
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        // The wide viewport and overview mode fit the page width to the view, and the text zoom is
        // fixed at 100 percent.
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Both specs are UNSPECIFIED, so the size of 0 is ignored and the WebView measures
                // to its full content size once the page has loaded.
                val w = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )
                val h = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )
                findViewById<WebView>(R.id.webView).measure(w,h)
            }
        }
    }

    fun setCircleGradeInfo(info: JSONObject) {
        // optString returns an empty string when "data" is absent, so a missing field does not
        // throw.
        val html = StringUtils.getHtmlData(info.optString("data"))
        // Relative links and resources in the HTML resolve against this base URL.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net", html, "text/html", "UTF-8", null)
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.ivClose -> {
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_circle_grade_info
    }

    interface OnClick {
        fun click(v: View)
    }
}
