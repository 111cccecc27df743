/*
 * Shows the mall home screen with a banner carousel, a four-column row of sort options and a
 * two-column paged product grid, plus a search entry that needs login. initData builds the sort
 * options, which also starts the first product load, and then requests the banners. Refresh,
 * load-more and sort taps all go through loadProductListAction, which reads mPage and the selected
 * sort key. setProductList replaces the list on page 1 and appends on later pages. On error the
 * page number is stepped back, so a failed load-more asks for the same page again.
 */
package com.wt.friends.ui.mall.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.model.BannerInfo
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.mall.adapter.MallProductAdapter
import com.wt.friends.ui.mall.adapter.MallSortAdapter
import com.wt.friends.utils.recyclerview.GridSpacingItemDecoration
import org.json.JSONObject

/**************************************************************
 * 商城首页
 **************************************************************/

class MallAct : ProAct() {
    private  var mBannerList: ArrayList<BannerInfo>? = null
    private var mSortAdapter: MallSortAdapter? = null
    private var mProductAdapter: MallProductAdapter? = null
    /**
     * Each entry is "key,title". setSortDataList splits on commas and keeps only parts 0 and 1, so
     * the trailing commas do no harm. For example, "price,按价格," splits into ["price","按价格",""] and
     * gives sort "price" and title "按价格". Key "0" is the default order and sortType turns it into
     * an empty string.
     */
    private var mSortList: ArrayList<String> = arrayListOf(
        "0,综合排序",
        "sales,按销量",
        "price,按价格,",
        "createtime,按新品,"
    )
    /**
     * 1-based page number shared by refresh, load-more, sort taps and the response handler; page 1
     * means replace, higher pages mean append.
     */
    var mPage = 1
    override fun getLayoutId(): Int {
        return R.layout.act_mall
    }

