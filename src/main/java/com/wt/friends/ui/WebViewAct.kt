/*
 * Shows server-provided agreement text in a WebView. The type extra picks the title (1 user
 * agreement, 2 privacy policy, 3 blank), and the same type is posted to the auth info endpoint,
 * whose data.content is wrapped as HTML and loaded. Other type values leave the page and title
 * untouched. The WebView is configured once in initView, remeasured to its content after each page
 * load, and torn down before the base onDestroy runs.
 */
package com.wt.friends.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.StringUtils
import org.json.JSONObject

class WebViewAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_webview
    }

    override fun initView() {
        setBackText("返回", Color.parseColor("#1A1D2C"))

        initWebView()
    }

    override fun initListener() {

    }

    override fun initData() {
        when (loadType()) {
            1 -> {
                setTitle("用户协议")
                loadNotReceivedCodeAction()
            }
            2 -> {
                setTitle("隐私政策")
                loadNotReceivedCodeAction()
            }
            3 -> {
                setTitle("")
                loadNotReceivedCodeAction()
            }
        }
    }

    private fun initWebView() {
        // JavaScript is on and zoom is off. The wide viewport with overview mode fits pages to the
        // screen width, and text zoom is pinned at 100 percent.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true //将图片调整到适合webView的大小
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true // 缩放至屏幕的大小
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        findViewById<WebView>(R.id.webView).settings.textZoom = 100;
        findViewById<WebView>(R.id.webView).setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // UNSPECIFIED specs impose no size limit, so measure lets the WebView report the
                // full size of the loaded content.
                val w = View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
                val h = View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
                //重新测量
                findViewById<WebView>(R.id.webView).measure(
                    w,
                    h
                )
            }
        })
    }

    private fun loadType(): Int {
        val extras = intent.extras
        // getInt yields 0 when the key is missing, a value initData does not handle, and an intent
        // without extras makes the !! throw.
        return extras!!.getInt("type")
    }

    private fun loadNotReceivedCodeAction() {
        showLoading("")
        val params = HttpParams()
        HHLog.e("loadNotReceivedCodeAction: " + loadType())
        params.put("type", loadType())
        onPostRequestAction(
            HttpUrls.AUTH_INFO_URL, params, object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject) {
                    // getJSONObject throws a JSONException when data is missing or is not an
                    // object, whereas optString tolerates a missing content.
                    val dataObj = jsonObject.getJSONObject("data")
                    val content = dataObj.optString("content")
                    val html = StringUtils.getHtmlData(content)
                    // Loading with a base URL lets relative links and resources in the HTML
                    // resolve against that base.
                    findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                        "http://webhost.net", html, "text/html", "UTF-8", null
                    )
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    override fun onDestroy() {
        // Cleanup runs before super.onDestroy. The view is detached from its parent, loading is
        // stopped, JavaScript is disabled and the history is cleared. destroy() comes last because
        // the WebView must not be used after it.
        val webView = findViewById<WebView>(R.id.webView)
        if (webView != null) {
            webView.clearCache(true)
            (webView.getParent() as ViewGroup).removeView(webView)
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }
}
