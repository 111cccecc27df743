/*
 * Shows the signed-in user's mall orders in a paged list, with one tab per order status; switching
 * tabs, pulling to refresh and loading more all go through loadOrderListAction, whose reply
 * setOrderList puts into the adapter. mPage and mSeleteTab are shared by every load path, so
 * callers set the page before each request. After each fill, a one-second TimingThread is started
 * if any order has status 1. On each tick, onLoading counts down those orders'
 * wait_paytime_timestamp and reloads the list once one reaches zero. Cancel, confirm-receipt and
 * delete each ask for confirmation, post a request, and reload page 1 on success. A broadcast
 * receiver and returns from the details screen trigger the same reload.
 */
package com.wt.friends.ui.mall.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidkun.xtablayout.XTabLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.thread.TimingThread
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.mall.adapter.MallOrderAdapter
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.act_mall_order.*
import org.json.JSONObject

/**
 * 订单列表页面
 */
class MallOrderAct : ProAct(), TimingThread.ITimingThreadListener {
    //0全部1待付款2待发货3待收货5已完成
    private val tabArray : ArrayList<String> = arrayListOf("0,全部","1,待付款","2,待发货","3,待收货","5,已完成")
    /**
     * Page to request next, starting at 1. Refresh, tab change and every reload reset it to 1,
     * load-more adds one, and a failed request steps it back when it is above 1.
     */
    private var mPage = 1
    private var mOrderAdapter: MallOrderAdapter?= null
    /**
     * One JSONObject per tab, holding "id" (the status code as a string), "tabTitle" and, for the
     * tab chosen at start, "isSelect". The order matches the tabs added to xTabLayout, so a tab
     * position indexes this list.
     */
    private var mTabList: ArrayList<JSONObject>? = null
    /**
     * The current tab entry, whose "id" decides the status filter. It must be set before
     * loadOrderListAction runs, because that method dereferences it with !!.
     */
    private var mSeleteTab: JSONObject? = null
    /**
     * Created on first use by onStartLoading and then reused; it is stopped before each list fill
     * and in onDestroy.
     */
    private var timingThread: TimingThread? = null
    /**
     * Kept so onDestroy can unregister the same instance that registerRefreshReciver registered.
     */
    private var mRecevier: RefreshOrderRecevier?=null

    /**
     * Attaches the tab listener and the refresh and list setup, then registers the refresh
     * broadcast. No tabs exist yet; setTabDataList adds them.
     */
    override fun initView() {
        setTitle("我的订单")
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#ffffff"), true)
        initTabLayout()
        initRefreshLayout()
        initRecyclerView()
        //刷新订单
        registerRefreshReciver()
    }

    override fun initData() {
        setTabDataList()
    }

