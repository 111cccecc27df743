/*
 * Shows a bottom-anchored list of a live room's goods, loaded page by page, with each product's
 * rank, image, title, sales and prices. setLiveInfo has to run first. It stores the host ProAct
 * and live id, resets to page 1 and sends the request. Pull-to-refresh and load-more send the same
 * request after resetting or advancing mPage. The callback keeps only entries carrying a "product"
 * object and hands them to setGoodsList. Row taps and buy taps go to the constructor's OnClick,
 * and the order button opens MallOrderAct through the same ProAct.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.pro.ProDialog
import com.wt.friends.ui.mall.act.MallOrderAct

import org.json.JSONObject

/**
 * 观众端 商品选择弹窗
 */
class LiveAudienceGoodsDialog(context: Context?,onClick: OnClick?) : ProDialog(context) {

    /**
     * Host used for uid, token, posting requests and navigation. It is dereferenced with !!, so
     * loading or tapping the order button before setLiveInfo throws.
     */
    var mProAct: ProAct? =null
    /**
     * While empty, the live_id parameter is left out of the request.
     */
    var mLiveId: String = ""
    private val onClick:OnClick?
    private var mAdapter: ItemAdapter? = null
    /**
     * 1-based page sent with each request. Load-more advances it before requesting, and a failed
     * request steps it back, so it stays on the last page that loaded.
     */
    var mPage: Int = 1
    override fun initWindow() {
        val window: Window = getWindow()!!
        val layoutParams:WindowManager.LayoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        // Divides before multiplying, so a 2340 px phone gives 2340 / 4 * 3 = 1755 px.
        layoutParams.height = Apps.getPhoneHeight() / 4 * 3
        window.attributes = layoutParams
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initLayoutId(): Int = R.layout.dialog_live_audience_goods

    override fun initView() {
        setOnClickListener(R.id.imgClose)
        setOnClickListener(R.id.textOrder)
        initRefreshLayout()
        initRecyclerView()
    }

    private fun initRefreshLayout(){
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadGoodsListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage++
            loadGoodsListAction()
        }
    }

    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // The position indexes mAdapter.data directly, and only the two child ids registered in
        // ItemAdapter.setItemChildListener reach this listener.
        mAdapter!!.setOnItemChildClickListener { helper, childView, position ->
            val item = mAdapter!!.data[position]
            if (childView.id == R.id.child){
                onClick?.onItemClick(item)
            }else if (childView.id == R.id.textBuy){
                onClick?.buyClick(item)
            }
        }

        // The empty image stays hidden until a response reports a total of 0.
        findViewById<ImageView>(R.id.imgEmpty).visibility = View.GONE
    }


    fun setLiveInfo(act: ProAct, liveId: String){
        mLiveId = liveId
        mProAct = act
        mPage = 1
        loadGoodsListAction()
    }

    interface OnClick{
        fun onItemClick(item: JSONObject)
        fun buyClick(item: JSONObject)
    }

    /**
     * A total of 0 only swaps in the empty image and keeps the old adapter data. Otherwise page 1
     * replaces the data and later pages append to it.
     */
    fun setGoodsList(totalCount: Int,productList: List<JSONObject>){
        if (totalCount == 0){
            findViewById<ImageView>(R.id.imgEmpty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.imgEmpty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            if (mPage == 1){
                mAdapter!!.setData(productList)
            }else{
                val oldSize = mAdapter!!.data.size
                mAdapter!!.addMoreData(productList)
                // The previous last row hid its divider when it was bound as last. Rebinding it
                // lets fillData show the divider again now that rows follow it.
                if (oldSize > 0 && productList.isNotEmpty()) {
                    mAdapter!!.notifyItemChanged(oldSize - 1)
                }
            }
        }
        // For example, with a total of 45 and 20 per page, the count goes 20, 40, 45, and at 45
        // load-more reports no more data. A total of 0 also lands here, since any item count is at
        // least 0.
        if (mAdapter!!.itemCount >= totalCount){
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }


    override fun onViewClick(v: View) {
        if (v.id == R.id.imgClose){
            dismiss()
        }else if (v.id == R.id.textOrder){
            mProAct!!.onIntent(MallOrderAct::class.java)
        }
    }

    init {
        this.onClick = onClick
    }

    /**
     * Builds a page request with a fixed limit of 20 and a fixed state value. The response flows
     * into setGoodsList on the dialog.
     */
    private fun loadGoodsListAction(){
        val params = HttpParams()
        params.put("uid",mProAct!!.uid)
        params.put("token",mProAct!!.token)
        params.put("page", mPage)
        params.put("limit",20)
        if (mLiveId.isNotEmpty()){
            params.put("live_id",mLiveId)
        }
        params.put("state","undercarriage")
        mProAct!!.onPostRequestAction(HttpUrls.LIVE_GOODS_LIST_URL,params,object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val resultJson = jsonObject!!.optJSONObject("data")
                val resultData = ArrayList<JSONObject>()
                var total = 0
                // If "list" is missing or null, total stays 0 and setGoodsList shows the empty
                // state.
                if (resultJson.has("list")){
                    val listArray = resultJson.optJSONArray("list")
                    if (listArray!= null){
                        total = resultJson.optInt("total")
                        for (i in 0 until listArray.length()){
                            val item = listArray.optJSONObject(i)
                            val product = item.optJSONObject("product")
                            // Entries without a product are dropped here, but the server's total
                            // still counts them.
                            if (product != null){
                                resultData.add(item)
                            }
                        }
                    }
                }
                setGoodsList(total,resultData)
            }

            override fun onRequestError(errorJson: JSONObject?) {
                // Only later pages are rolled back, so a failed refresh keeps page 1.
                if (mPage > 1){
                    mPage--
                }
            }

            // Runs after success or error and stops both indicators, whichever one started the
            // request.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    class ItemAdapter : BGARecyclerViewAdapter<JSONObject> {

        constructor(recyclerView: RecyclerView?) : super(
            recyclerView,
            R.layout.dialog_live_audience_goods_item
        ) {
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            //设置子VIEW 点击
            helper.setItemChildClickListener(R.id.child)
            helper.setItemChildClickListener(R.id.textBuy)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            //设置数据
            val count = position+1
            // Ranks are 1-based and padded to two digits: position 0 shows "01" and position 9
            // shows "10".
            if (count >= 10){
                helper.setText(R.id.textPosition,count.toString())
            }else{
                helper.setText(R.id.textPosition,"0$count")
            }

            val product = model.optJSONObject("product")
            if (product != null){
                val img = helper.getImageView(R.id.img)
                ImageUtil.getInstance().loadImage(mContext, img,
                    product.optString("logo"), R.drawable.default_head)


                helper.setText(R.id.textTitle,product.optString("title"))
                helper.setText(R.id.textSalesCount,"已售${product.optString("sales")}")

                helper.setText(R.id.textPrice,product.optString("price"))

                val textPrice:TextView = helper.getTextView(R.id.textOldPrice)
                textPrice.text = "￥${product.optString("market_price")}"
                // Assigning the flags replaces every other paint flag, so anti-aliasing is turned
                // back on in the next statement.
                textPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                textPrice.paint.isAntiAlias = true;//抗锯齿
            }


            // The value 4 is View.INVISIBLE and 0 is View.VISIBLE. The last row keeps the
            // divider's space but hides the line.
            if (position == (data.size-1)){
                helper.setVisibility(R.id.vLine,4)
            }else{
                helper.setVisibility(R.id.vLine,0)
            }
        }
    }

    override fun initData() {
    }



}