    /**
     * initSortRecyclerView must run before initData, because setSortDataList dereferences
     * mSortAdapter with !!.
     */
    override fun initView() {
        setTitle("商城首页")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#ffffff"),true)
        initRefreshLayout()
        initBanner()
        initSortRecyclerView()
        initProductRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.mall_search).setOnClickListener {
            // Without login the click only shows the login dialog and search does not open.
            if (!isLogin()) {
                showLoginDialog()
                return@setOnClickListener
            }
            onIntent(MallSearchAct::class.java)
        }
    }

    override fun initData() {
        showLoading("")
        // setSortDataList also sends the first product request, so the products and the banners
        // are both requested from here.
        setSortDataList()
        loadBannerListAction()
    }

    private fun initRefreshLayout(){
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Refresh restarts at page 1 so setProductList replaces the data instead of appending.
            mPage = 1
            loadProductListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError steps it back if this load
            // fails.
            mPage += 1
            loadProductListAction()
        }
    }

    private fun initBanner() {
        mBannerList = ArrayList<BannerInfo>()
        findViewById<XBanner>(R.id.xBanner).setPageTransformer(Transformer.Default)
        findViewById<XBanner>(R.id.xBanner)
            .setPageChangeDuration(1000) //翻页的速度
        findViewById<XBanner>(R.id.xBanner).setAutoPlayTime(3000) //轮播的时间间隔
        findViewById<XBanner>(R.id.xBanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xBanner).setAllowUserScrollable(true) //设置是否允许手动滑动轮播图
        findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(true) //开启自动轮播
        findViewById<XBanner>(R.id.xBanner).setHandLoop(true)
        findViewById<XBanner>(R.id.xBanner).setPointsIsVisible(true) //设置指示点是否可见
        findViewById<XBanner>(R.id.xBanner).setShowIndicatorOnlyOne(false) //一张图时是否显示指示器
        // Binds each carousel page from item_banner. The model is cast to BannerInfo, so
        // setBannerData must only receive BannerInfo items.
        findViewById<XBanner>(R.id.xBanner).loadImage { banner, model, view, position ->
            val info: BannerInfo = model as BannerInfo
            val imgBanner = view.findViewById<BGAImageView>(R.id.imgBanner)
            imgBanner.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageUtil.getInstance().loadImage(context,imgBanner,info.banner)
        }
        findViewById<XBanner>(R.id.xBanner).setOnItemClickListener { banner, model, view, position ->
            val info: BannerInfo = model as BannerInfo
            HHLog.e("banner点击：$position")
            // Only banners whose product id is non-empty and not "0" open the goods detail; other
            // clicks only log the position.
            if (info.product_id.isNotEmpty() && info.product_id != "0") {
                val bundle: Bundle = Bundle()
                bundle.putString("goodsId",info.product_id)
                onIntent(MallGoodsDetailsAct::class.java,bundle)
            }
        }
    }

    private fun initSortRecyclerView() {
        val itemDecoration: GridSpacingItemDecoration
        val columnCount = 4
        val spacing: Int = Apps.dp2px(5.0f)
        val includeEdge = false
        itemDecoration = GridSpacingItemDecoration(columnCount, spacing, includeEdge)
        val gridLayoutManager = GridLayoutManager(context, 4)
        findViewById<RecyclerView>(R.id.rvSort).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.rvSort).addItemDecoration(itemDecoration)
        mSortAdapter = MallSortAdapter(findViewById<RecyclerView>(R.id.rvSort))
        findViewById<RecyclerView>(R.id.rvSort).adapter = mSortAdapter!!
        // A tap on an item's root marks exactly that item selected and clears the rest, which is
        // what sortType reads. The reload below sits outside that check, so any child click
        // restarts from page 1 with the loading dialog.
        mSortAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val info = mSortAdapter!!.data.get(position)
            if (view.id == R.id.root) {
                for (i in 0 until mSortAdapter!!.itemCount) {
                    val tmp = mSortAdapter!!.getItem(i)
                    if (i == position) {
                        tmp.put("isSelect",true)
                    }
                    else {
                        tmp.put("isSelect",false)
                    }
                }
                mSortAdapter!!.notifyDataSetChanged()
            }
            showLoading("")
            mPage = 1
            loadProductListAction()
        }
    }

    private fun initProductRecyclerView() {
        val itemDecoration: GridSpacingItemDecoration
        val columnCount = 2
        val spacing: Int = Apps.dp2px(4.5f)
        val includeEdge = false
        itemDecoration = GridSpacingItemDecoration(columnCount, spacing, includeEdge)
        val layoutManager = GridLayoutManager(context, columnCount)
        findViewById<RecyclerView>(R.id.rvMallProductList).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.rvMallProductList).layoutManager = layoutManager
        mProductAdapter = MallProductAdapter(findViewById<RecyclerView>(R.id.rvMallProductList))
        findViewById<RecyclerView>(R.id.rvMallProductList).adapter = mProductAdapter
        // The product's "id" is passed as "goodsId", the same key the banner click uses for the
        // detail screen.
        mProductAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val info = mProductAdapter!!.data.get(position)
            if (view.id == R.id.root) {
                val bundle: Bundle = Bundle()
                bundle.putString("goodsId",info.optString("id"))
                onIntent(MallGoodsDetailsAct::class.java,bundle)
            }
        }
    }

    /**
     * An empty list hides the carousel. Otherwise autoplay is on only for more than one banner, so
     * a single banner stays still. mBannerList is cleared and refilled in place, so initBanner
     * must have created it first.
     */
    fun setBannerList(bannerList:List<BannerInfo>) {
        if (bannerList.isEmpty()) {
            findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        }
        else{
            findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(bannerList.size > 1)
            findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            mBannerList!!.clear()
            mBannerList!!.addAll(bannerList)
            findViewById<XBanner>(R.id.xBanner).setBannerData(R.layout.item_banner, mBannerList!!)
        }
    }

    /**
     * Builds one JSON row {id, sort, title, isSelect} per option, with only the first option
     * selected. For example, index 1 gives id 1, sort "sales", title "按销量", isSelect false. It
     * then loads page 1 with that default order.
     */
    private fun setSortDataList() {
        val list: ArrayList<JSONObject> = ArrayList<JSONObject>()
        for (i in 0 until mSortList.size) {
            val info = JSONObject()
            info.put("id",i)
            info.put("sort",mSortList.get(i).split(",")[0])
            info.put("title",mSortList.get(i).split(",")[1])
            if (i == 0) {
                info.put("isSelect",true)
            }
            else {
                info.put("isSelect",false)
            }
            list.add(info)
        }
        mSortAdapter!!.setData(list)
        mPage = 1
        loadProductListAction()
    }



    /**
     * Returns the sort key of the first selected row. The default key "0", no selection and a
     * missing adapter all give "".
     */
    private val sortType: String
        private get() {
            var type = ""
            if (mSortAdapter == null) {
                return ""
            }
            for (info in mSortAdapter!!.data) {
                if (info.optBoolean("isSelect",false)) {
                    type = info.optString("sort","")
                    break
                }
            }
            return if (type == "0"){
                ""
            } else type
        }

    /**
     * After merging, the empty layout is shown only when the adapter holds no rows. Load-more is
     * closed once the item count reaches the server total. With total 45 and 20 per page, the
     * count after page 3 is 45, and 45 >= 45 ends loading.
     */
    private fun setProductList(total:Int,productList: List<JSONObject>) {
        if (mPage == 1) {
            mProductAdapter!!.setData(productList)
        }
        else {
            mProductAdapter!!.addMoreData(productList)
        }
        if (mProductAdapter!!.data.size == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvMallProductList).visibility = View.GONE
        }
        else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvMallProductList).visibility = View.VISIBLE
        }
        if (mProductAdapter!!.itemCount >= total) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    private fun loadBannerListAction() {
        val params: HttpParams = HttpParams()
        onPostRequestAction(HttpUrls.MALL_BANNER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The "data" field is read as a JSON array string and parsed into BannerInfo
                // objects through a TypeToken, since List<BannerInfo> needs its generic type at
                // runtime.
                val bannerList =  Gson().fromJson<List<BannerInfo>>(
                    jsonObject!!.optString("data"),
                    object : TypeToken<List<BannerInfo>>() {}.type
                )
                setBannerList(bannerList)
            }
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 获取商品列表
     */
    private fun loadProductListAction() {
        val params: HttpParams = HttpParams()
        params.put("uid",uid)
        params.put("token",token)
        params.put("page",mPage)
        params.put("limit",20)//一页显示多少条
        // An empty order string is sent for the default sort.
        params.put("order",sortType)
        params.put("sales_method",1)
        onPostRequestAction(HttpUrls.MALL_GOODS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The response must hold data.lists (an array of product objects) and data.total
                // (the count across all pages).
                val dataInfo = jsonObject!!.optJSONObject("data")
                val info_array = dataInfo.optJSONArray("lists")
                val count = dataInfo.optInt("total")
                val list: ArrayList<JSONObject> = ArrayList<JSONObject>()
                val size = info_array.length()
                for (i in 0 until size) {
                    list.add(info_array.optJSONObject(i))
                }
                setProductList(count,list)
            }
            override fun onRequestFinish() {
                // Both finish calls run after every request, because the same method serves
                // refresh, load-more and sort taps.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment so the next attempt asks for the same page; page
                // 1 is never lowered.
                if (mPage > 1) mPage -= 1
            }
        })
    }
}
