/*
 * Shows a paged list of users that match a keyword, from the search endpoint with ten results per
 * page. The search type comes from the intent's searchType extra, or 5 when that extra is absent.
 * A search can start from the intent's keyWords extra, the search button, or the keyboard's search
 * action; pull-to-refresh reloads page 1 and load-more increments page. All of these go through
 * getList, which replaces the list for page 1 and appends to it otherwise. Tapping a user's name
 * opens their profile unless is_look is 0.
 */
package com.wt.friends.ui.home.act

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.home.adapter.SearchUserAdapter
import kotlinx.android.synthetic.main.act_index_search.*
import org.json.JSONObject

class SearchUserAct : ProAct() {

    /**
     * Keyword sent with every request. It changes only when a search is triggered, so refresh and
     * load-more reuse the last searched text even if the input box has been edited since.
     */
    var keyWords: String = ""
    var page = 1
    var mAdapter: SearchUserAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_index_search
    }

    override fun initView() {
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        setLineVisible(View.GONE)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        linear_back.setOnClickListener { finish() }
        text_search.setOnClickListener{
            // The text is taken untrimmed here, so only a completely empty box is rejected; input
            // made of spaces is sent as typed.
            keyWords = edit_keyword.text.toString()
            if (keyWords == ""){
                showToast("请输入搜索内容")
                return@setOnClickListener
            }
            page = 1
            getList()
        }
        edit_keyword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // IME "search" action
                if (actionId == 3) {
                    // The blank check trims the text, but keyWords below keeps the untrimmed text.
                    // Returning false leaves the action to the default handling.
                    if (edit_keyword.getText().toString().trim().length == 0) {
                        showToast("请输入搜索内容")
                        return false
                    }
                    onHideSoftInput(edit_keyword)
                    keyWords = edit_keyword.text.toString()
                    page = 1
                    getList()
                    // Returning true marks the action as consumed.
                    return true
                }
                return false
            }
        })
    }

    override fun initData() {
        keyWords = intent.getStringExtra("keyWords") ?: ""
        edit_keyword.setText(keyWords)
        // The first load runs even when the extra is absent, and then sends an empty keyword.
        getList()
        recyclerView.setBackgroundColor(Color.parseColor("#ffffff"))
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            page = 1
            getList()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is incremented before the request; onRequestError undoes it, so a failed
            // page 3 returns page to 2.
            page++
            getList()
        }
    }

    fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = SearchUserAdapter(recyclerView)
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val mJsonObject = mAdapter!!.getItem(position)
            when(view.id) {
                R.id.text_user_name ->{
                    // optInt also yields 0 for a missing is_look, so such users are blocked as
                    // well.
                    if (mJsonObject.optInt("is_look") == 0){
                        showToast("该用户禁止陌生人查看主页！")
                        return@setOnItemChildClickListener
                    }
                    val extras = Bundle()
                    extras.putString("friendId", mJsonObject.optString("id"))
                    onIntent(CircleFriendInfoAct::class.java,extras)
                }
            }
        }
        recyclerView.adapter = mAdapter
        base_empty_text.setText("暂无好友")
    }

    private fun getSearchType():Int{
        // Read again on every request; 5 is used when the extra is absent.
        return intent.getIntExtra("searchType",5)
    }

    fun getList() {
        showLoading("")
        val mParams = HttpParams()
        mParams.put("token", token)
        mParams.put("uid", uid)
        mParams.put("page", page)
        mParams.put("num", 10)
        mParams.put("keyword",keyWords)
        mParams.put("type",getSearchType())
        onPostRequestAction(HttpUrls.SEARCH_LIST_URL, mParams, object: IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // A missing data object or user_list is routed to onRequestError, so the page
                // counter rolls back.
                val mDataArray = jsonObject!!.optJSONObject("data")?.optJSONArray("user_list") ?: return onRequestError(jsonObject)
                var mFriendList: MutableList<JSONObject> = ArrayList<JSONObject>()
                for (i in 0 until mDataArray.length()){
                    val mJsonObject = mDataArray.optJSONObject(i)
                    mJsonObject.put("keywords",keyWords)
                    mFriendList.add(mJsonObject)
                }
                // An empty result, even on page 1, disables further load-more.
                if (mFriendList.size == 0) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
                if (page == 1) {
                    mAdapter!!.setData(mFriendList)
                    if (mFriendList.size != 0) {
                        base_empty_layout.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.GONE
                        base_empty_layout.visibility = View.VISIBLE
                    }
                } else {
                    mAdapter!!.addMoreData(mFriendList)
                }
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Rolls back the increment made by load-more; page never drops below 1.
                if (page > 1) page--
            }
        })
    }
}
