/*
 * Shows a paged list of the likes the user has received, fetched from the server 20 at a time as
 * JSON objects and drawn by the nested FabulousAdapter. mPage is the shared cursor. The first
 * load, pull-to-refresh and a successful read-all reset it to 1 and replace the list. Load-more
 * increments it and appends, and a failed request steps it back. Tapping a row's content opens the
 * liked item chosen by its from_type. An unread row is then marked read on the server and redrawn
 * in place so its dot disappears.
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
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

/**
 * Relies on ProAct for uid, token, showLoading and onPostRequestAction, which are used by every
 * request below.
 */
class SystemZanAct : ProAct() {

    /**
     * Page number sent with each list request, starting at 1. It stays in step with the adapter
     * through the reset, increment and rollback below.
     */
    var mPage = 1
    /**
     * Created in initRecyclerView and force-unwrapped everywhere else, so initRecyclerView must
     * run before any list result or click arrives.
     */
    var mAdapter: FabulousAdapter? = null

    override fun getLayoutId(): Int = R.layout.include_recyclerview_list

    override fun initView() {
        setTitle("我获得的点赞")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"),true)
        // The right toolbar control acts as the mark-all-read button wired in initListener.
        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")
        // The refresh listeners and the adapter are both set up here, before initData starts the
        // first request.
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // Marks every like as read; the list reloads only if that request succeeds.
        toolbarRight.setOnClickListener {
            showLoading("")
            setAllSeeAction()
        }
    }

