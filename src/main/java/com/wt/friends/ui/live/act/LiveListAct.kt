/*
 * Shows a two-column grid of live rooms fetched page by page, and takes the user into a room they
 * pick. Pull-to-refresh, load-more and the return from the audience screen all set mPage and then
 * call loadLiveListAction. Its success callback passes the list and the total count to
 * setLiveList. Tapping an item's btnLike starts a chain of async callbacks: initIMSdk, loginIMSDK,
 * setNicknameAndAvatar, joinRoomGroup, then enterRoom. Each step starts only from the previous
 * step's success callback. mSelectItem carries the tapped room through that chain, and onDestroy
 * unregisters the IM listener and stops KeepAliveService.
 */
package com.wt.friends.ui.live.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.liteav.debug.GenerateTestUserSig
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.live.adapter.LiveAdapter
import com.wt.friends.ui.live.room.RoomService
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.ui.live.service.KeepAliveService
import com.wt.friends.utils.recyclerview.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.act_live_list.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * 直播列表
 */
class LiveListAct : ProAct() {

    var mAdapter: LiveAdapter? = null
    /**
     * One-based page number sent as "page". Refresh resets it to 1, load-more increments it, and
     * onRequestError rolls it back.
     */
    var mPage = 1
    //选中的房间信息
    private var mSelectItem:JSONObject? = null
    /**
     * Kept so the previous listener can be removed before a new one is added, and again in
     * onDestroy. Without this, repeated taps would stack duplicate listeners.
     */
    private var mIMSDKListener: V2TIMSDKListener? = null

    override fun initView() {
        setTitle("直播大厅")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadLiveListAction()
    }

    override fun initListener() {}

    override fun getLayoutId(): Int {
        return R.layout.act_live_list
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code passed in enterRoom. Coming back from the audience screen
        // reloads the first page whatever the resultCode is.
        if(requestCode == 8888){
            mPage = 1
            loadLiveListAction()
        }
    }

