/*
 * Shows a paged list of order notifications fetched from the server, and lets the user open an
 * order's details and mark notices as read. The first load, pull-to-refresh and load-more each set
 * mPage and call loadSystemOrderListAction. On success it parses the response into JSONObjects and
 * hands them, with the server's total count, to setOrderNoticeList, which replaces or appends
 * adapter data and toggles the empty view. onSeeAction marks one notice or all of them read: for
 * one it flips is_see in place, and for all it reloads from page 1.
 */
package com.wt.friends.ui.message.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.mall.act.MallOrderDetailsAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class SystemOrderAct : ProAct() {

    /**
     * One-based page number sent as "page". It is reset to 1 on first load, refresh and mark-all,
     * incremented by load-more, and decremented again when a load-more request fails, so a retry
     * asks for the same page.
     */
    var mPage = 1
    var mAdapter: OrderNoticeAdapter? = null

    override fun getLayoutId(): Int = R.layout.include_recyclerview_list

    override fun initView() {
        setTitle("订单通知")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)

        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // -1 marks every notice as read
        toolbarRight.setOnClickListener {
            onSeeAction(-1)
        }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadSystemOrderListAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadSystemOrderListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadSystemOrderListAction()
        }
    }

    fun initRecyclerView() {
        val space = Apps.dp2px(17F)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(space, space, space, space))
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = OrderNoticeAdapter(recyclerView)
        // The mark-read request for an unread item is fired without waiting for it, and the order
        // details screen opens right away in both cases.
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val item = mAdapter!!.data[position]
            when (childView.id) {
                R.id.item_main_layout -> {
                    if (item.optInt("is_see") == 0) {
                        onSeeAction(position)
                    }
                    val bundle = Bundle()
                    // The details screen receives the notice's order_sn under the "orderSn" extra.
                    bundle.putString("orderSn", item.optString("order_sn"))
                    onIntent(MallOrderDetailsAct::class.java, bundle)
                }
            }
        }
        recyclerView.adapter = mAdapter

        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无订单通知"
    }

    /**
     * Page 1 replaces the adapter data, and any later page appends. count is the server's total,
     * so load-more is shut off once the adapter holds that many rows. For example, with count 45
     * and 20 per page, pages 1 and 2 give 40 rows, and page 3 adds 5 to reach 45, which ends
     * load-more.
     */
    private fun setOrderNoticeList(count: Int, list : List<JSONObject>) {

        // Only the first page decides between the list and the empty layout; an empty later page
        // leaves both as they are.
        if (mPage == 1) {
            mAdapter!!.setData(list)
            if (list.isEmpty()) {
                recyclerView.visibility = View.GONE
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(list)
        }

        if (mAdapter!!.itemCount >= count) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    fun loadSystemOrderListAction() {

        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.MALL_ORDER_NOTICE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {

                val list = ArrayList<JSONObject>()
                val dataObj = jsonObject!!.optJSONObject("data")
                // count and list both sit under the response's data object, and count drives the
                // end-of-list check in setOrderNoticeList.
                val count = dataObj.optInt("count")
                val jsonArray = dataObj.optJSONArray("list")
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.optJSONObject(i))
                }
                setOrderNoticeList(count, list)
            }

            override fun onRequestError(response: JSONObject?) {
                // This undoes the load-more increment; a failed page 1 keeps mPage at 1.
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestFinish() {
                // Both calls run whichever gesture started the request, so the header or footer
                // indicator always stops.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    private fun onSeeAction(position: Int) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // messageId is sent only for a single notice; the mark-all call (position -1) omits it.
        if (position != -1) {
            params.put("messageId", mAdapter!!.getItem(position).optString("id"))
        }

        onPostRequestAction(HttpUrls.MALL_ORDER_NOTICE_SEE_URL, params, object : IRequestCallback {

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Mark-all refetches from page 1 so that every row picks up the server's is_see. A
                // single item is updated in place, and fillData then hides its red dot.
                if (position == -1) {
                    mPage = 1
                    loadSystemOrderListAction()
                } else {
                    mAdapter!!.getItem(position).put("is_see", 1)
                    mAdapter!!.notifyItemChanged(position)
                }
            }
        })
    }

    class OrderNoticeAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_system_order) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.item_main_layout)
        }

        /**
         * The icon and title are fixed for every row, and the content line joins the notice's
         * title and content with no separator. The red dot shows for any is_see other than 1.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.getImageView(R.id.image_icon).setImageResource(R.drawable.system_order1)
            helper.setText(R.id.text_title, "订单通知")

            helper.setText(R.id.text_time, model.optString("createtime_text"))

            helper.setText(R.id.text_content, model.optString("title") + model.optString("content"))

            if (model.optInt("is_see") == 1) {
                helper.setVisibility(R.id.view_red, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.view_red, View.VISIBLE)
            }
        }
    }
}
