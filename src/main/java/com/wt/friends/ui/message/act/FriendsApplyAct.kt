/*
 * Loads the user's friend requests page by page into a pull-to-refresh list and lets the user
 * accept or ignore each one, or open the requester's profile. initData makes the first load.
 * Pull-to-refresh resets mPage to 1 and load-more raises it, and every page goes through
 * loadApplyListAction, which replaces the adapter data on page 1 and appends it otherwise.
 * Accepting or ignoring stores the choice in type and the row index in position before setStatus
 * runs, and its success callback reads both to update that row and send the "refreshApplyMsg"
 * broadcast.
 */
package com.wt.friends.ui.message.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.message.adapter.FriendsApplyAdapter

import org.json.JSONObject

/**
 * 好友申请
 */
class FriendsApplyAct : ProAct(){

    /**
     * Page number sent with each list request. It starts at 1, is reset to 1 by pull-to-refresh,
     * is raised by load-more and is lowered again when a request for a later page fails.
     */
    var mPage=1

    /**
     * Created in initRecyclerView; the request callbacks dereference it with !!, so that method
     * must run before any load.
     */
    var mAdapter: FriendsApplyAdapter?=null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {

        setTitle("好友申请")

        setLineVisible(View.GONE)

        setBackText("返回")

        setToolBarColor(Color.parseColor("#f2f3f5"))

        setStatusBarColor(Color.parseColor("#f2f3f5"),true)

        initRecyclerView()

        initRefreshLayout()

    }

    override fun initListener() {

    }

    override fun initData() {

        showLoading("")

        loadApplyListAction()

    }

    /**
     * Both gestures reuse loadApplyListAction and only mPage differs, so page 1 replaces the list
     * and later pages append to it.
     */
    fun initRefreshLayout(){

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage=1
            loadApplyListAction()
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage++
            loadApplyListAction()
        }

    }

    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager= LinearLayoutManager(context)
        mAdapter= FriendsApplyAdapter(findViewById(R.id.recyclerView))
        // A click on the agree or ignore button sets type (1 or 0) and position before calling
        // setStatus; a click on the info area opens the requester's profile.
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->

            val item=mAdapter!!.getItem(position)

            this.position=position

            when(view.id){

                R.id.text_agree->{
                    this.type=1
                    setStatus(item)
                }
                R.id.text_ignore->{
                    this.type=0
                    setStatus(item)
                }
                R.id.info_layout->{

                    // When is_look is 0, the profile is not opened and a toast is shown instead.
                    if (item.optInt("is_look")==0){
                        showToast("该用户禁止陌生人查看主页！")
                        return@setOnItemChildClickListener
                    }

                    val bundle = Bundle()
                    // CircleFriendInfoAct receives the requester's uid under the key friendId.
                    bundle.putString("friendId", item.optString("uid"))
                    onIntent(CircleFriendInfoAct::class.java, bundle)
                }

            }

        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter=mAdapter

    }

    /**
     * Posts uid, token, page and a page size of 20 to the friend-request endpoint; only a response
     * with code 200 changes the list.
     */
    private fun loadApplyListAction() {
        val params = HttpParams()
        params.put("uid",getUid())
        params.put("token",getToken())
        params.put("page",mPage)
        params.put("num", 20)
        this.onPostRequestAction(HttpUrls.FRIENDS_APPLY_URL, params,
            object : IRequestCallback {
                override fun onRequestSuccess(
                    msg: String?,
                    jsonObject: JSONObject?
                ) {
                    if (jsonObject!!.optInt("code")==200) {

                        // Rows sit under data.data in the response, and each element is copied
                        // into a plain list of JSONObjects for the adapter.
                        val dataArray = jsonObject.optJSONObject("data").optJSONArray("data")

                        val list = ArrayList<JSONObject>()

                        for (index in 0 until dataArray.length()){
                            list.add(dataArray.optJSONObject(index))
                        }

                        // An empty page tells the refresh layout there is no more data, so further
                        // load-more gestures stop.
                        if (list.size<=0){
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                        }

                        // Page 1 replaces the adapter contents and switches between the list and
                        // the empty view with the text "暂无消息"; later pages only append.
                        if (mPage==1){
                            mAdapter!!.setData(list)
                            findViewById<MediumTextView>(R.id.base_empty_text).text="暂无消息"
                            if (list.size==0){
                                findViewById<RecyclerView>(R.id.recyclerView).visibility=View.GONE
                                findViewById<LinearLayout>(R.id.base_empty_layout).visibility=View.VISIBLE
                            }else{
                                findViewById<LinearLayout>(R.id.base_empty_layout).visibility=View.GONE
                                findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
                            }
                        }else{
                            mAdapter!!.addMoreData(list)
                        }

                    }

                }

                override fun onRequestError(response: JSONObject?) {
                    // Undoes the load-more increment so a retry asks for the same page. For
                    // example, a failed request for page 3 leaves mPage at 2, and the next
                    // load-more asks for 3 again. Page 1 is never lowered.
                    if (mPage>1) mPage--

                }

                // Stops both the refresh and the load-more indicator, whichever gesture started
                // the request.
                override fun onRequestFinish() {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }

            })
    }

    /**
     * Choice sent to the status endpoint: 1 for agree, 0 for ignore. The click listener sets it
     * just before calling setStatus.
     */
    var type=0

    /**
     * Adapter index of the row being handled, so that only that row is redrawn after a status
     * change.
     */
    var position=0

    /**
     * Sends the request's id field as mid, together with type. On code 200 it writes the resulting
     * state into item, redraws the row at position and broadcasts refreshApplyMsg.
     */
    private fun setStatus(item:JSONObject){

        showLoading("")

        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())

        params.put("type",type)

        params.put("mid",item.optString("id"))

        onPostRequestAction(
            HttpUrls.STATUS_APPLY_URL,params,
            object : IRequestCallback {
                override fun onRequestSuccess(
                    msg: String?,
                    jsonObject: JSONObject?
                ) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    if (jsonObject!!.optInt("code")==200){
                        // The local state follows the choice without reloading the list: type 1
                        // gives state 1, and type 0 gives state 2.
                        if (type==1){
                            item.put("state",1)
                        }else{
                            item.put("state",2)
                        }
                        mAdapter!!.notifyItemChanged(position)
                        sendBroadcast(android.content.Intent("refreshApplyMsg"))
                    }
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }

            }
        )

    }

}
