/*
 * Shows a paged list of invitations to join circles, with a red dot on unread ones. The first
 * load, refresh and load-more set mPage and call loadInisitMessageListAction, whose success passes
 * the parsed rows to setCircleInvisitList. Tapping a read invitation opens the circle's details,
 * while tapping an unread one only marks it read through setOneSeeAction. setAllSee marks
 * everything read and reloads from page 1. Load-more stops when a page comes back empty, not by
 * comparing against a total.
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
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleDetailsAct

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class SystemQuanAct : ProAct() {

    /**
     * One-based page number sent as "page". It is reset to 1 on first load, refresh and mark-all,
     * incremented by load-more, and rolled back when a load-more request fails.
     */
    var mPage = 1
    var mAdapter: SystemQuanAdapter? = null

    override fun getLayoutId(): Int = R.layout.include_recyclerview_list

    override fun initView() {
        setTitle("圈子邀请")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)

        initRecyclerView()
        initRefreshLayout()
        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")
    }

    override fun initListener() {
        toolbarRight.setOnClickListener {
            setAllSee()
        }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadInisitMessageListAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadInisitMessageListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadInisitMessageListAction()
        }
    }

    fun initRecyclerView() {
        val space = Apps.dp2px(17F)
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = SystemQuanAdapter(recyclerView)
        // When is_see is 1, the row opens CircleDetailsAct with from_id as "circleId". When it is
        // 0, the row only sends the mark-read request, so the user must tap again to open the
        // circle. Any other is_see value does nothing.
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val item = mAdapter!!.data[position]
            when (childView.id) {
                R.id.item_main_layout -> {
                    if (item.optInt("is_see") == 1) {
                        val bundle = Bundle()
                        bundle.putString("circleId", item.optString("from_id"))
                        val intent = Intent(this, CircleDetailsAct::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } else  if (item.optInt("is_see") == 0) {
                        setOneSeeAction(position)
                    }
                }
            }
        }
        recyclerView.adapter = mAdapter

        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无邀请"
    }

    /**
     * The end of the list is detected only when a page arrives empty. For example, 40 invitations
     * fill pages 1 and 2 exactly, and load-more stops only after page 3 returns nothing. An empty
     * page 1 also switches to the empty layout.
     */
    private fun setCircleInvisitList(list : List<JSONObject>) {

        if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        // Only the first page decides between the list and the empty layout; later pages just
        // append.
        if (mPage == 1) {
            mAdapter!!.setData(list)
            if (list.isEmpty()) {
                recyclerView.visibility = View.GONE
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    private fun setOneSeeAction(position: Int) {
        showLoading("")
        // The row object is captured before the request, and success mutates that same object, so
        // the row's red dot hides on the next bind.
        val data = mAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // The invitation's id is sent under "mid".
        params.put("mid", data.optString("id"))
        onPostRequestAction(HttpUrls.SYSTEM_ONE_SEE_URL, params, object : IRequestCallback {

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                data.put("is_see", 1)
                mAdapter!!.notifyItemChanged(position)
            }
        })
    }

    private fun setAllSee() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // type 7 is passed to the mark-all endpoint as it stands. On success the list is refetched
        // from page 1 to pick up the server's is_see values.
        params.put("type", 7)
        onPostRequestAction(HttpUrls.SYSTEM_ALL_SEE_URL, params, object : IRequestCallback {

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                mPage = 1
                loadInisitMessageListAction()
            }
        })
    }

    private fun loadInisitMessageListAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.QUAN_SHARE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val list = ArrayList<JSONObject>()
                // The rows sit in a data array nested inside the response's data object.
                val jsonArray = jsonObject!!.optJSONObject("data").optJSONArray("data")
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.optJSONObject(i))
                }
                setCircleInvisitList(list)
            }

            override fun onRequestError(response: JSONObject?) {
                // This undoes the load-more increment so the same page is requested again; page 1
                // stays at 1.
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestFinish() {
                // Both indicators are stopped whichever gesture triggered the load.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    class SystemQuanAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_system_quan) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.item_main_layout)
        }

        /**
         * Each row binds the sender's avatar and nickname, a fixed status line, the time, and the
         * circle's cover, name and member count.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            // 发送人头像
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.image_head), model.optString("head_icon"))
            // 发送人昵称
            helper.getTextView(R.id.text_name).text = model.optString("nickname")
            // 状态内容
            helper.getTextView(R.id.text_status_content).text = "邀请您进入圈子"
            // 发送时间
            helper.getTextView(R.id.text_time).text = model.optString("time")
            // 圈子封面
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.image_icon), model.optString("img"))
            // 圈子名称
            helper.getTextView(R.id.text_title).text = model.optString("name")
            // 圈子用户数
            helper.getTextView(2131231795).text = "圈内老友：" + model.optString("user_num") + "位"
            // 红点
            val view = helper.getView<View>(R.id.view_red)
            // The red dot shows only when is_see is exactly 0 and is removed from layout
            // otherwise, which matches the click handler's choice between marking read and opening
            // the circle.
            if (model.optInt("is_see") == 0) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }
    }
}