    override fun initListener() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code used when opening MallOrderDetailsAct from a row or a goods
        // click. Page 1 is reloaded whatever resultCode the details screen returns.
        if (requestCode == 8888) {
            showLoading("")
            mPage = 1
            loadOrderListAction()
        }
    }

    private fun initTabLayout(){
        xTabLayout.setTabMode(0)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // The tab position doubles as the index into mTabList. For example, position 4
                // gives the "5,已完成" entry, so the request filters on status 5.
                val position = tab!!.position
                mSeleteTab = mTabList!![position]
                showLoading("")
                mPage = 1
                loadOrderListAction()
            }
        })
    }

    private fun initRefreshLayout() {
        // Both gestures share loadOrderListAction and differ only in how mPage changes.
        // onRequestFinish ends both animations after any request.
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadOrderListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            mPage += 1
            loadOrderListAction()
        }
    }

    private fun initRecyclerView() {
        val margin = Apps.dp2px(15f)
        val margin2 = Apps.dp2px(16f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(margin2, margin2, margin, margin))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mOrderAdapter = MallOrderAdapter(recyclerView)
        recyclerView.adapter = mOrderAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Every action is matched by the id of the clicked child view. The screens opened from
        // here get the order's "order_sn" under the key "orderSn".
        mOrderAdapter!!.setOnItemChildClickListener { _, view, position ->
            val ordero = mOrderAdapter!!.getItem(position)
            when(view.id){
                //删除订单
                R.id.textDelete->{
                    showDeleteOrderDialog(ordero)
                }
                //查看物流
                R.id.textApply ->{
                    val bundle = Bundle()
                    bundle.putString("orderSn",ordero.optString("order_sn"))
                    onIntent(MallOrderLogisticsAct::class.java,bundle)
                }

                //取消订单
                R.id.textQPay->{
                    showCancelOrderDialog(ordero)
                }
                //继续支付
                R.id.textPayTime->{
                    val bundle = Bundle()
                    bundle.putString("orderSn",ordero.optString("order_sn"))
                    onIntent(MallOrderPaymentAct::class.java,bundle)
                }
                //订单详情
                R.id.root ->{
                    val bundle = Bundle()
                    bundle.putString("orderSn",ordero.optString("order_sn"))
                    // Opened for a result so that returning with request code 8888 reloads the
                    // list.
                    onIntentForResult(MallOrderDetailsAct::class.java,bundle,8888)
                }
                //立即收货
                R.id.textPay->{
                    showConfirmOrderDialog(ordero)
                }
                else -> {}
            }
        }

        mOrderAdapter!!.setOnGoodsClick(object : MallOrderAdapter.IItemClickListener{
            override fun clickGoodsListener(orderSn: String) {
                val bundle = Bundle()
                bundle.putString("orderSn",orderSn)
                onIntentForResult(MallOrderDetailsAct::class.java,bundle,8888)
            }

        })
        base_empty_text.text = "暂无数据"
    }

    /**
     * Each "id,title" string is split on the comma. getOrderType() is compared with the loop
     * index, not the id, so it selects a position from 0 to 4. Outside that range no entry is
     * marked, mSeleteTab stays unset and getTabAt returns null for the !! below.
     */
    private fun setTabDataList(){
        mTabList = ArrayList()
        for (i in tabArray.indices){
            val listObj = JSONObject()
            val array = tabArray[i]
            val sp = array.split(",")
            listObj.put("id",sp[0])
            listObj.put("tabTitle",sp[1])

            if (i == getOrderType()){
                listObj.put("isSelect",true)
                mSeleteTab = listObj
            }

            mTabList!!.add(listObj)
        }

        //添加tab
        for (i in mTabList!!){
            // The second argument marks only the tab flagged "isSelect" as selected while adding.
            xTabLayout.addTab(xTabLayout.newTab().setText(i.optString("tabTitle")), i.optBoolean("isSelect"))
        }
        val tabAt = xTabLayout.getTabAt(getOrderType())
        // Selecting the start tab here is what leads to the first list request, through
        // onTabSelected.
        tabAt!!.select()
    }


    /**
     * count is the server's total for the current filter, not the size of orderList.
     */
    private fun setOrderList(count: Int, orderList: List<JSONObject>){
        //1.填充
        if (mPage == 1){
            mOrderAdapter!!.data = orderList
        }else{
            mOrderAdapter!!.addMoreData(orderList)
        }

        //2.判断是否可以继续加载更多
        if (mOrderAdapter!!.itemCount >= count){
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        //3.判断是否显示空布局
        if (mOrderAdapter!!.itemCount == 0){
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }else{
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        //判断是否需要计时操作
        timingThread?.stopThread()
        var isNeedRefreshTime = false
        // This scans all adapter rows, not just the new page, so appending a page keeps the
        // countdown running for status-1 orders loaded earlier.
        for (i in mOrderAdapter!!.data){
            if (i.optInt("status") == 1){
                isNeedRefreshTime = true
                break
            }
        }

        if (isNeedRefreshTime){
            onStartLoading()
        }

    }

    private fun getOrderType(): Int{
        // Without extras the first tab (index 0) is used.
        if (intent.extras == null) return 0
        return intent.extras!!.getInt("orderType",0)
    }

    //开始更新时间
    private fun onStartLoading(){
        if (timingThread == null){
            timingThread = TimingThread()
            // Sets a delay of 1000 ms between ticks, so each call to onLoading takes one off the
            // remaining-time value.
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    /**
     * The countdown lives in the adapter's own JSONObjects: each status-1 item has
     * wait_paytime_timestamp decreased in place. For example, 3 becomes 2, 1 and then 0 over three
     * ticks, and the tick that reads 0 stops the timer and reloads page 1. The break stops the
     * rest of that pass, since the reload replaces the data.
     */
    override fun onLoading() {
        //=====刷新等待支付时间
        val adapterCount = mOrderAdapter!!.itemCount
        for (i in 0 until adapterCount){
            val itemObj = mOrderAdapter!!.getItem(i)
            if (itemObj.optInt("status") == 1){
                val waitTimestamp = itemObj.optLong("wait_paytime_timestamp")
                if (waitTimestamp <= 0){
                    timingThread?.stopThread()
                    showLoading("")
                    mPage = 1
                    loadOrderListAction()
                    break
                }else{
                    itemObj.put("wait_paytime_timestamp",waitTimestamp-1)
                    //刷新该item的倒计时
                    mOrderAdapter!!.notifyItemChanged(i,"update-time")
                }
            }
        }
    }

    ////////////////////////////// 请求数据 /////////////////////////////////////
    //取消订单
    private fun showCancelOrderDialog(order: JSONObject){
        val tipsD = TipsDialog(context,object : TipsDialog.OnClick{
            override fun click(v: View?) {
                if (v!!.id == R.id.tv_confirm){
                    val orderSn = order.optString("order_sn")
                    // "yes" tells the shared cancel endpoint to cancel the order.
                    cancelOrderAction(orderSn, "yes")
                }
            }
        })
        tipsD.show()
        tipsD.setTipsTitle("温馨提示")
        tipsD.setTips("确定要取消该订单吗？")
        tipsD.setConfirmText("确定",Color.parseColor("#2971FF"))
        tipsD.setCancelText("取消",Color.parseColor("#131313"))
    }

    //确认收货
    private fun showConfirmOrderDialog(order: JSONObject){
        val tipsD = TipsDialog(context,object : TipsDialog.OnClick{
            override fun click(v: View?) {
                if (v!!.id == R.id.tv_confirm){
                    val orderSn = order.optString("order_sn")
                    // Confirming receipt uses the same endpoint as cancelling, with "no" as the
                    // close flag.
                    cancelOrderAction(orderSn, "no")
                }
            }
        })
        tipsD.show()
        tipsD.setTipsTitle("温馨提示")
        tipsD.setTips("是否确认收货？")
        tipsD.setConfirmText("确定",Color.parseColor("#2971FF"))
        tipsD.setCancelText("取消",Color.parseColor("#131313"))
    }

    //删除订单
    private fun showDeleteOrderDialog(order: JSONObject){
        val tipsD = TipsDialog(context,object : TipsDialog.OnClick{
            override fun click(v: View?) {
                if (v!!.id == R.id.tv_confirm){
                    val orderSn = order.optString("order_sn")
                    deleteOrderAction(orderSn)
                }
            }
        })
        tipsD.show()
        tipsD.setTipsTitle("温馨提示")
        tipsD.setTips("确定要删除该订单吗？")
        tipsD.setConfirmText("确定",Color.parseColor("#2971FF"))
        tipsD.setCancelText("取消",Color.parseColor("#131313"))
    }

    //获取订单数据
    private fun loadOrderListAction(){
        val form = HttpParams()
        form.put("uid",getUid())
        form.put("token",getToken())
        form.put("page",mPage)
        form.put("limit",20)
        // An id of 0 means all orders, so the status parameter is left out. Any other tab sends
        // its id as the status filter.
        val typeIndex = mSeleteTab!!.optInt("id")
        //0全部1待付款2待发货3待收货5已完成
        if (typeIndex != 0) form.put("status",typeIndex)
        onPostRequestAction(HttpUrls.MALL_ORDER_LIST_URL,form,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                // Reads data.total for the paging check and data.lists for the rows. Each array
                // element is copied into a list of JSONObjects for setOrderList.
                val dataObj = response!!.optJSONObject("data")
                val total = dataObj.optInt("total")
                val newArray = dataObj.optJSONArray("lists")
                val resultList = mutableListOf<JSONObject>()
                for (i in 0 until newArray.length()){
                    resultList.add(newArray.optJSONObject(i))
                }
                setOrderList(total,resultList)
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the increment from load-more, so the next attempt asks for the same page
                // again. Page 1 is never lowered.
                if (mPage > 1) mPage -= 1
            }

        })
    }

    //取消订单
    private fun cancelOrderAction(orderSn: String, type: String){
        showLoading("")
        val form = HttpParams()
        form.put("uid",getUid())
        form.put("token",getToken())
        form.put("order_sn",orderSn)
        //yes 取消订单，no 确认收货
        form.put("close",type)
        onPostRequestAction(HttpUrls.MALL_ORDER_CANCEL_URL,form,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                // On success the list is reloaded from page 1 so the changed order shows its new
                // state. The error and finish callbacks do nothing here.
                showLoading("")
                mPage = 1
                loadOrderListAction()
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    //删除订单
    private fun deleteOrderAction(orderSn: String){
        showLoading("")
        val form = HttpParams()
        form.put("uid",getUid())
        form.put("token",getToken())
        form.put("order_sn",orderSn)
        onPostRequestAction(HttpUrls.MALL_ORDER_DELETE_URL,form,object : IRequestCallback{
            // A deleted order disappears through the same page-1 reload used after cancel.
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                showLoading("")
                mPage = 1
                loadOrderListAction()
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    //刷新订单广播
    private fun registerRefreshReciver(){
        mRecevier = RefreshOrderRecevier(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("refreshOrderRecevier")
        registerReceiver(mRecevier,intentFilter)
    }

    /**
     * Holds a reference to the activity and calls its private members directly. It reloads page 1
     * without calling showLoading, so the refresh happens in the background.
     */
    class RefreshOrderRecevier(var act: MallOrderAct) : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Matches the only action added to the filter in registerRefreshReciver.
            if ("refreshOrderRecevier" == intent.action){
               act.mPage = 1
               act.loadOrderListAction()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer keeps onLoading from touching the adapter after the screen is gone.
        // The receiver registered in initView is removed here as well.
        if (timingThread != null)
            timingThread!!.stopThread()
        if (mRecevier != null)
            unregisterReceiver(mRecevier)
    }


    override fun getLayoutId(): Int {
        return R.layout.act_mall_order
    }



}
