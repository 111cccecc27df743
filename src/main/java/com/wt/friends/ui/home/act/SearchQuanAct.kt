/*
 * Shows a paged list of circles that match a keyword, fetched from the search endpoint with type 2
 * and ten items per page. A search can start from the intent's keyWords extra, the search button,
 * pull-to-refresh, or a return from the details screen with request code 8888. Each of these
 * resets mPage to 1, while load-more increments it. loadCircleListAction tags every request with
 * mLoadSeq, so only the newest response reaches setCircleList, which either replaces or appends
 * rows. A failed later page rolls mPage back. Taps on a row toggle an expanded flag, open the
 * details screen, or join the circle.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.home.adapter.SearchCircleAdapter
import kotlinx.android.synthetic.main.act_index_search.*
import org.json.JSONObject

class SearchQuanAct : ProAct() {

    /**
     * Page the next request asks for; 1 means the adapter's data is replaced rather than appended.
     */
    var mPage: Int = 1
    var mAdapter: SearchCircleAdapter? = null
    /**
     * Counter that goes up with every list request. A response is applied only if its captured
     * value still equals this field, so an older search that finishes late cannot overwrite a
     * newer one.
     */
    private var mLoadSeq: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.act_index_search
    }

    override fun initView() {
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        linear_back.setOnClickListener { finish() }
        // The trimmed text is only checked here; loadCircleListAction reads and trims the input
        // box again itself.
        text_search.setOnClickListener {
            val keyWords = edit_keyword.text.toString().trim()
            if (keyWords == ""){
                showToast("请输入搜索内容")
                return@setOnClickListener
            }
            mPage = 1
            loadCircleListAction()
        }
    }

    override fun initData() {
        val keyWords = intent.getStringExtra("keyWords") ?: ""
        edit_keyword.setText(keyWords)
        mPage = 1
        loadCircleListAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload after returning from the circle details page
        when(requestCode){
            // 8888 matches the request code passed to onIntentForResult in the item click handler;
            // other codes are ignored.
            8888->{
                mPage = 1
                loadCircleListAction()
            }
        }
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadCircleListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is incremented before the request; if the request fails, onRequestError
            // restores the previous page.
            mPage++
            loadCircleListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.setBackgroundColor(Color.parseColor("#ffffff"))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = SearchCircleAdapter(recyclerView)
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val mJsonObject: JSONObject = mAdapter!!.data[position]
            when(view.id){
                R.id.linear_status->{
                    // The flag is stored on the row's own JSONObject, so the adapter sees it when
                    // it rebinds. A missing flag reads as false, so the first tap sets it to true.
                    mJsonObject.put("isOpen", !mJsonObject.optBoolean("isOpen", false))
                    mAdapter!!.notifyItemChanged(position)
                }
                R.id.linear_lable->{
                    val extras =  Bundle()
                    extras.putString("circleId",mJsonObject.optString("id"))
                    onIntentForResult(CircleDetailsAct::class.java,extras,8888)
                }
                R.id.text_to_join->{
                    // optInt returns 0 for a missing is_join as well, so such rows also start a
                    // join; any other value opens the details screen.
                    if (mJsonObject.optInt("is_join") == 0){
                        joinCircleAction(position)
                    }else{
                        val extras =  Bundle()
                        extras.putString("circleId",mJsonObject.optString("id"))
                        onIntentForResult(CircleDetailsAct::class.java,extras,8888)
                    }
                }
            }
        }
        recyclerView.adapter = mAdapter
        base_empty_text.setText("暂无圈子")
    }

    private fun setCircleList(circleList: List<JSONObject>){
        // An empty page stops further load-more, and this includes an empty first page.
        if (circleList.size == 0){
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mAdapter!!.setData(circleList)
            if (circleList.isNotEmpty()) {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.GONE
                base_empty_layout.visibility = View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(circleList)
        }
    }

    private fun loadCircleListAction(){
        val keyWords = edit_keyword.text.toString().trim()
        // The sequence number and page are captured now because mPage and mLoadSeq may change
        // before the callback runs.
        val requestSeq = ++mLoadSeq
        val requestPage = mPage
        val mParams = HttpParams()
        mParams.put("token", token)
        mParams.put("uid", uid)
        mParams.put("page", mPage)
        mParams.put("num", 10)
        mParams.put("keyword",keyWords)
        mParams.put("type",2)
        onPostRequestAction(HttpUrls.SEARCH_LIST_URL, mParams, object: IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // A newer request has started, so this response is dropped; onRequestFinish still
                // stops the refresh and load-more indicators.
                if (requestSeq != mLoadSeq) return
                val mDataObject = jsonObject!!.optJSONObject("data")
                // A missing data object or circle_list is handled like a failure, so a load-more
                // page is rolled back.
                val mCircleArray = mDataObject?.optJSONArray("circle_list") ?: return onRequestError(jsonObject)
                val mCircleList: MutableList<JSONObject> = ArrayList()
                for (i in 0 until mCircleArray.length()){
                    val mJsonObject = mCircleArray.optJSONObject(i)
                    // Each row gets the keyword that produced it, stored under keywords, before it
                    // is handed to the adapter.
                    mJsonObject.put("keywords",keyWords)
                    mCircleList.add(mJsonObject)
                }
                setCircleList(mCircleList)
            }

            override fun onRequestError(response: JSONObject?) {
                // Only the latest request may roll back. For example, a failed load of page 4 sets
                // mPage back to 3, while a failed page 1 leaves mPage at 1.
                if (requestSeq == mLoadSeq && requestPage > 1) {
                    mPage = requestPage - 1
                }
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    private fun joinCircleAction(position: Int) {
        showLoading("")
        // The row object is captured before the request; on success the same object is marked as
        // joined and its position is redrawn.
        val mJsonObject = mAdapter!!.getItem(position)
        val mParams = HttpParams()
        mParams.put("uid", uid)
        mParams.put("token", token)
        mParams.put("circle_id", mJsonObject.optString("id"))
        onPostRequestAction(HttpUrls.CIRCLE_JOIN_URL, mParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                sendRefreshCircleBroadcast()
                // With is_join set to 1, the next tap on the join button opens the details screen
                // instead of joining again.
                mJsonObject.put("is_join",1)
                mAdapter!!.notifyItemChanged(position)
            }
            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {}
        })
    }
}