    override fun initData() {
        showLoading("")
        // Page 1 makes setFabulousList replace the adapter data and update the empty view.
        mPage = 1
        loadFabulousListAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadFabulousListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // Advances before requesting; onRequestError undoes this so a retry asks for the same
            // page. Example: page 3 fails, mPage drops back to 2, and the next pull requests 3
            // again.
            mPage++
            loadFabulousListAction()
        }
    }

    fun initRecyclerView() {
        // Adds 17dp of spacing on all four sides of each row.
        recyclerView.addItemDecoration(
                LinearSpacingItemDecoration(
                        Apps.dp2px(17f),
                        Apps.dp2px(17f),
                        Apps.dp2px(17f),
                        Apps.dp2px(17f)
                )
        )
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = FabulousAdapter(recyclerView)
        // Looks up the row's JSONObject by adapter position, then routes by the clicked child id.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item = mAdapter!!.data[position]
            when (childView.id) {
                2131232016 -> {

                }
                // from_type picks the target screen: 2 activity, 3 dynamic, 4 comment, 5 work. Any
                // other value opens nothing.
                R.id.content_layout -> {
                    when (item.optInt("from_type")) {
                        2 -> {//活动
                            val aid = item.optString("from_id")
                            val intent = Intent(context, ActivitysDetailAct::class.java)
                            // from_id must parse as an Int, because toInt throws otherwise.
                            // Activity detail takes an Int extra, while dynamic detail gets a
                            // String in a Bundle.
                            intent.putExtra("id", aid.toInt())
                            startActivity(intent)
                        }
                        3 -> {//动态
                            val aid = item.optString("from_id")
                            onIntent(DynamicDetailsAct::class.java, Bundle().apply {
                                putString("id", aid)
                            })
                        }
                        // For a liked comment, the item's own type and other_id decide the target
                        // instead of from_id.
                        4 -> {//评论

                            val otherType = item.optInt("type")

                            val id = item.optString("other_id")

                            when (otherType) {
                                1 -> {//动态
                                    onIntent(DynamicDetailsAct::class.java, Bundle().apply {
                                        putString("id", id)
                                    })
                                }
                                2 -> {//活动
                                    val intent = Intent(context, ActivitysDetailAct::class.java)
                                    intent.putExtra("id", id.toInt())
                                    startActivity(intent)
                                }
                                3 -> {//活动
                                    val intent = Intent(context, ActivitysDetailAct::class.java)
                                    intent.putExtra("id", id.toInt())
                                    startActivity(intent)
                                }
                            }

                        }
                        // Works also open activity detail, keyed by activity_id rather than
                        // from_id.
                        5 -> {//作品
                            val wid = item.optString("activity_id")
                            val intent = Intent(context, ActivitysDetailAct::class.java)
                            intent.putExtra("id", wid.toInt())
                            startActivity(intent)
                        }
                    }
                }
            }

            // Runs after any registered child click, so opening a row also marks it read. Rows
            // that are already read send no request.
            if (item.optInt("is_see") == 0) {
                setOneSeeAction(position)
            }
        }
        recyclerView.adapter = mAdapter
        base_empty_text.text = "暂无点赞信息"
    }

    /**
     * Applies one page of results: page 1 replaces the data and toggles the empty view, and later
     * pages append.
     */
    private fun setFabulousList(list: MutableList<JSONObject>) {
        // An empty page, including the first, tells the refresh layout that there is nothing more
        // to load.
        if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mAdapter!!.data = list
            if (list.isEmpty()) {
                // Hides the list and shows the shared empty layout, whose text was set in
                // initRecyclerView.
                recyclerView.visibility = View.GONE
                base_empty_layout.visibility = View.VISIBLE
            } else {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * Requests page mPage with 20 items. All three triggers (initial load, refresh and load-more)
     * go through here.
     */
    private fun loadFabulousListAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.MESSAGE_FABULOUS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects the list under data.data. A missing object or array throws here, before
                // setFabulousList runs.
                val data = resObj!!.optJSONObject("data").optJSONArray("data")
                var list = mutableListOf<JSONObject>()
                (0 until data.length()).forEach {
                    val item = data.optJSONObject(it)
                    list.add(item)
                }
                setFabulousList(list)
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Only load-more pages roll back. Page 1 stays at 1 so a later refresh still
                // starts from the top.
                if (mPage > 1) {
                    mPage--
                }
            }

            // Runs after both success and error, stopping whichever indicator started the request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    private fun setAllSeeAction() {
        showLoading("")

        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 4)
        onPostRequestAction(HttpUrls.SYSTEM_ALL_SEE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Reloads from page 1 so every row is refetched with its new read state.
                mPage = 1
                loadFabulousListAction()
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Marks one message read by its id field and updates only that row on success.
     */
    private fun setOneSeeAction(position: Int) {
        showLoading("")

        val item = mAdapter!!.getItem(position)

        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("mid", item.optString("id"))
        onPostRequestAction(HttpUrls.SYSTEM_ONE_SEE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Mutates the same JSONObject the adapter holds, so rebinding this position hides
                // its unread dot without refetching.
                item.put("is_see", 1)
                mAdapter!!.notifyItemChanged(position)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Binds each like JSONObject to item_system_comment and registers content_layout as a
     * clickable child.
     */
    class FabulousAdapter constructor(recyclerView: RecyclerView) :
            BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_system_comment) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(2131232016)
            helper.setItemChildClickListener(R.id.content_layout)
        }

        /**
         * Shared fields are set first. The from_type branch then sets the labels and shows
         * linear_dynamic only for dynamics (3) and works (5). Those two load img and other_content
         * into it.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, item: JSONObject) {
            val share_header = helper.getImageView(R.id.head_icon_img)
            ImageUtil.getInstance().loadImage(mContext, share_header, item.optString("head_icon"))
            helper.setText(R.id.name_text, item.optString("nickname"))
            helper.setText(R.id.date_text, item.optString("time"))
            // comment_text is hidden for every row, since likes carry no comment body.
            helper.setVisibility(R.id.comment_text, View.GONE)
            when (item.optInt("from_type")) {
                2 -> {//活动
                    helper.setText(R.id.text_status_type, "赞了你的活动")
                    helper.setText(R.id.text_my_type, "我的活动：")
                    helper.setVisibility(R.id.linear_dynamic, View.GONE)
                }
                3 -> {//动态
                    helper.setText(R.id.text_status_type, "赞了你的动态")
                    helper.setText(R.id.text_my_type, "我的动态：")
                    helper.setVisibility(R.id.linear_dynamic, View.VISIBLE)

                    val img_header = helper.getImageView(R.id.img_icon)
                    ImageUtil.getInstance().loadImage(mContext, img_header, item.optString("img"))
                    helper.setText(R.id.text_dunamic_content, item.optString("other_content"))

                }
                4 -> {//评论
                    helper.setText(R.id.text_status_type, "赞了你的评论")
                    // A comment's text is appended to the label itself rather than shown in the
                    // linear_dynamic block.
                    helper.setText(R.id.text_my_type, "我的评论：${item.optString("other_content")}")
                    helper.setVisibility(R.id.linear_dynamic, View.GONE)
                }
                5 -> {//作品
                    helper.setText(R.id.text_status_type, "赞了你的作品")
                    helper.setText(R.id.text_my_type, "我的作品：")
                    helper.setVisibility(R.id.linear_dynamic, View.VISIBLE)

                    val img_header = helper.getImageView(R.id.img_icon)
                    ImageUtil.getInstance().loadImage(mContext, img_header, item.optString("img"))
                    helper.setText(R.id.text_dunamic_content, item.optString("other_content"))
                }
            }

            if (item.optInt("is_see") == 1) {
                // INVISIBLE keeps the dot's space, so the row layout does not shift when a message
                // becomes read.
                helper.setVisibility(R.id.v_point, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_point, View.VISIBLE)
            }
        }
    }

}
