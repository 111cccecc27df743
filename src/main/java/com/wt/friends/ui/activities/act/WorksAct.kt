/*
 * Shows a paged list of the people taking part in one activity, with an optional nickname filter.
 * loadDataListAction is the only loader, and mPage decides how its results are used. Page 1 comes
 * from the first load, pull-to-refresh or search, and replaces the list. Later pages come from
 * load-more, are appended, and roll mPage back when they fail. Tapping an avatar opens that
 * person's profile unless their entry has is_look set to 0.
 */
package com.wt.friends.ui.activities.act

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct

import java.util.ArrayList

import kotlinx.android.synthetic.main.act_works.*

import org.json.JSONObject

/**
 * 参与作品名单
 */
class WorksAct : ProAct(){
    /**
     * Assigned in initRecyclerView, which initView runs before the first load; the !! uses in the
     * response handler rely on that order.
     */
    var mAdapter: WorksNameAdapter? = null
    /**
     * The 1-based page sent as "page": a value of 1 replaces the list, and any higher value
     * appends to it.
     */
    var mPage: Int = 1
    override fun getLayoutId(): Int {
        return R.layout.act_works
    }

    override fun initData() {

    }

    override fun initView() {
        setTitle("活动参与名单")
        setBackText("返回")
        initRecyclerView()
        loadDataListAction()
    }

    override fun initListener() {
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadDataListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request and lowered again if the request fails. For
            // example, if page 3 fails, mPage returns to 2 and the next load-more asks for page 3
            // again.
            mPage++
            loadDataListAction()
        }
        text_search.setOnClickListener {
            // Search restarts at page 1 so the filtered result replaces the list; the loader reads
            // the keyword itself.
            mPage = 1
            loadDataListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = WorksNameAdapter(recyclerView).apply {
            // The tapped entry's "id" is sent as "friendId". An entry with is_look equal to 0 only
            // gets a toast.
            setOnItemChildClickListener { _, childView, position ->
                var item = getItem(position)
                when (childView.id) {
                    com.wt.friends.R.id.head_icon -> {      //好友详情
                        if (item.optInt("is_look") == 0) {
                            showToast("该用户禁止陌生人查看主页！")
                            return@setOnItemChildClickListener
                        }
                        var bundle = Bundle()
                        bundle.putString("friendId", item.optString("id"))
                        onIntent(CircleFriendInfoAct::class.java, bundle)
                    }
                }
            }
        }
        recyclerView.adapter = mAdapter
    }

    /**
     * Binds each participant's JSON to an avatar and a nickname. The avatar is the only view
     * registered for child clicks.
     */
    class WorksNameAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_works_name) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(com.wt.friends.R.id.head_icon)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val headIcon = helper.getImageView(com.wt.friends.R.id.head_icon)
            val name = helper.getTextView(com.wt.friends.R.id.name)
            ImageUtil.getInstance().loadImage(mContext, headIcon, model.optString("head_icon"))
            name.text = model.optString("nickname")
        }

    }

    /**
     * Reads the extra "id" (not "activity_id"), with 0 as the fallback.
     */
    private fun getActId(): Int = intent.getIntExtra("id", 0)

    /**
     * Asks for 20 entries per page. "nickname" is sent only when the trimmed search text is not
     * empty.
     */
    private fun loadDataListAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("num", 20)
        var nameStr = edit_name.text.toString().trim()
        if (nameStr.isNotEmpty()) params.put("nickname", nameStr)
        params.put("activity_id", getActId())
        onPostRequestAction(HttpUrls.WORKS_NAMES_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                refreshLayout.finishRefresh()
                // Only code 200 counts as success; each element of "data" is copied into a fresh
                // list.
                if (jsonObject!!.optInt("code") == 200) {
                    var arr = jsonObject.optJSONArray("data")
                    var list = ArrayList<JSONObject>()
                    for (i in 0 until arr.length()) {
                        list.add(arr.optJSONObject(i))
                    }
                    // For page 1, the list is replaced and the empty layout is shown only when no
                    // entries came back.
                    if (mPage == 1) {
                        mAdapter!!.clear()
                        mAdapter!!.setData(list)

                        base_empty_text.text = "暂无参与者"
                        if (list.size == 0) {
                            recyclerView.visibility = View.GONE
                            base_empty_layout.visibility = View.VISIBLE
                        } else {
                            base_empty_layout.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    } else {
                        // On later pages, an empty result tells the refresh layout that there is
                        // no more data to load.
                        if (list.size == 0)
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        else
                            refreshLayout.finishLoadMore()
                        mAdapter!!.addMoreData(list)
                    }
                } else if (mPage > 1) {
                    mPage--
                    refreshLayout.finishLoadMore()
                }
            }

            override fun onRequestFinish() {

            }

            override fun onRequestError(response: JSONObject?) {
                // Transport errors also undo the page increment, so a retry asks for the same page
                // again.
                refreshLayout.finishRefresh()
                if (mPage > 1) {
                    mPage--
                    refreshLayout.finishLoadMore()
                }
            }
        })
    }
}
