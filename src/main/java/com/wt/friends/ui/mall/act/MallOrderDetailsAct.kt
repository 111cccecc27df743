/*
 * Shows one shop order, fetched by its order number, and drives the actions allowed for that
 * order's numeric status. initData and pull-to-refresh call loadOrderDetailsAction, whose success
 * hands the "details" object to setOrderDetails; that method stores it in mOrderDetails, which
 * every button handler and dialog later reads for "order_sn". For status 1 a TimingThread calls
 * onLoading and counts mEndTime down, reloading when it reaches zero. Cancel, confirm and delete
 * each go through a TipsDialog and then a POST: cancel and confirm reload the order, while delete
 * closes the screen. A broadcast with action "refreshOrderRecevier" also reloads, and onDestroy
 * stops the timer and unregisters that receiver.
 */
package com.wt.friends.ui.mall.act

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.dialog.TipsDialog

import org.json.JSONObject

/**
 * 订单详情
 */
class MallOrderDetailsAct : ProAct(), TimingThread.ITimingThreadListener {
    override fun getLayoutId(): Int {
        return R.layout.act_mall_order_details
    }

    override fun initView() {
        setTitle("订单详情")
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#ffffff"), true)
        initRefreshLayout()
        initRecyclerView()
        // Registered here for the activity's whole life and unregistered in onDestroy, so other
        // screens can make this one reload by sending the "refreshOrderRecevier" action.
        registerRefreshReciver()
        // Kept hidden until setOrderDetails finishes its first fill and makes it visible, so no
        // empty or default text shows while the first request runs.
        findViewById<LinearLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.textOrderSnCopy).setOnClickListener {
            // Needs a successful load first: mOrderDetails is only assigned in setOrderDetails,
            // and the same holds for every handler below that reads it.
            val orderSn = mOrderDetails!!.optString("order_sn")
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("text", orderSn))
            showToast("订单编号复制成功")
        }
        findViewById<BoldTextView>(R.id.textCancel).setOnClickListener {
            showCancelOrderDialog()
        }
        findViewById<BoldTextView>(R.id.textDelete).setOnClickListener {
            showDeleteOrderDialog()
        }
        findViewById<BoldTextView>(R.id.textRecord).setOnClickListener {
            val bundle = Bundle()
            // The next screen gets the order number under key "orderSn", the same key getOrderSn
            // reads from this screen's own extras.
            bundle.putString("orderSn", mOrderDetails!!.optString("order_sn"))
            onIntent(MallOrderLogisticsAct::class.java, bundle)
        }
        findViewById<BoldTextView>(R.id.textPay).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("orderSn", mOrderDetails!!.optString("order_sn"))
            onIntent(MallOrderPaymentAct::class.java, bundle)
        }
        findViewById<BoldTextView>(R.id.textConfirm).setOnClickListener {
            // Confirming receipt shares cancelOrderAction with cancelling and differs only by the
            // "no" value sent as the close flag.
            showConfirmOrderDialog()
        }
    }

    override fun initData() {
        showLoading("")
        loadOrderDetailsAction()
    }

    private fun initRefreshLayout() {
        // Only pull-to-refresh is used here, and it reloads the same order. Load-more is turned
        // off and gets an empty listener.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadOrderDetailsAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {}
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mGoodsAdapter = GoodsAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mGoodsAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The only child view registered for clicks is goodsImage (see
        // GoodsAdapter.setItemChildListener). The id check keeps any other view from opening goods
        // details, which receive the row's "id" as "goodsId".
        mGoodsAdapter!!.setOnItemChildClickListener { _, view, position ->
            //item处理
            val item = mGoodsAdapter!!.getItem(position)
            if (view.id == R.id.goodsImage) {
                val bundle = Bundle()
                bundle.putString("goodsId", item.optString("id"))
                onIntent(MallGoodsDetailsAct::class.java, bundle)
            }
        }
    }

    /**
     * Fills the screen on every load and reload. Optional time rows and all action buttons are
     * hidden first, and then only the status branch shows the ones that apply, so a reload after a
     * status change leaves no stale buttons. A status outside 1, 2, 3, 5, 6, 8 and 9 leaves
     * everything hidden, with blank tips and the title's previous colour.
     */
    private fun setOrderDetails(details: JSONObject) {
        mOrderDetails = details
        findViewById<BoldTextView>(R.id.textStatusTitle).text = details.optString("status_text")
        //订单提示处理
        findViewById<MediumTextView>(R.id.textStatusTips).text = ""

        //收货地址
        val addressInfo = details.optJSONObject("shipping_address_info")
        // Without an address object, the name and address views keep whatever text they already
        // had.
        if (addressInfo != null) {
            findViewById<BoldTextView>(R.id.textUserName).text =
                addressInfo.optString("name") + "\t\t" + addressInfo.optString("mobile")
            findViewById<MediumTextView>(R.id.textAddress).text = addressInfo.optString("region_text")
        }

        //商品列表
        val productList = details.optJSONArray("product_lists")
        val mList = ArrayList<JSONObject>()
        // Each entry in product_lists becomes one adapter row, and the whole list replaces the
        // previous data on every load.
        for (i in 0 until productList.length()) {
            mList.add(productList.optJSONObject(i))
        }
        mGoodsAdapter!!.data = mList

        //订单金额处理
        findViewById<BoldTextView>(R.id.textGoodsPrice).text = "￥" + details.optString("order_total_price")
        findViewById<BoldTextView>(R.id.textSendPrice).text = "￥" + details.optString("transportation_expenses")
        findViewById<BoldTextView>(R.id.textTotalPrice).text = "￥" + details.optString("total_price")
        //订单信息
        findViewById<MediumTextView>(R.id.textOrderSn).text = details.optString("order_sn")
        findViewById<MediumTextView>(R.id.textCreateTime).text = details.optString("createtime_text")
        findViewById<View>(R.id.vCloseTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.closeTimeLayout).visibility = View.GONE
        // All three time texts are filled regardless of status; only the visibility set in the
        // status branch decides which rows the user sees.
        findViewById<MediumTextView>(R.id.textCloseTime).text = details.optString("canceltime_text")
        findViewById<View>(R.id.vPayTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.GONE
        findViewById<MediumTextView>(R.id.textPayTime).text = details.optString("paytime_text")
        findViewById<View>(R.id.vConfirmTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.confirmTimeLayout).visibility = View.GONE
        findViewById<MediumTextView>(R.id.textConfirmTime).text = details.optString("completiontime_text")
        //控制订单操作按钮UI
        findViewById<LinearLayout>(R.id.funLayout).visibility = View.GONE
        findViewById<BoldTextView>(R.id.textCancel).visibility = View.GONE
        findViewById<BoldTextView>(R.id.textDelete).visibility = View.GONE
        findViewById<BoldTextView>(R.id.textRecord).visibility = View.GONE
        findViewById<BoldTextView>(R.id.textPay).visibility = View.GONE
        findViewById<BoldTextView>(R.id.textConfirm).visibility = View.GONE
        // Any running countdown stops before branching, so a reload into a status other than 1
        // leaves no ticking timer; status 1 starts it again below.
        if (timingThread != null)
            timingThread!!.stopThread()
        when (details.optInt("status")) {
            1 -> {
                // Treated as whole seconds left to pay: getTimeFormat splits it into hours,
                // minutes and seconds, and onLoading subtracts one per tick.
                mEndTime = details.optLong("wait_paytime_timestamp")
                findViewById<BoldTextView>(R.id.textStatusTitle).setTextColor(Color.parseColor("#2971FF"))
                findViewById<MediumTextView>(R.id.textStatusTips).setTextColor(Color.parseColor("#151515"))
                // Draws the countdown once right away, so the tips and pay button are filled
                // before the timer's first tick.
                showPayWaitTime()
                onStartLoading()
                findViewById<LinearLayout>(R.id.funLayout).visibility = View.VISIBLE
                findViewById<BoldTextView>(R.id.textCancel).visibility = View.VISIBLE
                findViewById<BoldTextView>(R.id.textPay).visibility = View.VISIBLE
            }
            2 -> {
                findViewById<BoldTextView>(R.id.textStatusTitle).setTextColor(Color.parseColor("#2971FF"))
                findViewById<MediumTextView>(R.id.textStatusTips).text = "等待卖家发货"
                findViewById<MediumTextView>(R.id.textStatusTips).setTextColor(Color.parseColor("#151515"))
                findViewById<View>(R.id.vPayTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.VISIBLE
            }
            3 -> {
                findViewById<BoldTextView>(R.id.textStatusTitle).setTextColor(Color.parseColor("#2971FF"))
                findViewById<MediumTextView>(R.id.textStatusTips).setTextColor(Color.parseColor("#151515"))
                // The server value is treated as seconds and rounded to a day count by
                // getTakeTimeFormat. The day string is passed together with the full sentence and
                // a colour to StringUtils.findSearch.
                val day = getTakeTimeFormat(details.optLong("take_delivery_timestamp"))
                val tips = "剩余" + day + "天自动收货"
                findViewById<MediumTextView>(R.id.textStatusTips).text =
                    StringUtils.findSearch(Color.parseColor("#2971ff"), tips, day)
                findViewById<View>(R.id.vPayTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.funLayout).visibility = View.VISIBLE
                findViewById<BoldTextView>(R.id.textRecord).visibility = View.VISIBLE
                findViewById<BoldTextView>(R.id.textConfirm).visibility = View.VISIBLE
            }
            5, 6 -> {
                findViewById<BoldTextView>(R.id.textStatusTitle).setTextColor(Color.parseColor("#999999"))
                findViewById<MediumTextView>(R.id.textStatusTips).text = "订单已完成，祝您生活愉快！"
                findViewById<MediumTextView>(R.id.textStatusTips).setTextColor(Color.parseColor("#999999"))
                findViewById<View>(R.id.vPayTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.VISIBLE
                findViewById<View>(R.id.vConfirmTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.confirmTimeLayout).visibility = View.VISIBLE
            }
            8, 9 -> {
                findViewById<BoldTextView>(R.id.textStatusTitle).setTextColor(Color.parseColor("#999999"))
                findViewById<MediumTextView>(R.id.textStatusTips).text = "本次交易已关闭！"
                findViewById<MediumTextView>(R.id.textStatusTips).setTextColor(Color.parseColor("#999999"))
                findViewById<View>(R.id.vCloseTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.closeTimeLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.funLayout).visibility = View.VISIBLE
                findViewById<BoldTextView>(R.id.textDelete).visibility = View.VISIBLE
            }
        }
        // Reveals the content that initView hid. It runs after the status branch, so the first
        // visible frame already has the final buttons.
        findViewById<LinearLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    /**
     * 待付款有效时间
     */
    private fun showPayWaitTime() {
        val timeFormat = getTimeFormat(mEndTime)
        val tips = "剩余" + timeFormat + "自动关闭订单"
        findViewById<MediumTextView>(R.id.textStatusTips).text =
            StringUtils.findSearch(Color.parseColor("#2971FF"), tips, timeFormat)

        findViewById<BoldTextView>(R.id.textPay).text = "付款 " + getPayBtnTimeFormat(mEndTime)
    }

    /**
     * 开始计时
     */
    private fun onStartLoading() {
        // The timer is created once and reused. setOrderDetails and onDestroy stop it, and each
        // status-1 load starts it again, with this activity as the listener receiving onLoading.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    /**
     * Tick handler for the pay countdown. From mEndTime 1, one tick shows 00小时00分00秒. The next
     * tick finds 0, stops the timer and reloads, so the screen then shows whatever status the
     * server reports.
     */
    override fun onLoading() {
        if (mEndTime <= 0) {
            timingThread!!.stopThread()
            showLoading("")
            loadOrderDetailsAction()
            return
        }
        mEndTime -= 1
        showPayWaitTime()
    }

    /**
     * 格式：**小时**分**秒
     */
    fun getTimeFormat(time: Long): String {
        var result = ""
        val hour = time / 3600
        val minute = time % 3600 / 60
        val second = time % 60
        result = "" + (if (hour < 10) "0$hour" else hour) + "小时" + (if (minute < 10) "0$minute" else minute) +
                '分' + (if (second < 10) "0$second" else second) + '秒'
        return result
    }

    /**
     * 格式：**:**
     */
    fun getPayBtnTimeFormat(time: Long): String {
        var result = ""
        val hour = time / 3600
        val minute = time % 3600 / 60
        result = "" + (if (hour < 10) "0$hour" else hour) + ':' + (if (minute < 10) "0$minute" else minute)
        return result
    }

    /**
     * 格式：**
     */
    fun getTakeTimeFormat(time: Long): String {
        var result = ""
        if (time <= 0) {
            result = "0"
            return result
        }
        val DAY_TIME = 24 * 60 * 60.toLong()
        val days = if (time > DAY_TIME) {
            (time / DAY_TIME + 1).toString()
        } else {
            "1"
        }
        result = "" + days
        return result
    }


    /**
     * 取消订单
     */
    private fun showCancelOrderDialog() {
        // Only a click on tv_confirm acts; any other view reported by the dialog is ignored.
        // Confirming sends close="yes" to the cancel endpoint.
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    cancelOrderAction(mOrderDetails!!.optString("order_sn"), "yes")
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("确定要取消该订单吗？")
        tipsDialog.setConfirmText("确定", Color.parseColor("#2971FF"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * 确认收货
     */
    private fun showConfirmOrderDialog() {
        // Same dialog pattern as cancelling, but confirming calls the cancel request with
        // close="no".
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    cancelOrderAction(mOrderDetails!!.optString("order_sn"), "no")
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("是否确认收货？")
        tipsDialog.setConfirmText("确定", Color.parseColor("#2971FF"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * 删除订单
     */
    private fun showDeleteOrderDialog() {
        // On confirm the order number is passed to deleteOrderAction, which closes this screen if
        // the request succeeds.
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    deleteOrderAction(mOrderDetails!!.optString("order_sn"))
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("确定要删除该订单吗？")
        tipsDialog.setConfirmText("确定", Color.parseColor("#2971FF"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**-----------------------------变量、网络请求-------------------------------*/
    private var mGoodsAdapter: GoodsAdapter? = null
    /**
     * Null until the first status-1 load creates it in onStartLoading; the null checks elsewhere
     * cover orders that never had that status.
     */
    private var timingThread: TimingThread? = null
    /**
     * Null until the first successful load, then replaced by each later load; every handler reads
     * the order number from it.
     */
    private var mOrderDetails: JSONObject? = null

    //----剩余支付时间
    private var mEndTime: Long = 0

    private fun getOrderSn(): String {
        // Requires the activity to have been started with extras; a missing "orderSn" key yields
        // an empty string, which is then sent as order_sn.
        val bundle = intent.extras!!
        return bundle.getString("orderSn", "")
    }

    /**
     * Used for the first load, pull-to-refresh, countdown expiry, after cancel or confirm, and on
     * the refresh broadcast. Errors are ignored, so the screen keeps its last content, while
     * onRequestFinish stops the refresh animation whatever the outcome.
     */
    private fun loadOrderDetailsAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("order_sn", getOrderSn())
        onPostRequestAction(HttpUrls.MALL_ORDER_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val details = jsonObject!!.optJSONObject("data").optJSONObject("details")
                setOrderDetails(details)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    /**
     * The type value is sent as the "close" parameter. On success the order is fetched again
     * rather than edited locally, so the status, buttons and timer follow the server's new state.
     */
    private fun cancelOrderAction(orderSn: String, type: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("order_sn", orderSn)
        params.put("close", type)
        onPostRequestAction(HttpUrls.MALL_ORDER_CANCEL_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showLoading("")
                loadOrderDetailsAction()
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * On success the server's message is shown and the activity finishes 300 ms later, through a
     * Handler on the looper of the thread running the callback.
     */
    private fun deleteOrderAction(orderSn: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("order_sn", orderSn)
        onPostRequestAction(HttpUrls.MALL_ORDER_DELETE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val handler = Handler()
                handler.postDelayed({ finish() }, 300)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * Holds a reference to the activity and calls its private loader, which a nested Kotlin class
     * is allowed to do. Only the "refreshOrderRecevier" action triggers a reload.
     */
    class RefreshOrderRecevier(var act: MallOrderDetailsAct) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("refreshOrderRecevier" == intent.action){
                act.loadOrderDetailsAction()
            }
        }
    }

    private var mRecevier: RefreshOrderRecevier? = null
    private fun registerRefreshReciver() {
        mRecevier = RefreshOrderRecevier(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("refreshOrderRecevier")
        registerReceiver(mRecevier, intentFilter)
    }

    /**
     * Releases what this screen started: the countdown thread, if one was created, and the
     * receiver registered in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (timingThread != null) {
            timingThread!!.stopThread()
        }
        if (mRecevier != null) {
            unregisterReceiver(mRecevier)
        }
    }

    /**
     * Binds one product JSON object per row. Only goodsImage is registered for child clicks, and
     * the activity handles those clicks.
     */
    class GoodsAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.goodsImage)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imageView = helper.getImageView(R.id.itemImg)
            // Uses the row's "logo" field as the image source; title, spec, quantity and price are
            // plain strings from the same object.
            ImageUtil.getInstance().loadImage(mContext, imageView, model.optString("logo"))
            helper.setText(R.id.textGoodsTitle, model.optString("title"))
            helper.setText(R.id.textSpec, "规格：" + model.optString("product_specs_title"))
            helper.setText(R.id.textGoodsNum, "数量：" + model.optString("quantity"))
            helper.setText(R.id.textGoodsPrice, model.optString("product_specs_price"))
            // The last row hides its divider with INVISIBLE, which keeps its space, and every
            // other row shows it again, since reused views may carry the hidden state.
            if (position == mData!!.size - 1) {
                helper.setVisibility(R.id.vLine, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.vLine, View.VISIBLE)
            }
        }

        /**
         * Returns the same layout id for every position, so all rows use one row layout.
         */
        override fun getItemViewType(position: Int): Int {
            return R.layout.item_mall_order_details_goods
        }

    }
}
