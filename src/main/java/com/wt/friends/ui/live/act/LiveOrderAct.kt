/*
 * Shows a paged list of orders for a live stream, filtered by order-status tabs, fetched from the
 * mall order list endpoint. initView wires the tabs, pull-to-refresh and list, and initData builds
 * the tab objects and selects the first tab. Two shared fields drive every request: mSeleteTab
 * gives the status filter and mPage gives the page. Tab changes, refresh, returning from request
 * 8888 and load-more all set mPage and call loadOrderListAction. Its success callback hands the
 * results to setOrderList, which either replaces or appends rows.
 */
package com.wt.friends.ui.live.act

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidkun.xtablayout.XTabLayout
import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.mall.adapter.MallOrderAdapter
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_mall_order.*

import org.json.JSONObject

class LiveOrderAct : ProAct() {

    /**
     * Each entry is "statusId,title". Id 0 sends no status filter, and any other id is sent as
     * "status". The ids jump from 3 to 5, so the ids are not tab positions.
     */
    private val tabArray = arrayListOf("0,全部", "1,待付款", "2,待发货", "3,待收货", "5,已完成")
    private var mTabList: ArrayList<JSONObject>? = null
    private var mSeleteTab: JSONObject? = null
    private var mOrderAdapter: MallOrderAdapter? = null
    /**
     * Page 1 makes setOrderList replace the list, and any higher page makes it append.
     */
    private var mPage = 1


    override fun getLayoutId(): Int {
        return R.layout.act_mall_order
    }

    override fun initView() {
        setTitle("带货订单记录")
        setLineVisible(View.VISIBLE)
        initTabLayout()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }


    override fun initData() {
        setTabDataList()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for request 8888 reloads the first page of the current tab, whatever
        // resultCode is.
        if (requestCode == 8888) {
            showLoading("");
            mPage = 1
            loadOrderListAction()
        }
    }


    private fun initTabLayout() {
        xTabLayout.tabMode = 0
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {}

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // mTabList is filled in the same order the tabs are added, so a tab's position
                // indexes its JSON object.
                val position = tab!!.position
                mSeleteTab = mTabList!![position]

                showLoading("")
                mPage = 1
                loadOrderListAction()
            }
        })
    }


    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)

        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadOrderListAction()
        }

        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request, and onRequestError lowers it again so a
            // failed load can be retried.
            mPage++
            loadOrderListAction()
        }
    }


    private fun initRecyclerView() {
        val space14 = Apps.dp2px(15f)
        val space15 = Apps.dp2px(16f)
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                space15, space15, space14, space14
            )
        )
        recyclerView.layoutManager = LinearLayoutManager(getContext());
        mOrderAdapter = MallOrderAdapter(recyclerView)
        mOrderAdapter!!.isShowBtn = false
        recyclerView.adapter = mOrderAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()

        mOrderAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            //订单按钮事件
            val item = mOrderAdapter!!.getItem(position)
            when (view.id) {

            }
        }

        mOrderAdapter!!.setOnGoodsClick(object : MallOrderAdapter.IItemClickListener {
            override fun clickGoodsListener(orderSn: String) {
            }
        })

        base_empty_text.text = "暂无数据"
    }


    private fun setTabDataList() {
        mTabList = ArrayList()
        for (i in tabArray.indices) {
            //强制转成对象读取其title
            val tabObject = JSONObject()
            // For example, "2,待发货" gives id "2" and the title "待发货". The titles hold no comma, so
            // split[1] is the whole title.
            val split = tabArray[i].split(",")
            val id = split[0]
            val title = split[1]
            tabObject.put("id", id)
            tabObject.put("tabTitle", title)
            // The first entry is stored in mSeleteTab so a request has a filter before any tab
            // event.
            if (i == 0) {
                tabObject.put("isSelect", true)
                mSeleteTab = tabObject
            }
            mTabList!!.add(tabObject)
        }
        for (tabObject in mTabList!!) {
            val tabTitle = tabObject.optString("tabTitle")
            xTabLayout.addTab(xTabLayout.newTab().setText(tabTitle))
        }
        // initTabLayout has already registered the listener, so selecting a tab here goes through
        // the code that loads orders.
        val tabAt = xTabLayout.getTabAt(0)
        tabAt!!.select()
    }

    private fun getLiveId(): String {
        val extras = intent.extras!!
        // A missing "liveId" gives an empty string, but a null extras bundle throws here.
        val liveId = extras.getString("liveId", "")!!
        return liveId
    }

    private fun setOrderList(total: Int, orderList: List<JSONObject>) {
        if (mPage == 1) {
            mOrderAdapter!!.setData(orderList)
        } else {
            mOrderAdapter!!.addMoreData(orderList)
        }

        // total is the server's full count. With limit 20 and total 45, page 3 brings itemCount to
        // 45, and load-more is then turned off.
        if (mOrderAdapter!!.itemCount >= total) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        // The empty view and the list swap visibility, so only one of them shows.
        if (mOrderAdapter!!.itemCount == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    //加载订单列表
    private fun loadOrderListAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("limit", 20)

        // optInt parses the stored id string, so "3" becomes 3. Id "0" means the all tab, which
        // sends no status.
        val selectStatus = mSeleteTab!!.optInt("id")
        if (selectStatus != 0) {
            params.put("status", selectStatus)
        }

        val liveId = getLiveId()
        // live_id is sent only when the activity was opened with one; otherwise the request is not
        // limited to one stream.
        if (liveId.isNotEmpty()) {
            params.put("live_id", liveId)
        }

        onPostRequestAction(HttpUrls.MALL_ORDER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONObject("data")
                // The total is passed through so setOrderList can tell when every page has
                // arrived.
                val total = data.optInt("total")
                val lists = data.optJSONArray("lists")

                val orderList = ArrayList<JSONObject>()
                for (i in 0 until lists.length()) {
                    orderList.add(lists.optJSONObject(i))
                }

                setOrderList(total, orderList)
            }

            override fun onRequestError(response: JSONObject?) {
                // This never drops below 1, so a failed first page keeps mPage at 1.
                if (mPage > 1) mPage--

            }

            // This runs after both success and error, and closes both the refresh and load-more
            // spinners, whichever one started the request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

        })

    }

}
