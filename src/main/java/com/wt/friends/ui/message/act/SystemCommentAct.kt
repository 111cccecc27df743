/*
 * Shows a paged list of comment and reply notices fetched from the server, opens the item each
 * notice refers to, and marks notices as read one at a time or all at once. initView sets up the
 * toolbar, the SmartRefreshLayout and the RecyclerView with CommentAdapter, and initData then
 * loads page 1. mPage is shared state: refresh resets it to 1, load-more raises it before the
 * request, a failed request lowers it again, and setCommentList reads it to choose between
 * replacing and appending rows. Tapping an unread row sends a single-read request and hides its
 * dot in place, while the toolbar's right button marks all as read and reloads from page 1.
 */
package com.wt.friends.ui.message.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import org.json.JSONObject

/**
 * 评论及回复
 */
class SystemCommentAct : ProAct() {

    /**
     * Holds the JSONObject rows; it is created in initRecyclerView, so every later !! relies on
     * initView having run first.
     */
    var mAdapter: CommentAdapter? = null

    /**
     * The 1-based page the next request asks for; loadCommentListAction reads it when called, so
     * callers set it first.
     */
    var mPage: Int = 1

    override fun initView() {
        setTitle("评论及回复")
        setLineVisible(android.view.View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)
        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // The right toolbar button, labelled mark all read, starts the all-read request; the list
        // reloads only if that request succeeds.
        toolbarRight.setOnClickListener {
            showLoading("")
            setAllSeeAction()
        }
    }

    override fun initData() {
        showLoading("")
        // Starting at page 1 makes setCommentList replace the adapter data rather than append to
        // it.
        mPage = 1
        loadCommentListAction()
    }