    /**
     * 初始化刷新UI
     */
    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadLiveListAction()
        }

        refreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request is sent. If the request fails,
            // onRequestError steps it back, so the next load-more asks for the same page again.
            mPage++
            loadLiveListAction()
        }
    }

    fun initRecyclerView() {
        val spadding: Int = Apps.dp2px(5f)
        recyclerView?.addItemDecoration(GridSpacingItemDecoration(2, spadding, true))
        recyclerView?.layoutManager = GridLayoutManager(context, 2)
        mAdapter = LiveAdapter(recyclerView)
        // Any child click records the item, but only btnLike goes on to the IM chain that ends in
        // opening the room.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            mSelectItem = mAdapter!!.getItem(position)
            if (view.id == R.id.btnLike) {
                initIMSdk()
            }
        }
        recyclerView?.adapter = mAdapter
        base_empty_text.setText("暂无直播")
    }


    /**
     * 初始化IMSDK
     */
    private fun initIMSdk() {
        // 配置 SDK 基础配置项
        val config = V2TIMSDKConfig()
        // 日志级别
        config.logLevel = V2TIMSDKConfig.V2TIM_LOG_ERROR
        // 添加 IMSDK 监听器
        mIMSDKListener?.let { V2TIMManager.getInstance().removeIMSDKListener(it) }
        // Only a failed connection is shown to the user; a successful connection is just logged.
        mIMSDKListener = object : V2TIMSDKListener() {
            override fun onConnectSuccess() {
                HHLog.e("Room IM　SDK连接成功")
            }

            override fun onConnectFailed(code: Int, error: String?) {
                showToast("Room IM SDK连接失败")
            }
        }
        V2TIMManager.getInstance().addIMSDKListener(mIMSDKListener!!)
        //IM初始化
        V2TIMManager.getInstance()
            .initSDK(context, 1400796519, config)
        // Login is called right after initSDK and does not wait for onConnectSuccess.
        loginIMSDK()
    }

    private fun loginIMSDK() {
        val userId = getUid()
        val userSig = GenerateTestUserSig.genTestUserSig(userId)
        V2TIMManager.getInstance().login(userId, userSig, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 登录成功")
                val nickname: String = Apps.getInstance().getUserInfoObj().optString("nickname")
                val headUrl: String = Apps.getInstance().getUserInfoObj().optString("head_icon")
                // The profile is pushed before joining the group, so the room sees the current
                // nickname and avatar.
                setNicknameAndAvatar(nickname, headUrl)
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room imsdk 登录失败：$code, desc:$desc")
            }
        })
    }

    /**
     * 设置用户昵称和头像
     * @param nickname
     * @param avatarUrl
     */
    fun setNicknameAndAvatar(nickname: String?, avatarUrl: String?) {
        val v2InfoObj = V2TIMUserFullInfo()
        v2InfoObj.faceUrl = avatarUrl
        v2InfoObj.nickname = nickname
        V2TIMManager.getInstance().setSelfInfo(v2InfoObj, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 修改用户信息成功")
                // The room group is joined only after the profile update succeeds. A failure ends
                // the chain with a toast.
                joinRoomGroup()
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room IM SDK 修改用户信息失败：$code, desc:$desc")
                showToast("进入直播间失败")
            }
        })
    }

    private fun joinRoomGroup(){
        // Uses the room's "id" as the group ID. mSelectItem is set in the click listener before
        // the chain starts.
        val groupID: String = mSelectItem!!.optString("id")
        RoomService.getInstance().enterRoom(groupID, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                if (code != 0) {
                    HHLog.e("Room IM　加入群聊失败：${code}>>>>${msg}")
                    showToast("进入直播间失败")
                    return
                }
                HHLog.e("Room IM　加入群聊成功：${code}>>>>${msg}")
                enterRoom()
            }
        })
    }

    private fun enterRoom() {
        val bundle = Bundle()
        // The whole room JSON is passed to the audience screen as a single string under
        // "roomInfo".
        bundle.putString("roomInfo", mSelectItem!!.toString())
        onIntentForResult(LiveAudienceAct::class.java, bundle , 8888)
    }

    /**
     * 设置直播列表
     * @param data
     */
    private fun setLiveList(count: Int, data: ArrayList<JSONObject>) {
        // Page 1 replaces the adapter data and switches between the grid and the empty view; later
        // pages append.
        if (mPage == 1) {
            mAdapter!!.setData(data)
            if (data.isEmpty()) {
                recyclerView?.visibility = View.GONE
                base_empty_layout?.visibility = View.VISIBLE
            } else {
                base_empty_layout?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(data)
        }
        // With count 45 and limit 20, the item count reaches 20, then 40, then 45 on page 3. At
        // that point 45 >= 45 disables further load-more. An empty first page with count 0 also
        // stops load-more.
        if (mAdapter!!.itemCount >= count) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 获取直播列表
     */
    private fun loadLiveListAction() {
        val params = HttpParams()
        params.put("token", getToken())
        params.put("uid", getUid())
        params.put("page", mPage)
        params.put("limit", 20)

        onPostRequestAction(HttpUrls.LIVE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONObject("data")
                val arrList: JSONArray? = data?.optJSONArray("list")
                // The server's total count is read so that setLiveList can tell when every item
                // has been loaded.
                val count = data!!.optInt("count")
                val liveList = ArrayList<JSONObject>()
                if (arrList != null) {
                    for (i in 0 until arrList.length()) {
                        // Items are copied in server order into a list; a missing "list" array
                        // yields an empty page.
                        liveList.add(arrList.optJSONObject(i))
                    }
                }
                setLiveList(count, liveList)
            }

            override fun onRequestFinish() {
                // Both indicators are closed because this one callback serves both refresh and
                // load-more.
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) mPage--
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the removal in initIMSdk, so the singleton manager keeps no listener that refers
        // to this destroyed activity.
        mIMSDKListener?.let { V2TIMManager.getInstance().removeIMSDKListener(it) }
        mIMSDKListener = null
        KeepAliveService.stop(this)
    }
}
