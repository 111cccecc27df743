/*
 * Shows a paged list of system notifications from SYSTEM_LIST_URL and marks them read, either one
 * per tap or all at once through the toolbar with type 1. Paging follows the same pattern: mPage
 * is reset to 1 by initData, refresh and the all-read reload, increased by load-more, and rolled
 * back on a failed request. Results go from loadSystemMessageAction to setSystemMessageList, which
 * replaces the rows on page 1 and appends on later pages. Tapping a row only changes its read
 * state and opens no other screen.
 */
package com.wt.friends.ui.message.act

import android.graphics.Color
import android.view.View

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

class SystemMsgAct : ProAct() {

    /**
     * Sent as "page". It is rolled back on error so a failed page is requested again.
     */
    var mPage : Int = 1
    var mAdapter: SystemMsgAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("系统消息")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)
        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // Marks all system messages read on the server, then reloads from page 1.
        toolbarRight.setOnClickListener {
            setAllSee()
        }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadSystemMessageAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadSystemMessageAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // Advanced before the request. If the request fails, onRequestError restores the
            // previous value.
            mPage ++
            loadSystemMessageAction()
        }
    }

    fun initRecyclerView() {
        val items = Apps.dp2px(17f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(items, items, items, items))
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = SystemMsgAdapter(recyclerView)
        // The only tap action is marking an unread item read. Items already read (is_see 1) do
        // nothing.
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val msg = mAdapter!!.data[position]
            when(childView.id){
                2131231209 -> {
                    if(msg.optInt("is_see") == 0){
                        setOneSeeAction(position) // 设置该条为已查看
                    }
                }
            }
        }
        recyclerView.adapter = mAdapter
        base_empty_text.setText("暂无系统消息")
    }

    private fun setSystemMessageList(list : MutableList<JSONObject>){
        // An empty result ends paging, so no further load-more is attempted.
        if(list.isEmpty()){
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        if(mPage == 1) {
            // The first page replaces the adapter data and switches between the list and the empty
            // layout.
            mAdapter!!.data=list
            if(list.isEmpty()){
                recyclerView.visibility = View.GONE
                base_empty_layout.visibility = View.VISIBLE
            }else{
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }else{
            mAdapter!!.addMoreData(list)
        }
    }

    private fun loadSystemMessageAction(){
        // The loading indicator is shown here, so every refresh, load-more and post-all-read
        // reload shows it.
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        // A fixed page size of 20 items.
        params.put("num", 20)
        onPostRequestAction(HttpUrls.SYSTEM_LIST_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
                // Rolls back a failed load-more so the next attempt asks for the same page. Page 1
                // is left at 1.
                if (mPage > 1) mPage--
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Messages are read from data.data, one element at a time by index.
                val array = jsonObject!!.optJSONObject("data").optJSONArray("data")
                val list = ArrayList<JSONObject>()
                repeat(array.length()){ index -> list.add(array.optJSONObject(index)) }
                setSystemMessageList(list)
            }

            override fun onRequestFinish() {
                // Called after success or error to stop the refresh or load-more indicator.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

        })
    }

    private fun setOneSeeAction(position: Int){
        showLoading("")
        // The item is kept so its is_see flag can be set locally when the request succeeds.
        val item = mAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("mid", item.optString("id"))
        onPostRequestAction(HttpUrls.SYSTEM_ONE_SEE_URL, params, object : IRequestCallback {
            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                item.put("is_see", 1)
                // Redraws only this row, which hides its red dot.
                mAdapter!!.notifyItemChanged(position)
            }

            override fun onRequestFinish() {
            }

        })
    }


    private fun setAllSee(){
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 1) // 1 - 系统消息    3 - 关注消息
        onPostRequestAction(HttpUrls.SYSTEM_ALL_SEE_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Reloads from the first page so the whole list shows the server's new read state.
                mPage = 1
                loadSystemMessageAction()
            }

            override fun onRequestFinish() {
            }

        })
    }


    /**
     * Binds each system message with a fixed icon and title and registers the one child id whose
     * clicks initRecyclerView handles.
     */
    class SystemMsgAdapter(recycleView : RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recycleView, R.layout.item_system_msg){

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(2131231209)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.getImageView(R.id.image_icon).setImageResource(R.drawable.system_msg1)
            helper.setText(R.id.text_title, "系统通知")
            helper.setText(R.id.text_time, model.optString("time"))
            helper.setText(R.id.text_content, model.optString("content"))
            // An is_see of 1 hides the dot but keeps its space. A 0 or a missing field shows it.
            if(model.optInt("is_see") == 1){
                helper.setVisibility(R.id.view_red, View.INVISIBLE)
            }else{
                helper.setVisibility(R.id.view_red, View.VISIBLE)
            }
        }

    }

}