    override fun getLayoutId(): Int = R.layout.include_recyclerview_list

    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadCommentListAction()
        }
        // The page is raised before the request: from page 2 it asks for page 3, and if that fails
        // onRequestError brings it back to 2, so the next pull asks for page 3 again.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage += 1
            loadCommentListAction()
        }
    }

    fun initRecyclerView() {
        // 17dp in pixels, used as the spacing on all four sides of each row.
        val size = Apps.dp2px(17F)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(size, size, size, size))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = CommentAdapter(findViewById(R.id.recyclerView))
        // Only the children registered in CommentAdapter.setItemChildListener reach this listener;
        // only content_layout navigates, but the unread check further down runs for any of them.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val jsonObject = mAdapter!!.getItem(position)
            when (childView.id) {

                R.id.content_layout -> {
                    // from_type picks the screen: 5 and 2 open the activity detail, 3 opens the
                    // dynamic detail, 4 depends on the row's type, and any other value opens
                    // nothing.
                    when (jsonObject.optInt("from_type")) {
                        5 -> {//评论了你的作品
                            val activityId = jsonObject.optString("activity_id")
                            val it = Intent(getContext(), ActivitysDetailAct::class.java)
                            // ActivitysDetailAct takes its id as an Int extra, so the id string
                            // from the row is parsed here and must be numeric.
                            it.putExtra("id", Integer.parseInt(activityId))
                            startActivity(it)
                        }

                        4 -> {//评论了/对你的评论进行了回复
                            // For from_type 4 the id comes from other_id rather than from_id; type
                            // 1 opens a dynamic with a String id, type 2 or 3 opens an activity
                            // with an Int id, and other types open nothing.
                            val type = jsonObject.optInt("type")
                            val id = jsonObject.optString("other_id")
                            if (type == 1) {
                                val bundle = Bundle()
                                bundle.putString("id", id)
                                onIntent(DynamicDetailsAct::class.java, bundle)
                            } else if (type == 2 || type == 3) {
                                val it = Intent(getContext(), ActivitysDetailAct::class.java)
                                it.putExtra("id", Integer.parseInt(id))
                                startActivity(it)
                            }
                        }

                        3 -> {//评论了你的动态
                            val id = jsonObject.optString("from_id")
                            val bundle = Bundle()
                            bundle.putString("id", id)
                            onIntent(DynamicDetailsAct::class.java, bundle)
                        }

                        2 -> {//评论了你的活动
                            val id = jsonObject.optString("from_id")
                            val it = Intent(getContext(), ActivitysDetailAct::class.java)
                            it.putExtra("id", Integer.parseInt(id))
                            startActivity(it)
                        }
                    }
                }

            }

            // Only rows with is_see 0 send the read request, so tapping a row that is already read
            // sends nothing.
            if (jsonObject.optInt("is_see") == 0) {
                setOneSeeAction(position)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        // Text for base_empty_layout, which setCommentList shows when page 1 comes back empty.
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无评论及回复"
    }

    private fun setCommentList(list: MutableList<JSONObject>) {
        // An empty page at any page number ends load-more, so the footer then reports that there
        // is no more data.
        if (list.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces all rows and switches between the list and the empty view; later pages
        // only append and leave visibility as it is.
        if (mPage == 1) {
            mAdapter!!.setData(list)
            if (list.isEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = android.view.View.GONE
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = android.view.View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = android.view.View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = android.view.View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * Posts uid, token, the current mPage and a page size of 20 to the comment-list URL.
     */
    private fun loadCommentListAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.MESSAGE_COMMENT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The rows are the array named data inside the response's data object; each
                // element is copied into the list in server order.
                val data = jsonObject!!.optJSONObject("data")
                val jsonArray = data.optJSONArray("data")
                val list: MutableList<JSONObject> = mutableListOf()
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.optJSONObject(i))
                }
                setCommentList(list)
            }

            // Runs after both success and error and stops whichever refresh or load-more animation
            // is active.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(jsonObject: JSONObject?) {
                // Undoes the load-more increment so the same page is asked for next time; page 1
                // is never lowered.
                if (mPage > 1) mPage -= 1
            }

        })
    }

    /**
     * Sends type 5 with uid and token; on success the list is fetched again from page 1, so every
     * unread dot matches the server.
     */
    private fun setAllSeeAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 5)
        onPostRequestAction(HttpUrls.SYSTEM_ALL_SEE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                mPage = 1
                loadCommentListAction()
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(resObj: JSONObject?) {
            }
        })
    }

    /**
     * Sends the row's id as mid; on success the row object gets is_see 1 and only that position is
     * rebound, which hides its dot without reloading the list.
     */
    private fun setOneSeeAction(position: Int) {
        showLoading("")
        val t = mAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("mid", t.optString("id"))
        onPostRequestAction(HttpUrls.SYSTEM_ONE_SEE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                t.put("is_see", 1)
                mAdapter!!.notifyItemChanged(position)
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(resObj: JSONObject?) {
            }
        })
    }

    /**
     * Binds each JSONObject row to item_system_comment: the common fields first, then the labels
     * and preview block for its from_type, then the unread dot.
     */
    class CommentAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_system_comment) {

        /**
         * The views registered here are the ones whose clicks reach the listener set in
         * initRecyclerView.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.content_layout)
            helper.setItemChildClickListener(2131232016)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val iv_avatar = helper.getImageView(R.id.iv_avatar)
            ImageUtil.getInstance().loadImage(mContext, iv_avatar, model.optString("head_icon"))
            helper.setText(R.id.tv_name, model.optString("nickname"))
            helper.setText(R.id.tv_time, model.optString("time"))
            helper.setText(R.id.tv_content, model.optString("content"))

            val type = model.optInt("from_type")
            // from_type 5 and 3 show the linear_dynamic preview with the row's img and
            // other_content; 4 and 2 hide it, and 4 puts other_content into text_my_type instead.
            when (type) {
                5 -> {
                    helper.setText(R.id.text_status_type, "评论了你的作品")
                    helper.setText(R.id.text_my_type, "我的作品：")
                    helper.setVisibility(R.id.linear_dynamic, View.VISIBLE)
                    val img_icon = helper.getImageView(R.id.img_icon)
                    ImageUtil.getInstance().loadImage(mContext, img_icon, model.optString("img"))
                    helper.setText(R.id.text_dunamic_content, model.optString("other_content"))
                }
                4 -> {
                    // is_comment 1 labels the row as a comment on your comment; any other value
                    // labels it as a reply to you.
                    if (model.optInt("is_comment") == 1) {
                        helper.setText(R.id.text_status_type, "评论了你的评论")
                    } else {
                        helper.setText(R.id.text_status_type, "回复了你")
                    }
                    helper.setText(R.id.text_my_type, "我的评论：${model.optString("other_content")}")
                    helper.setVisibility(R.id.linear_dynamic, View.GONE)
                }
                3 -> {
                    helper.setText(R.id.text_status_type, "评论了你的动态")
                    helper.setText(R.id.text_my_type, "我的动态：")
                    helper.setVisibility(R.id.linear_dynamic, View.VISIBLE)
                    val img_icon = helper.getImageView(R.id.img_icon)
                    ImageUtil.getInstance().loadImage(mContext, img_icon, model.optString("img"))
                    helper.setText(R.id.text_dunamic_content, model.optString("other_content"))
                }
                2 -> {
                    helper.setText(R.id.text_status_type, "评论了你的活动")
                    helper.setText(R.id.text_my_type, "我的活动：")
                    helper.setVisibility(R.id.linear_dynamic, View.GONE)
                }
            }
            // A read row hides the dot with INVISIBLE rather than GONE, so the dot keeps its space
            // and the row layout does not shift.
            if (model.optInt("is_see") == 1) {
                helper.setVisibility(R.id.v_point, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_point, View.VISIBLE)
            }
        }

    }

}
