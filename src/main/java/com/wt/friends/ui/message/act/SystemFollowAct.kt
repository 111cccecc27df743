/*
 * Shows a paged list of follow notifications from the server, opens the screen each notification
 * points to, and marks notifications read one at a time or all at once. mPage is shared state:
 * initData, pull-to-refresh and the all-read success path reset it to 1, load-more increments it,
 * and a failed list request steps it back. Every load goes through loadFollowMessageAction, whose
 * result is passed to setFollowMessageList, which replaces the adapter data on page 1 and appends
 * on later pages. Rows are drawn straight from their JSONObject fields, so marking one read means
 * changing that object and refreshing its position.
 */
package com.wt.friends.ui.message.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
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
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class SystemFollowAct : ProAct() {

    /**
     * Sent as the "page" parameter. It starts at 1 and changes only through refresh, load-more,
     * the all-read reload and the error rollback.
     */
    var mPage : Int = 1
    /**
     * Created in initRecyclerView. The !! uses in the callbacks assume that method has already
     * run.
     */
    var mAdapter: SystemFollowAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("关注消息")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)
        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // Marks every follow message read on the server, then reloads from page 1.
        toolbarRight.setOnClickListener {
            showLoading("")
            setAllSeeAction()
        }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadFollowMessageAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadFollowMessageAction()
        }
        // The page is advanced before the request is sent. If the request fails, onRequestError
        // undoes the increment.
        refreshLayout.setOnLoadMoreListener {
            mPage ++
            loadFollowMessageAction()
        }
    }

    fun initRecyclerView() {
        // The same pixel spacing is used on all four sides of each row.
        val items = Apps.dp2px(17f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(items, items, items, items))
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = SystemFollowAdapter(recyclerView)
        // Clicks come only from the child id registered in
        // SystemFollowAdapter.setItemChildListener. from_type picks the target: 1 opens the circle
        // screen with "circleId", 2 opens the activity screen with an Int "id", and 3 opens the
        // dynamic screen with a String "id". Any other type opens nothing.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val msg = mAdapter!!.getItem(position)
            val id = msg.optString("from_id")
            val type = msg.optInt("from_type")
            when(childView.id){
                2131231209 ->{
                    when(type){
                        1 -> {
                            val bundle = Bundle()
                            bundle.putString("circleId", id)
                            onIntent(CircleDetailsAct::class.java, bundle) // 跳转朋友圈详情
                        }
                        2 -> {
                            val intent = Intent(getContext(), ActivitysDetailAct::class.java)
                            // The activity screen takes the id as an Int, converted here from the
                            // from_id string.
                            intent.putExtra("id", id.toInt())
                            startActivity(intent) // 跳转活动详情
                        }
                        3 -> { // 跳转动态详情
                            val bundle = Bundle()
                            bundle.putString("id", id)
                            onIntent(DynamicDetailsAct::class.java, bundle)
                        }
                    }
                    // Navigation happens whatever the read state. Only unread items (is_see 0 or
                    // missing) also send the mark-read request.
                    if(msg.optInt("is_see") == 0){
                        setOneSeeAction(position) // 设置该条为已查看
                    }
                }
            }
        }
        recyclerView.adapter = mAdapter
        base_empty_text.setText("暂无评论及回复")
    }

    /**
     * An empty page counts as the end of the data, so further load-more is switched off. For
     * example, if page 3 returns 0 items, pages 1–2 stay on screen and no more are requested.
     */
    private fun setFollowMessageList(list : MutableList<JSONObject?>){
        if(list.isEmpty()){
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        // On page 1 the list replaces the adapter data, and the list or empty layout is shown
        // depending on whether anything came back.
        if(mPage == 1) {
            mAdapter!!.data=list
            if(list.isEmpty()){
                recyclerView.visibility = View.GONE
                base_empty_layout.visibility = View.VISIBLE
            }else{
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }else{
            // Later pages are appended. An empty page leaves the rows unchanged.
            mAdapter!!.addMoreData(list)
        }
    }

    private fun loadFollowMessageAction(){
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        // The page size is fixed at 20 items per request.
        params.put("num", 20)
        onPostRequestAction(HttpUrls.FOLLOW_MSG_LIST_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment so the same page is requested next time. Page 1
                // is never lowered. For example, if page 3 fails, mPage becomes 2 and the next
                // load-more asks for page 3 again.
                if(mPage > 1) mPage --
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Items are expected under data.data. Each element is read with optJSONObject, so
                // an element that is not an object is added as null.
                val array = jsonObject!!.optJSONObject("data").optJSONArray("data")
                val list = ArrayList<JSONObject?>()
                repeat(array.length()){ index -> list.add(array.optJSONObject(index)) }
                setFollowMessageList(list)
            }

            override fun onRequestFinish() {
                // Runs after either outcome and stops whichever refresh or load-more animation is
                // running.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

        })
    }


    // 设置全部已读
    private fun setAllSeeAction(){
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 3) // 1 - 系统消息    3 - 关注消息
        onPostRequestAction(HttpUrls.SYSTEM_ALL_SEE_URL, params, object : IRequestCallback {
            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // After the server marks everything read, the list reloads from page 1 so every
                // red dot reflects fresh data.
                mPage = 1
                loadFollowMessageAction()
            }

            override fun onRequestFinish() {
            }

        })
    }


    // 设置单条为已查看
    private fun setOneSeeAction(position: Int){
        showLoading("")
        // The item is captured here so the success callback can update its is_see flag locally
        // instead of reloading.
        val item = mAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("mid", item.optString("id"))
        onPostRequestAction(HttpUrls.SYSTEM_ONE_SEE_URL, params, object : IRequestCallback {
            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Updates the local data only. fillData hides the red dot once is_see is 1.
                item.put("is_see", 1)
                mAdapter!!.notifyItemChanged(position)
            }

            override fun onRequestFinish() {
            }

        })
    }


    /**
     * Binds each message into item_system_msg with a fixed follow icon and title. Only the child
     * id registered below produces the child clicks handled in initRecyclerView.
     */
    class SystemFollowAdapter(recycleView : RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recycleView, R.layout.item_system_msg){
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(2131231209)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.getImageView(R.id.image_icon).setImageResource(R.drawable.system_follow)
            helper.setText(R.id.text_title, "关注消息")
            helper.setText(R.id.text_time, model.optString("time"))
            helper.setText(R.id.text_content, model.optString("content"))
            // When is_see is 1, the dot becomes INVISIBLE and keeps its layout space. Any other
            // value shows it, including a missing field, which optInt reads as 0.
            if(model.optInt("is_see") == 1){
                helper.setVisibility(R.id.view_red, View.INVISIBLE)
            }else{
                helper.setVisibility(R.id.view_red, View.VISIBLE)
            }
        }

    }

}
