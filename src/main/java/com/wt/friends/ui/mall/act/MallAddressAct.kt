/*
 * Shows the user's saved mall addresses in a paged, pull-to-refresh list and hands a chosen one
 * back to the caller. initData, refresh and load-more all call loadAddressListAction, which posts
 * page mPage with limit 50 and passes the parsed rows and total to setAddressList. setAddressList
 * replaces the adapter data on page 1, appends on later pages, and stops load-more once the
 * adapter holds total rows. mPage is the shared paging state: it is reset to 1 on refresh or on
 * return from the address screens, raised on load-more and stepped back when a later page fails.
 */
package com.wt.friends.ui.mall.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.user.act.UserAddressAct
import com.wt.friends.ui.user.act.UserAddressAddAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.act_mall_address.*
import org.json.JSONObject

class MallAddressAct : ProAct() {
    private var mAdapter: AddressAdapter? = null
    private var mPage = 1
    override fun getLayoutId(): Int {
        return R.layout.act_mall_address
    }

    protected override fun initView() {
        setTitle("常用地址")
        setBackText("返回")
        setLineVisible(0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        btnAddress!!.setOnClickListener(View.OnClickListener {
            // With at least one address the button opens the management screen, otherwise the add
            // screen; both use request code 8888 so onActivityResult can reload.
            if (mAdapter!!.itemCount > 0) {
                onIntentForResult(UserAddressAct::class.java, null, 8888)
            } else {
                onIntentForResult(UserAddressAddAct::class.java, null, 8888)
            }
        })
    }

    override fun initData() {
        showLoading("")
        loadAddressListAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from request 8888 reloads from page 1, whatever the result code, so edits
        // made on the other screen show up.
        if (requestCode == 8888) {
            mPage = 1
            loadAddressListAction()
        }
    }

    private fun initRefreshLayout() {
        refreshLayout!!.setEnableLoadMore(true)
        refreshLayout!!.setEnableRefresh(true)
        refreshLayout!!.setOnRefreshListener { refreshLayout: RefreshLayout? ->
            mPage = 1
            loadAddressListAction()
        }
        refreshLayout!!.setOnLoadMoreListener { refreshLayout: RefreshLayout? ->
            mPage++
            loadAddressListAction()
        }
    }

    private fun initRecyclerView() {
        // Only the 0-margin decoration below is applied; the converted value here is not stored.
        Apps.dp2px(11f)
        recyclerView!!.addItemDecoration(LinearSpacingItemDecoration(0, 0, 0, 0))
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        mAdapter = AddressAdapter(recyclerView)
        recyclerView!!.adapter = mAdapter
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        // A tap on a row's btnDelete view puts that row's JSON text under "addressInfo" in this
        // activity's own intent, sets result code 7777 and closes the screen.
        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val item = mAdapter!!.getItem(position)
            when (view.id) {
                R.id.btnDelete -> {
                    val bundle = Bundle()
                    bundle.putString("addressInfo", item.toString())
                    intent.putExtras(bundle)
                    setResult(7777, intent)
                    finish()
                }
            }
        }
    }

    /**
     * totalCount is the server-side count, not the size of list; with total 120 and limit 50,
     * pages 1 and 2 hold 100 rows and page 3 brings 120, which ends load-more.
     */
    private fun setAddressList(list: MutableList<JSONObject>, totalCount: Int) {
        // A zero total clears old rows, swaps the list for the empty image, blocks further
        // load-more and relabels the button for adding an address.
        if (totalCount == 0) {
            mAdapter!!.clear()
            recyclerView!!.visibility = View.GONE
            imgEmpty!!.visibility = View.VISIBLE
            refreshLayout!!.finishLoadMoreWithNoMoreData()
            btnAddress!!.text = "添加新地址"
            return
        } else {
            btnAddress!!.text = "收货地址管理"
        }
        recyclerView!!.visibility = View.VISIBLE
        imgEmpty!!.visibility = View.GONE
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
        if (mAdapter!!.data.size >= totalCount) {
            refreshLayout!!.finishLoadMoreWithNoMoreData()
        }
    }

    class AddressAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.btnDelete)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            // Only a "default" value of 1 shows the default marker; a missing key reads as 0.
            if (model.optInt("default") == 1) {
                helper.setVisibility(R.id.imgDefault, View.VISIBLE)
            } else {
                helper.setVisibility(R.id.imgDefault, View.GONE)
            }
            // Name and mobile share one line, separated by two tabs.
            helper.setText(R.id.tvName, model.optString("name") + "\t\t" + model.optString("mobile"))
            helper.setText(R.id.tvAddress, model.optString("region_text"))
        }

        /**
         * The layout id doubles as the view type, so every row inflates item_mall_address.
         */
        override fun getItemViewType(position: Int): Int {
            return R.layout.item_mall_address
        }
    }

    private fun loadAddressListAction() {
        val httpParams = HttpParams()
        httpParams.put("uid", uid)
        httpParams.put("token", token)
        httpParams.put("page", mPage)
        httpParams.put("limit", 50)
        onPostRequestAction(HttpUrls.MALL_ADDRESS_LIST, httpParams, object : IRequestCallback {
            override  fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Rows come from data.lists and the paging total from data.total.
                val dataObj = jsonObject!!.optJSONObject("data")
                val listArray = dataObj.optJSONArray("lists")
                val total = dataObj.optInt("total")

                // Rows are copied in server order into a plain list for the adapter.
                val list = ArrayList<JSONObject>()
                for (i in 0 until listArray.length()) {
                    val item = listArray.optJSONObject(i)
                    list.add(item)
                }
                setAddressList(list, total)
            }

            override fun onRequestError(resObj: JSONObject?) {
                // A failed later page is asked for again on the next load-more.
                if (mPage > 1) mPage--
            }
            // Both indicators are closed after success or error, since the request may have come
            // from either gesture.
            override fun onRequestFinish() {
                refreshLayout!!.finishRefresh()
                refreshLayout!!.finishLoadMore()
            }
        })
    }
}
