/*
 * Shows a paged list of blacklisted users loaded from the server, with pull-to-refresh and
 * load-more driving the shared page counter. Each load posts the current page with 20 rows per
 * page, and setDataList reshapes the response into row objects that either replace the adapter
 * data (page 1) or are appended. Tapping an avatar opens that user's profile unless is_look is 0.
 * Tapping the release button stores the uid in to_uid and the row index in position, then
 * postBlack posts to the follow endpoint and, on code 200, removes that row.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct

import org.json.JSONArray
import org.json.JSONObject

class UserBlacklistAct : ProAct() {

    var mBlackListAdapter: BlackListAdapter? = null

    var page = 1
    var to_uid = 0
    var position = 0

    override fun initView() {
        setTitle("黑名单")
        setBackText("返回", Color.parseColor("#1A1D2C"))

        setStatusBarColor(Color.parseColor("#F2F3F5"), true)

        // The layout is shared with the fans screen, so its count header is hidden here.
        findViewById<LinearLayout>(R.id.count_layout).visibility = View.GONE

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")

        loadDataAction()
    }

    override fun initListener() {

    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Resetting to page 1 makes setDataList replace the list instead of appending.
            page = 1
            loadDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page advances before the request, and onRequestError steps it back if the load
            // fails.
            page++
            loadDataAction()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mBlackListAdapter = BlackListAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mBlackListAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        //设置点击事件
        mBlackListAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mBlackListAdapter!!.getItem(position)
            // Kept in a field so the postBlack callback knows which row to remove; a second tap
            // before the response overwrites it.
            this.position = position
            if (view.id == R.id.head_image) {

                // is_look is stored as a string, and optInt parses "0" to 0, so only an explicit 0
                // blocks the profile.
                if (item.optInt("is_look") == 0) {
                    showToast("该用户禁止陌生人查看主页！")
                } else {
                    val bundle = Bundle()
                    bundle.putString("friendId", item.optString("uid"))
                    onIntent(CircleFriendInfoAct::class.java, bundle)
                }

            } else if (view.id == R.id.text_relieve) {
                // Must be set before postBlack, which reads this field for the request.
                to_uid = item.optInt("uid")
                postBlack()
            }
        }
    }

    private fun setDataList(obj: JSONArray) {

        val infoList = ArrayList<JSONObject>()
        for (i in 0 until obj.length()) {
            val info = JSONObject()
            info.put("headerUrl", obj.getJSONObject(i).optString("head_icon"))
            info.put("uid", obj.getJSONObject(i).optInt("uid"))

            val remarks = obj.getJSONObject(i).optString("remarks")
            val nickname = obj.getJSONObject(i).optString("nickname")
            // A non-empty remark replaces the nickname as the displayed name.
            if (remarks == "") {
                info.put("nickname", nickname)
            } else {
                info.put("nickname", remarks)
            }
            info.put("is_look", obj.getJSONObject(i).optString("is_look"))

            info.put("followCount", obj.getJSONObject(i).optString("follow"))
            info.put("fansCount", obj.getJSONObject(i).optString("fans"))

            infoList.add(info)
        }

        // On the first page the list is replaced, and the empty view or the list is shown
        // depending on whether any rows came back.
        if (page == 1) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            mBlackListAdapter!!.setData(infoList)

            if (mBlackListAdapter!!.data.isEmpty()) {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }

        } else {

            // A page shorter than the requested 20 rows is taken as the last one; for example, 13
            // rows ends load-more with no more data.
            if (infoList.size < 20) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            } else {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            mBlackListAdapter!!.addMoreData(infoList)
        }

        // Shows the total number of rows loaded so far across all pages.
        findViewById<BoldTextView>(R.id.text_count).text = mBlackListAdapter!!.data.size.toString()
    }

    private fun loadDataAction() {
        val params = HttpParams()
        params.put("type", 2)
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", page)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.BLACK_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // A response without a "data" array throws a JSONException here.
                val obj = resObj!!.getJSONArray("data")
                setDataList(obj)
            }

            override fun onRequestFinish() {
                // Runs after success or error, so the refresh spinner always stops.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Only load-more failures roll back; a failed page 3 leaves page at 2, so the next
                // load-more asks for page 3 again.
                if (page > 1) {
                    page--
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
                }
            }
        })
    }

    private fun postBlack() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("to_uid", to_uid)
        params.put("type", 2)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Rows are removed only when the server answers code 200; any other code leaves
                // the list unchanged.
                if (resObj!!.optInt("code") == 200) {
                    showToast(resObj.optString("msg"))
                    // The index saved at click time is used, so it must still match the adapter
                    // data when the response arrives.
                    mBlackListAdapter!!.data.removeAt(position)
                    mBlackListAdapter!!.notifyDataSetChanged()
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Reuses the fans screen layout, which is why the count layout is hidden in initView.
     */
    override fun getLayoutId(): Int {
        return R.layout.act_user_fans
    }

    /**
     * 适配器
     */
    class BlackListAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_blacklist) {

        /**
         * Only these two child views report clicks to the listener set in initRecyclerView.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.head_image)
            helper.setItemChildClickListener(R.id.text_relieve)
        }

        /**
         * Binds one row built by setDataList: avatar URL, display name and the follow and fan
         * counts.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val ivHeader = helper.getImageView(R.id.iv_header)
            ImageUtil.getInstance().loadImage(mContext, ivHeader, model.optString("headerUrl"))

            // Rows carry no "remarks" key, so this is empty and the nickname, which already holds
            // any remark, is shown.
            val nickName = model.optString("remarks")
            helper.setText(
                R.id.text_userName,
                if (nickName.isEmpty()) model.optString("nickname") else nickName
            )
            // The counts are stored as strings; optInt parses numeric strings and falls back to 0
            // otherwise.
            helper.setText(
                R.id.text_fansNum,
                "关注:${model.optInt("followCount", 0)} | 粉丝:${model.optInt("fansCount", 0)}"
            )
        }
    }
}
