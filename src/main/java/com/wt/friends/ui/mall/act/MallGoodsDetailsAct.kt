/*
 * Shows one mall product: the goods id from the launching intent is posted to the goods-details
 * endpoint, and the returned JSON fills the banner, title, prices, sales count, an HTML
 * description in a WebView and the collect icon. The parsed details object is kept in mDetails and
 * shared by the spec dialog, the collect toggle and setCollectStatus, so those paths rely on a
 * load having succeeded first. Pull-to-refresh repeats the same request. Buying and collecting
 * both require login. Buying opens a spec dialog, and the chosen spec id is passed with the goods
 * and live ids to the order confirmation screen.
 */
package com.wt.friends.ui.mall.act

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.model.BannerInfo
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.dialog.GoodsSpecDialog

import org.json.JSONObject

class MallGoodsDetailsAct : ProAct() {
    /**
     * Last details object from the server, null until the first successful load; the collect
     * toggle changes its flag in place so the icon can be redrawn without another request.
     */
    private var mDetails: JSONObject? = null
    /**
     * Backing list handed to XBanner, created once in initBanner and then cleared and refilled on
     * each load.
     */
    private var mBannerList: ArrayList<BannerInfo>? = null
    private var mSpecDialog: GoodsSpecDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.act_mall_goods_details
    }

    override fun initView() {
        setTitle("商品详情")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#ffffff"), true)
        initRefreshLayout()
        initBanner()
        initWebView()
        // Stays hidden until setGoodsDetails makes it visible at the end of a successful load.
        findViewById<LinearLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.btvGoodsBuy).setOnClickListener {
            if (!isLogin()) {
                showLoginDialog()
                return@setOnClickListener
            }
            // The dialog is built once on the first tap and reused; the details are handed to it
            // only here, so later taps show it with the details from that first tap, even after a
            // refresh.
            if (mSpecDialog == null) {
                mSpecDialog = GoodsSpecDialog(getContext(), object : GoodsSpecDialog.OnClick {
                    override fun click(spec: JSONObject) {
                        val bundle = Bundle()
                        bundle.putString("goodsId", getGoodsId())
                        bundle.putString("specId", spec.optString("id"))
                        bundle.putString("liveId", getLiveId())
                        onIntent(MallOrderConfirmAct::class.java, bundle)
                    }
                })
                mSpecDialog!!.show()
                mSpecDialog!!.setGoodsDetails(mDetails!!)
            } else {
                mSpecDialog!!.show()
            }
        }
        findViewById<LinearLayout>(R.id.collectLayout).setOnClickListener {
            if (!isLogin()) {
                showLoginDialog()
                return@setOnClickListener
            }
            checkCollectAction()
        }
    }

    override fun initData() {
        // Only the first load shows this indicator; refreshes run the same request under the
        // pull-to-refresh animation.
        showLoading("")
        loadGoodsDetailsAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // onRequestFinish calls finishRefresh, which ends this animation after each request.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { loadGoodsDetailsAction() }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { }
    }

    private fun initBanner() {
        mBannerList = ArrayList()
        findViewById<XBanner>(R.id.xBanner).setPageTransformer(Transformer.Default)
        findViewById<XBanner>(R.id.xBanner).setPageChangeDuration(1000)
        findViewById<XBanner>(R.id.xBanner).setAutoPlayTime(3000)
        findViewById<XBanner>(R.id.xBanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xBanner).setAllowUserScrollable(true)
        findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(true)
        findViewById<XBanner>(R.id.xBanner).setHandLoop(true)
        findViewById<XBanner>(R.id.xBanner).setPointsIsVisible(false)
        findViewById<XBanner>(R.id.xBanner).setShowIndicatorOnlyOne(false)
        // Binds each page view inflated from item_mall_details_banner by loading the model's
        // banner URL into its image, center-cropped.
        findViewById<XBanner>(R.id.xBanner).loadImage { _, model, view, _ ->
            val info = model as BannerInfo
            val imgBanner = view.findViewById<BGAImageView>(R.id.imgBanner)
            imgBanner.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageUtil.getInstance().loadImage(getContext(), imgBanner, info.getBanner())
        }
        findViewById<XBanner>(R.id.xBanner).setOnItemClickListener { _, model, _, position ->
            val info = model as BannerInfo
            HHLog.e("banner点击：" + position)
        }
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        // Text is held at 100 percent so the description's scale is set only by the page and the
        // autosizing layout.
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                //重新测量
                val width = View.MeasureSpec.makeMeasureSpec(0, 0)
                val height = View.MeasureSpec.makeMeasureSpec(0, 0)
                findViewById<WebView>(R.id.webView).measure(width, height)
            }
        }
    }

    internal fun getGoodsId(): String {
        // The !! throws if the intent carries no extras at all; a missing key gives an empty
        // string.
        return intent.extras!!.getString("goodsId", "")
    }

    internal fun getLiveId(): String {
        return intent.extras!!.getString("liveId", "")
    }

    /**
     * An empty list hides the banner. Otherwise autoplay is on only for more than one image: one
     * image gives a static banner, three images rotate.
     */
    fun setBannerList(list: List<BannerInfo>) {
        if (list.isEmpty()) {
            findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        } else {
            findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(list.size > 1)
            findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            mBannerList!!.clear()
            mBannerList!!.addAll(list)
            findViewById<XBanner>(R.id.xBanner).setBannerData(R.layout.item_mall_details_banner, mBannerList!!)
        }
    }

    private fun setGoodsDetails(details: JSONObject) {
        mDetails = details
        //banner
        val bannerList = details.optJSONArray("banner_lists")
        // When banner_lists is absent, setBannerList is not called and the banner keeps whatever
        // it showed before.
        if (bannerList != null) {
            val list = ArrayList<BannerInfo>()
            for (i in 0 until bannerList.length()) {
                val info = BannerInfo()
                // Each array entry is read as a plain string that becomes one banner image URL.
                info.setBanner(bannerList.optString(i))
                list.add(info)
            }
            setBannerList(list)
        }
        //商品
        findViewById<BoldTextView>(R.id.btvTitle).text = details.optString("title")
        findViewById<BoldTextView>(R.id.btvMallPrice).text = details.optString("price")
        findViewById<MediumTextView>(R.id.mtvSoldNum).text = "已售" + details.optString("sales")
        // The market price is wrapped in <s> so Html renders it struck through with a yuan sign,
        // e.g. "99" shows as a crossed-out "￥99".
        findViewById<MediumTextView>(R.id.mtvRangePrice).text = Html.fromHtml("<s>￥" + details.optString("market_price") + "</s>")
        //details
        val htmlData = StringUtils.getHtmlData(details.optString("details"))
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net", htmlData, "text/html", "UTF-8", null)
        //收藏
        setCollectStatus()
        findViewById<LinearLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    private fun setCollectStatus() {
        // A missing whetherCollect key counts as not collected.
        if (mDetails!!.optBoolean("whetherCollect", false)) {
            findViewById<ImageView>(R.id.imgCollect).setImageResource(R.mipmap.pic_collect_select)
        } else {
            findViewById<ImageView>(R.id.imgCollect).setImageResource(R.mipmap.pic_collect_normal)
        }
    }

    private fun loadGoodsDetailsAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("product_id", getGoodsId())
        onPostRequestAction(HttpUrls.MALL_GOODS_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The goods object sits under data.details in the response.
                val detailsObj = jsonObject!!.optJSONObject("data").optJSONObject("details")
                setGoodsDetails(detailsObj)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    private fun checkCollectAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // The type and mark values are sent as fixed constants with the goods id as other_id.
        params.put("type", 5)
        params.put("mark", 2)
        params.put("other_id", getGoodsId())
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The server message is toasted whatever the response code is.
                showToast(msg)
                // Only code 200 flips the local flag. For example, false becomes true and the icon
                // switches to the selected image, with no new details request.
                if (jsonObject!!.optInt("code") == 200) {
                    val status = mDetails!!.optBoolean("whetherCollect", false)
                    mDetails!!.put("whetherCollect", !status)
                    setCollectStatus()
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    override fun onDestroy() {
        val webView = findViewById<WebView>(R.id.webView)
        // The WebView is detached from its parent before destroy(), which expects a view no longer
        // in the hierarchy; super.onDestroy runs only after this cleanup.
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
