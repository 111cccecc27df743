/*
 * Shows the delivery tracking for one order. It posts the order number from the intent extras and
 * fills the page from the returned "data" object: the carrier title, the tracking number, the
 * receiver's address and a list of tracking events. The content container is hidden in initView
 * and becomes visible only after a successful response has filled it. Pull-to-refresh sends the
 * same request again. The stored response also supplies the tracking number that the copy icon
 * puts on the clipboard.
 */
package com.wt.friends.ui.mall.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct

import org.json.JSONObject

/**
 * 物流信息的页面的
 */
class MallOrderLogisticsAct : ProAct() {

    override fun initView() {
        setTitle("订单详情")
        setBackText("返回")
        //设置状态栏颜色
        setStatusBarColor(Color.parseColor("#ffffff"), true)
        //初始化刷新布局
        initRefreshLayout()
        //初始化列表数据
        initRecyclerView()

        // This stays hidden until setLogisticsInfo fills the views, so the empty layout is not
        // seen while the first request runs.
        findViewById<LinearLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        //复制快递单号
        findViewById<ImageView>(R.id.imgCopy).setOnClickListener {
            // Nothing happens when no response has arrived yet or when it has no "info" object; no
            // toast is shown in that case.
            mLogisticsInfo?.let {
                val infoObj = it.optJSONObject("info") ?: return@let
                val expressCode = infoObj.optString("tracking_number")
                //复制文本信息
                val cm: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("text", expressCode))
                showToast("快递单号复制成功")
            }
        }
    }

    override fun initData() {
        showLoading("")
        loadLogisticsInfoAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setEnableLoadMore(false)
            setEnableRefresh(true)
            setOnRefreshListener {
                // A refresh sends the full request again, and setLogisticsInfo replaces the list
                // rather than appending to it.
                loadLogisticsInfoAction()
            }
            setOnLoadMoreListener {
            }
        }
    }

    /**
     * 初始化列表数据
     */
    private lateinit var mAdapter: ItemAdapter
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            setNestedScrollingEnabled(false)
            isFocusableInTouchMode = false
            layoutManager = LinearLayoutManager(this@MallOrderLogisticsAct.getContext())
            //实例化适配器
            mAdapter = ItemAdapter(this)
            setAdapter(mAdapter)
            itemAnimator = DefaultItemAnimator()
            //设置子控件点击事件
            mAdapter.setOnItemChildClickListener { parent, itemView, position ->
                val data = mAdapter.getItem(position)


            }
        }

    }



    /**
     * Draws the tracking timeline; each item is one event object with "context", "time_text" and
     * "week" fields.
     */
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_mall_order_logistics) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.text_info, "${model.optString("context")}")
            helper.setText(R.id.text_date, "${model.optString("time_text")}\t\t${model.optString("week")}")


            val top_line = helper.getView<View>(R.id.top_line)
            val point = helper.getView<View>(R.id.point)
            val bottom_line = helper.getView<View>(R.id.bottom_line)
            // Example with 3 events: position 0 hides its top line and uses the selected dot,
            // position 2 hides its bottom line, and position 1 shows both lines. With a single
            // event, this branch wins, so its bottom line stays visible.
            if (position == 0) {//第一个
                top_line.visibility = View.INVISIBLE
                point.setBackgroundResource(R.mipmap.pic_order_logistics_point_select)
                bottom_line.visibility = View.VISIBLE
            } else {
                if (position == mData.size - 1) {//最后一个
                    top_line.visibility = View.VISIBLE
                    point.setBackgroundResource(R.mipmap.pic_order_logistics_point_normal)
                    bottom_line.visibility = View.INVISIBLE
                } else {//中间的
                    top_line.visibility = View.VISIBLE
                    point.setBackgroundResource(R.mipmap.pic_order_logistics_point_normal)
                    bottom_line.visibility = View.VISIBLE
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // 请求方法
    ///////////////////////////////////////////////////////////////////////////

    //获取传递过来的订单编号
    private fun getOrderSn(): String {
        // The activity must be started with extras, because the !! throws otherwise; a missing
        // "orderSn" key gives the default instead.
        return intent.extras!!.getString("orderSn", "")
    }

    /**
     * This holds the last successful "data" object, which the copy click listener reads.
     */
    private var mLogisticsInfo: JSONObject? = null
    private fun setLogisticsInfo(dataObj: JSONObject) {
        mLogisticsInfo = dataObj

        //物流信息
        dataObj.optJSONObject("info")?.let {
            findViewById<BoldTextView>(R.id.textTitle).text = "${it.optString("title")}"
            findViewById<MediumTextView>(R.id.textCode).text = "快递单号：${it.optString("tracking_number")}"

            //收货信息
            val addressObj = it.optJSONObject("shipping_address_info")
            if (addressObj != null) {
                findViewById<BoldTextView>(R.id.textUserName).text = "${addressObj.optString("name")}\t\t${addressObj.optString("mobile")}"
                findViewById<MediumTextView>(R.id.textAddress).text = "${addressObj.optString("region_text")}"
            }
        }
        val logisticsList = arrayListOf<JSONObject>()
        // Events are kept in array order, so the first entry is drawn as the highlighted top of
        // the timeline.
        dataObj.optJSONArray("data")?.let {
            for (i in 0 until it.length()) {
                logisticsList.add(it.optJSONObject(i))
            }
        }
        mAdapter.setData(logisticsList)

        // Shown only here, after both the header and the list are filled.
        findViewById<LinearLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    //获取物流信息的请求
    private fun loadLogisticsInfoAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // Together with uid and token from ProAct, this identifies which order's tracking is
        // fetched.
        params.put("order_sn", getOrderSn())

        onPostRequestAction(HttpUrls.MALL_ORDER_LOGISTICS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                setLogisticsInfo(dataObj)
            }

            override fun onRequestFinish() {
                // Ends the pull-to-refresh animation when the request finishes; the initial load
                // uses the same call.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            override fun onRequestError(response: JSONObject?) {
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mall_order_logistics
    }

}
