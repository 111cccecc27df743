/*
 * Shows the sign-in prize draw in a WebView. A loadContent extra that starts with "http" is loaded
 * as a page with JavaScript and an "App" bridge; any other text is rendered as HTML. The page
 * reports back through InsScriptLocal. Its callback either closes the screen, opens the address
 * screen for a physical prize, or posts a direct claim. A successful claim sets result 7777 and
 * finishes. When the address screen, launched with request 8888, returns 7777, this screen closes
 * too. onDestroy detaches the WebView and destroys it.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.InsScriptLocal
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.dialog.RecordRewardDialog

import kotlinx.android.synthetic.main.act_webview.*

import org.json.JSONObject

// 签到抽奖
class SignLuckDrawAct : ProAct() {

    /**
     * Host of the first URL loaded. Later navigations keep the bridge only when their host matches
     * this one.
     */
    private var mLoadHost: String? = null
    private var mScriptLocal: InsScriptLocal? = null

    override fun getLayoutId(): Int {
        return R.layout.act_webview
    }

    override fun initView() {
        setTitle("抽奖")
    }

    override fun initListener() {

    }

    override fun initData() {
        val load = getLoadContent()
        // "https" also passes this prefix check. Other content goes through
        // StringUtils.getHtmlData and loads with a null base URL.
        if (load.startsWith("http")) {
            setWebViewSetting(load)
        } else {
            webView.loadDataWithBaseURL(null, StringUtils.getHtmlData(load), "text/html", "utf-8", null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 7777 is the same result code this activity sets after a direct claim. The close waits
        // 500 ms.
        if(requestCode==8888 && resultCode==7777){
            Handler().postDelayed(Runnable {
                finish()
            }, 500)
        }
    }

    override fun onBackAction() {
        super.onBackAction()
    }


    private fun getLoadContent(): String {
        // Falls back to an empty string when there are no extras or no loadContent key.
        val bundle = intent.extras ?: return ""
        return bundle.getString("loadContent", "")
    }

    private fun setWebViewSetting(url: String) {
        webView.requestFocus()
        // webview基础设置
        webView.settings.setSupportZoom(false) // 禁止缩放
        webView.settings.setBuiltInZoomControls(false)
        webView.settings.javaScriptEnabled = true // 开启js
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Every load goes to the network instead of the WebView cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true

        webView.webChromeClient = HelloWebChromeClient() // 设置Web视图

        webView.webViewClient = HelloWebViewClient() // 设置Web视图客户端

        // The host can be null when the URL has none. isLoadHost then never matches, because a
        // host is compared against null.
        mLoadHost = Uri.parse(url).host
        val scriptLocal = InsScriptLocal(jsCallbackListener)
        mScriptLocal = scriptLocal
        webView.addJavascriptInterface(scriptLocal, "App")

        webView.loadUrl(url)
    }

    /**
     * Returns false for URLs without a host. Matching ignores case, so "A.com" equals "a.com".
     */
    private fun isLoadHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host.equals(mLoadHost, ignoreCase = true)
    }

    private inner class HelloWebViewClient : WebViewClient() {
        /**
         * Handles every link navigation. The bridge is re-added for pages on the first host and
         * removed for any other host. The URL then loads in this same WebView, and returning true
         * stops the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val scriptLocal = mScriptLocal
            if (isLoadHost(url) && scriptLocal != null) {
                view.addJavascriptInterface(scriptLocal, "App")
            } else {
                view.removeJavascriptInterface("App")
            }
            view.loadUrl(url)
            return true
        }
    }

    private class HelloWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }
    }

    /**
     * An outer type of 2 closes the screen. Any other outer type dispatches on obj.type: 1 opens
     * the address screen with goodsId and receiveType 2, expecting a result for request 8888, and
     * 2 posts a direct claim. Other inner types do nothing.
     */
    private var jsCallbackListener = object : InsScriptLocal.IJSCallbcak {
        override fun onCallback(resultObj: JSONObject) {
            when (resultObj.optInt("type")) {
                2 -> {
                    finish()
                }
                else -> {
                    val obj = resultObj.optJSONObject("obj")
                    when (obj.optInt("type")) {
                        1 -> { // 领取实物，填写地址
                            val bundle = Bundle()
                            bundle.putString("goodsId", obj.optString("id"))
                            bundle.putInt("receiveType", 2)
                            onIntentForResult(ExchangeAddressAct::class.java, bundle, 8888)
                        }
                        2 -> { // 直接领取
                            onReceiveAction(obj.optString("id"))
                        }
                    }
                }
            }
        }
    }

    // 获取奖品 弹出dialog对话框
    private fun showAvailableDialog(goodsObj: JSONObject) {
        // Any click reported by the dialog opens the address screen, the same way as prize type 1.
        RecordRewardDialog(getContext(), object : RecordRewardDialog.OnClick {
            override fun click(view: View?) {
                val bundle = Bundle()
                bundle.putString("goodsId", goodsObj.optString("id"))
                bundle.putInt("receiveType", 2)
                onIntentForResult(ExchangeAddressAct::class.java, bundle, 8888)
            }
        }).run {
            show()
            setGoodsInfo(goodsObj)
        }
    }

    // 拿到奖品
    private fun onReceiveAction(prizeId: String) {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("prize_id", prizeId)
        // On success it shows the server message, then after 500 ms sets result 7777 and finishes.
        onPostRequestAction(HttpUrls.SIGN_EXCHANGE_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                Handler().postDelayed(Runnable {
                    setResult(7777)
                    finish()
                }, 500)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    override fun onDestroy() {
        // The WebView is removed from its parent, stopped, and has JavaScript, history and child
        // views cleared before destroy() is called. Only after that does super.onDestroy run.
        if (webView != null) {
            webView.clearCache(true)
            val parent = webView.parent
            (parent as ViewGroup).removeView(webView)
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
