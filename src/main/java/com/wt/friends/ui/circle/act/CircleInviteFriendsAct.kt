package com.wt.friends.ui.circle.act

import android.app.Activity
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
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import org.json.JSONObject

/**
 * Activity that shows the user's friends in pages of 20, optionally filtered by nickname, and
 * returns the comma-joined ids and names of the ticked rows to the caller.
 */
class CircleInviteFriendsAct : ProAct() {
    /*页数*/
    var mPage: Int = 1

    /*好友列表*/
    var mFriendAdapter: FriendsAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_circle_invite_friends
    }

    override fun initView() {
        setTitle("邀请好友列表")
        setBackText("返回", Color.parseColor("#1A1D2C"))

        //刷新控件
        initRefreshLayout()

        //好友列表
        initRecyclerView()
    }

    override fun initListener() {
        //搜索
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            showLoading("")
            // Restarting at page 1 makes setDataList replace the rows instead of appending them,
            // and the keyword is read again inside loadFriendListAction.
            mPage = 1
            loadFriendListAction()
        }

        //确定
        findViewById<MediumButton>(R.id.btn_confirm).setOnClickListener {
            // Only rows already loaded into the adapter are scanned; for example, ticked rows with
            // to_uid 3 and 8 build "3,8," and then "3,8" after the trailing comma is cut.
            var friendIds = ""
            var friendNames = ""
            for (i in mFriendAdapter!!.data) {
                if (i.optBoolean("isSelect")) {
                    friendIds += i.optString("to_uid") + ","
                    friendNames += i.optString("nickname") + ","
                }
            }
            if (friendIds.isEmpty()) {
                showToast("请选择要邀请的好友")
                return@setOnClickListener
            }
            val to_uids = friendIds.substring(0, friendIds.length - 1)
            val to_names = friendNames.substring(0, friendNames.length - 1)
            // The incoming extras are reused, so any other extras come back unchanged, and
            // "friendIds" is overwritten with the new selection, which is the same key
            // getDefaultFriendIds reads on entry.
            val bundle: Bundle = intent.extras!!
            bundle.putString("friendIds", to_uids)
            bundle.putString("friendNames", to_names)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun initData() {
        showLoading("")
        loadFriendListAction()
    }

    /*刷新控件*/
    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadFriendListAction()
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError decrements it again, so the
            // next load-more asks for the same page.
            mPage++
            loadFriendListAction()
        }
    }

    /*好友列表*/
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mFriendAdapter = FriendsAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mFriendAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mFriendAdapter!!.setOnItemChildClickListener { group, childView, position ->
            val item = mFriendAdapter!!.getItem(position)
            when (childView.id) {
                R.id.check_layout -> {
                    // Selection is stored as an "isSelect" flag on the row's JSONObject itself; a
                    // page-1 reload replaces these objects, so ticks made by hand are lost and
                    // only the default ids are ticked again.
                    item.put("isSelect", !item.optBoolean("isSelect"))
                    mFriendAdapter!!.notifyItemChanged(position)
                }
            }
        }
    }

    /*搜索关键字*/
    private fun getSearchKeyword(): String {
        return findViewById<MediumEditView>(R.id.edit_keyword).text.toString().trim()
    }

    /*默认选择好友*/
    private fun getDefaultFriendIds(): List<String> {
        // Reads the caller's comma-separated "friendIds"; an empty or missing value gives an empty
        // list, and each entry is later parsed with toInt.
        val str = intent.extras!!.getString("friendIds", "")
        if (str.isNotEmpty()) {
            return str.split(",")
        }
        return arrayListOf<String>()
    }

    /*设置列表数据*/
    private fun setDataList(list: ArrayList<JSONObject>) {
        // Page 1 replaces the adapter data and any later page appends to it.
        if (mPage == 1) {
            mFriendAdapter!!.setData(list)
        } else {
            val oldSize = mFriendAdapter!!.data.size
            mFriendAdapter!!.addMoreData(list)
            if (oldSize > 0 && list.isNotEmpty()) {
                mFriendAdapter!!.notifyItemChanged(oldSize - 1)
            }
        }

        // The empty placeholder is shown whenever the adapter holds no rows after the update, for
        // example when page 1 returns nothing.
        if (mFriendAdapter!!.data.size == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    /*请求好友列表*/
    private fun loadFriendListAction() {
        //参数
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        val key = getSearchKeyword()
        // A blank keyword omits the nickname parameter, so the server receives an unfiltered
        // request.
        if (key.isNotEmpty()) {
            params.put("nickname", key)
        }
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.FRIENDS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {
                val list = ArrayList<JSONObject>()
                val jsonArray = data!!.optJSONArray("data")
                // Only a completely empty page switches the footer to no-more-data; a page with
                // fewer than 20 rows does not.
                if (jsonArray.length() == 0) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.optJSONObject(i)
                    // Each row starts unselected and is ticked if its to_uid, compared as an
                    // integer, matches any default id; for example, extras "5,12" tick the row
                    // whose to_uid is 12.
                    item.put("isSelect", false)
                    if (getDefaultFriendIds().isNotEmpty()) {
                        for (j in getDefaultFriendIds()) {
                            if (j.toInt() == item.optInt("to_uid")) {
                                item.put("isSelect", true)
                            }
                        }
                    }
                    list.add(item)
                }
                setDataList(list)
            }

            override fun onRequestFinish() {
                // Both indicators are closed after any request, whichever gesture or button
                // started it.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) mPage--
            }
        })
    }

    /*好友列表*/
    class FriendsAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_invite_friend) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Clicks on both registered child ids reach the listener set in initRecyclerView,
            // which acts only on check_layout.
            helper.setItemChildClickListener(2131231209)
            helper.setItemChildClickListener(R.id.check_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            ImageUtil.getInstance()
                .loadImage(mContext, helper.getImageView(R.id.img_icon), model.optString("head_icon"))
            helper.setText(R.id.text_name, model.optString("nickname"))
            val imgCheck = helper.getImageView(R.id.img_check)
            // A selected row hides text_check and shows the selected checkbox image; an unselected
            // row shows text_check and the normal image.
            if (model.optBoolean("isSelect")) {
                helper.setVisibility(R.id.text_check, View.INVISIBLE)
                imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_select)
            } else {
                helper.setVisibility(R.id.text_check, View.VISIBLE)
                imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_normal)
            }
            // The divider is hidden only on the last row currently in the adapter; setDataList
            // rebinds the former last row when more data is appended, so it reappears there.
            if (position == mData.size - 1) {
                helper.setVisibility(R.id.v_line, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_line, View.VISIBLE)
            }
        }
    }
}
