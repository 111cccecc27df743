/*
 * Shows the user's reward-claim records in a pull-to-refresh list. initView sets up the refresh
 * layout and the RecyclerView with its adapter. initData shows a loading indicator and makes the
 * first request, and each pull-down repeats the same request. The response's "data" array is
 * turned into a list of JSONObject that replaces the adapter contents, and an empty-state view is
 * swapped in when the list is empty.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Handler
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.include_recyclerview_list.*
import org.json.JSONObject

/**
 * 领奖记录
 */
class UserRewardRecordAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("领奖记录")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        setStatusBarColor(Color.parseColor("#F2F3F5"), true)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        loadDataAction()
    }

    private fun initRefreshLayout() {
        // Load-more is turned off, so the listener below does not run from gestures. If it were
        // enabled, it would only end loading after 1000 ms with no more data.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            loadDataAction()
        }
        refreshLayout.setOnLoadMoreListener {
            Handler().postDelayed({
                refreshLayout.finishLoadMoreWithNoMoreData()
            }, 1000)
        }
    }

    private fun initRecyclerView() {
        // Both spacings are converted from dp to pixels with Apps.dp2px before they are passed to
        // the item decoration.
        val space = Apps.dp2px(18F)
        val topSpace = Apps.dp2px(17F)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(space, space, topSpace, topSpace))
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        // setDataList dereferences this adapter with !!, so the list must be set up before any
        // response arrives.
        mRecordAdapter = RecordAdapter(recyclerView)
        recyclerView.adapter = mRecordAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()
        mRecordAdapter!!.setOnItemChildClickListener { _, view, position ->
            val obj = mRecordAdapter!!.getItem(position)
            when (view.id) {

            }
        }
        base_empty_text.text = "暂无数据"
    }

    var mRecordAdapter: RecordAdapter? = null

    /**
     * Each response replaces the whole adapter list rather than appending to it.
     */
    private fun setDataList(list: List<JSONObject>) {
        mRecordAdapter!!.setData(list)
        // The adapter's data is checked after setData. An empty list shows base_empty_layout and
        // hides the RecyclerView, and a non-empty list does the reverse.
        if (mRecordAdapter!!.data.size == 0) {
            base_empty_layout.visibility = LinearLayout.VISIBLE
            recyclerView.visibility = RecyclerView.GONE
        } else {
            base_empty_layout.visibility = LinearLayout.GONE
            recyclerView.visibility = RecyclerView.VISIBLE
        }
    }

    // 加载所有数据
    private fun loadDataAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.RECEIVE_RECORD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // If the "data" key is missing, optJSONArray gives null and the loop runs zero
                // times, so the empty view appears. A 3-element array gives 3 rows.
                val dataArray = jsonObject!!.optJSONArray("data")
                val dataList = ArrayList<JSONObject>()
                for (i in 0 until (dataArray?.length() ?: 0)) {
                    dataList.add(dataArray.optJSONObject(i))
                }
                setDataList(dataList)
            }

            // On error the current list is left unchanged.
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
                // This runs after both success and error, so the pull-to-refresh indicator always
                // stops.
                refreshLayout.finishRefresh()
            }
        })
    }

    /**
     * 领奖记录
     */
    class RecordAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_reward_record) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.btn_right)
        }

        /**
         * optString gives an empty string for a missing key, so a record without create_time shows
         * only the date prefix.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.text_item_title, model.optString("title"))
            helper.setText(R.id.text_record_time, "领取日期：" + model.optString("create_time"))
        }
    }
}
