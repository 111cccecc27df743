/*
 * Searches activities by keyword and lists them in pages of 10, with pull-to-refresh and
 * load-more. keyWords and page are shared state: initData, the search button and refresh all fetch
 * page 1, and load-more raises page before fetching. getList posts both values with type 3,
 * replaces the list on page 1 and appends on later pages. A failed later page steps page back, so
 * the next load-more asks for the same page again. Tapping an item's btn opens the activity detail
 * for that item's id.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.bean.ActivitysBean
import com.wt.friends.bean.SearchInfo
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.home.adapter.SearchActivityAdapter

import kotlinx.android.synthetic.main.act_index_search.*

import org.json.JSONObject

class SearchActivityAct :ProAct(){

    override fun getLayoutId(): Int {
        return R.layout.act_index_search
    }

    /**
     * Current search text; it is copied onto each returned item's keywords field.
     */
    var keyWords = ""
    /**
     * One-based page number sent to the server; only load-more raises it.
     */
    var page     = 1
    var mAdapter : SearchActivityAdapter?= null

    override fun initView() {
        titleBar_layout.setPadding(0,getStatusBarHeight(),0,0)
        setLineVisible(View.GONE)
        setToolBarVisible(false)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

        linear_back.setOnClickListener {
            finish()
        }

        text_search.setOnClickListener {
            keyWords = edit_keyword.text.toString()
            if(keyWords == ""){
                showToast("请输入搜索内容")
                return@setOnClickListener
            }
            // Resetting to page 1 makes the response replace the list instead of appending to it.
            page = 1
            getList()
        }
    }

    override fun initData() {
         // On a missing extra the keyword is left empty.
         keyWords = intent.getStringExtra("keyWords") ?: ""
        edit_keyword.setText(keyWords)
        getList()
        recyclerView.setBackgroundColor(Color.parseColor("#ffffff"))
    }

    private fun initRefreshLayout(){
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            page = 1
            getList()
        }
        refreshLayout.setOnLoadMoreListener {
            // Raised before the request; the failure paths in getList lower it again, so a failed
            // load of page 3 leaves page at 2.
            page ++
            getList()
        }
    }

    fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = SearchActivityAdapter(recyclerView)
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val bean = mAdapter!!.data[position]
            when(view.id){
                R.id.btn -> {
                    val intent = Intent(this,ActivitysDetailAct::class.java)
                    intent.putExtra("id",bean.id)
                    startActivity(intent)
                }
            }
        }
        recyclerView!!.adapter = mAdapter
    }

    fun getList(){
        showLoading("")
        val HttpParam = HttpParams()
        HttpParam.put("token", token)
        HttpParam.put("uid", uid)
        HttpParam.put("page", page)
        HttpParam.put("num", 10)
        HttpParam.put("keyword", keyWords)
        HttpParam.put("type", 3)
        onPostRequestAction(HttpUrls.SEARCH_LIST_URL, HttpParam,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val code = jsonObject!!.optInt("code")
                // Called on every successful response, including load-more responses.
                refreshLayout.finishRefresh()
                if(code == 200){
                    val data = jsonObject.optString("data")
                    // Empty-string circle_content values are rewritten to JSON null before Gson
                    // parsing, so that field parses as null instead of an empty string.
                    val replace = data.replace("\"circle_content\":\"\"", "\"circle_content\":null")
                    val gson = Gson()
                    val info = gson.fromJson(replace, SearchInfo::class.java)
                    for(i in 0 until info.activity_list.size){
                        info.activity_list[i].keywords = keyWords
                    }
                    // For page 1 with 0 items, the list is hidden and the empty layout shows its
                    // text.
                    if(page == 1){
                        mAdapter!!.clear()
                        mAdapter!!.setData(info.activity_list)
                        base_empty_text.text = "暂无活动"
                        if(info.activity_list.size == 0){
                            recyclerView!!.visibility = View.GONE
                            base_empty_layout.visibility = View.VISIBLE
                        }else{
                            base_empty_layout.visibility = View.GONE
                            recyclerView!!.visibility = View.VISIBLE
                        }
                    }else{
                        // An empty later page ends loading with no more data; a non-empty page
                        // leaves load-more enabled.
                        if(info.activity_list.size == 0){
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }else{
                            refreshLayout.finishLoadMore()
                        }
                        mAdapter!!.addMoreData(info.activity_list)
                    }
                }else if(page > 1){
                    page --
                    refreshLayout.finishLoadMore(false)
                }
            }

            // Same rollback as a non-200 answer, so the next load-more retries the failed page.
            override fun onRequestError(response: JSONObject?) {
                if(page > 1){
                    page --
                    refreshLayout.finishLoadMore(false)
                }
            }

            override fun onRequestFinish() { }
        })
    }
}
