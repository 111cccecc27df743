/*
 * Shows a paged list of the users the current user follows, loaded by POST 20 at a time, with
 * pull-to-refresh, load-more, opening a profile, unfollowing after a confirm dialog, and joining a
 * followed user's live room. mPage drives both the request and whether setDataList replaces or
 * appends adapter data. Joining a room runs a callback chain: IM SDK init, login, setting the own
 * nickname and avatar, entering the room group, then opening the audience screen. mLiveInfo is
 * stored before that chain starts and read by its last two steps, and mIMSDKListener is kept so it
 * can be unregistered.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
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
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.live.act.LiveAudienceAct
import com.wt.friends.ui.live.room.RoomService
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.utils.dialog.TipsDialog

import java.util.ArrayList

import org.json.JSONObject

class UserFollowAct : ProAct() {

    /**
     * Page number of the next request; starts at 1, reset to 1 by refresh and initData, raised by
     * load-more, and lowered again when a later page fails.
     */
    var mPage: Int = 1
    /**
     * live_info object of the row whose live button was tapped; must be set before initIMSdk,
     * because joinRoomGroup and enterRoom force-unwrap it.
     */
    var mLiveInfo: JSONObject? = null
    var mFollowAdapter: FollowAdapter? = null
    /**
     * Kept so the same listener instance can be removed from the IM manager on re-init and in
     * onDestroy.
     */
    private var mIMSDKListener: V2TIMSDKListener? = null

    override fun getLayoutId(): Int {
        return R.layout.act_user_fans
    }

    override fun initView() {
        setTitle("关注列表")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        setStatusBarColor(Color.parseColor("#F2F3F5"), true)

        findViewById<MediumTextView>(R.id.text_count_title1).text = "您共关注了"
        findViewById<MediumTextView>(R.id.text_count_title2).text = "位圈友"

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
    }

    override fun onDestroy() {
        // Unregisters the listener so the IM manager no longer holds a reference to this activity
        // after it is destroyed.
        mIMSDKListener?.let { V2TIMManager.getInstance().removeIMSDKListener(it) }
        mIMSDKListener = null
        super.onDestroy()
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadDataAction()
    }

    private fun initRefreshLayout() {
        // The list stays hidden until the first request finishes; onRequestFinish makes it visible
        // whether the call succeeded or failed.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Raised before the request; if it fails, onRequestError lowers it so the next
            // load-more asks for the same page again.
            mPage++
            loadDataAction()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mFollowAdapter = FollowAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mFollowAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Each row reports clicks on three child views registered in
        // FollowAdapter.setItemChildListener; a click anywhere else on the row does nothing here.
        mFollowAdapter!!.setOnItemChildClickListener { group, view, position ->
            val obj = mFollowAdapter!!.getItem(position)
            if (view.id == R.id.item_layout) {
                queryFriendInfo(obj)
            } else if (view.id == R.id.layout_live) {
                joinLiveRoom(obj)
            } else if (view.id == R.id.status_layout) {
                // The unfollow request is only sent when the dialog's confirm button is pressed,
                // using the row position captured when the status button was tapped.
                val dialog = TipsDialog(getContext()) { v ->
                    if (v!!.id == R.id.tv_confirm){
                        onCancelFollowAction(position)
                    }
                }
                    dialog.show()
                dialog.setTipsTitle("温馨提示")
                dialog.setTips("是否确认取消关注？")
                dialog.setConfirmText("取消关注", Color.parseColor("#2679C5"))
                dialog.setCancelText("取消", Color.parseColor("#131313"))
            }
        }
    }

    private fun queryFriendInfo(obj: JSONObject) {
        // Rows whose is_look is 0, or missing, since optInt then returns 0, show a toast instead
        // of opening the profile.
        if (obj.optInt("is_look") == 0) {
            showToast("该用户禁止陌生人查看主页！")
            return
        }
        val bundle = Bundle()
        bundle.putString("friendId", obj.optString("uid"))
        onIntent(CircleFriendInfoAct::class.java, bundle)
    }

    private fun joinLiveRoom(obj: JSONObject) {
        val status = obj.optInt("live_status")
        // Same live_status test as FollowAdapter.fillData, so only rows drawn with the live marker
        // start the room join; other rows fall back to opening the profile.
        if (status == 1 || status == 2) {
            mLiveInfo = obj.optJSONObject("live_info")
            // A live row without a live_info object does nothing, so the IM chain never runs with
            // a null mLiveInfo.
            if (mLiveInfo != null) {
                initIMSdk()
            }
        } else {
            queryFriendInfo(obj)
        }
    }

    private fun setDataList(dataList: List<JSONObject>) {
        // An empty page ends load-more for good, even on page 1, until the layout's no-more-data
        // state is reset.
        if (dataList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the data and toggles the empty view; later pages only append, so the
        // empty view keeps its page 1 state.
        if (mPage == 1) {
            mFollowAdapter!!.setData(dataList)
            if (mFollowAdapter!!.data.size == 0) {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        } else {
            mFollowAdapter!!.addMoreData(dataList)
        }
        // The count is the number of rows loaded so far, not a server total: after two full pages
        // it reads 40.
        findViewById<BoldTextView>(R.id.text_count).text = mFollowAdapter!!.data.size.toString()
    }

    private fun loadDataAction() {
        val params = HttpParams()
        params.put("type", 1)
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        // Page size; a page shorter than 20 does not stop load-more, only an empty one does.
        params.put("num", 20)

        onPostRequestAction(HttpUrls.BLACK_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Force-unwraps the response and reads data without a null check; each element is
                // copied into a new list handed to setDataList.
                val array = resObj!!.optJSONArray("data")
                val _list: MutableList<JSONObject> = ArrayList()
                for (i in 0 until array.length()) {
                    _list.add(array.optJSONObject(i))
                }
                setDataList(_list)
            }

            override fun onRequestFinish() {
                // Runs for success and error alike, ending both refresh and load-more animations,
                // whichever one started the request.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Rolls back the increment from load-more; page 1 is left as is.
                if (mPage > 1) mPage--
            }
        })
    }

    /**
     * Sends the unfollow request for the row at position; the row is removed only when the
     * response code is 200, and the count is updated to match.
     */
    fun onCancelFollowAction(position: Int) {
        val obj = mFollowAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("to_uid", obj.optString("uid"))
        params.put("type", 1)

        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 200) {
                    mFollowAdapter!!.removeItem(position)
                    // A full rebind after removal also refreshes the positions that later clicks
                    // pass to getItem.
                    mFollowAdapter!!.notifyDataSetChanged()
                    findViewById<BoldTextView>(R.id.text_count).text = mFollowAdapter!!.data.size.toString()
                }
            }

            override fun onRequestFinish() {}
            override fun onRequestError(response: JSONObject?) {}
        })
    }

    /**
     * First step of the room-join chain; each later step starts only from the success callback of
     * the step before it.
     */
    private fun initIMSdk() {
        // 配置腾讯云IM SDK
        val config = V2TIMSDKConfig()
        config.logLevel = 6
        // Removes the listener from an earlier join attempt before making a new one, so repeated
        // taps on live rows leave only one listener registered.
        mIMSDKListener?.let { V2TIMManager.getInstance().removeIMSDKListener(it) }
        mIMSDKListener = object : V2TIMSDKListener() {
            override fun onConnectSuccess() {
                HHLog.e("Room IM　SDK连接成功")
            }

            override fun onConnectFailed(code: Int, error: String?) {
                // Only a connection failure is shown to the user; a successful connection is just
                // logged.
                showToast("Room IM SDK连接失败")
            }
        }
        V2TIMManager.getInstance().addIMSDKListener(mIMSDKListener)
        // 初始化腾讯云IMSdk
        V2TIMManager.getInstance().initSDK(getContext(), IM_SDK_APP_ID, config)
        // Login is started right after initSDK, without waiting for the connect callback.
        loginIMSDK()
    }

    private fun loginIMSDK() {
        val userId = getUid()
        // The signature comes from GenerateTestUserSig for the current uid; on login failure the
        // chain stops with only a log entry and no toast.
        val userSig = GenerateTestUserSig.genTestUserSig(userId)
        // 登录腾讯云IM SDK
        V2TIMManager.getInstance().login(userId, userSig, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 登录成功")
                // Nickname and avatar come from the app-wide user info object; if a key is
                // missing, optString yields an empty string.
                val nickname = Apps.getInstance().userInfoObj.optString("nickname")
                val icon = Apps.getInstance().userInfoObj.optString("head_icon")
                setNicknameAndAvatar(nickname, icon)
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room imsdk 登录失败：$code, desc:$desc")
            }
        })
    }

    /**
     * Sets the signed-in user's IM profile, then continues the chain by entering the room group;
     * on failure the user sees a toast and the chain ends.
     */
    fun setNicknameAndAvatar(nickname: String?, avatarUrl: String?) {
        val info = V2TIMUserFullInfo()
        info.faceUrl = avatarUrl
        info.nickname = nickname
        V2TIMManager.getInstance().setSelfInfo(info, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 修改用户信息成功")
                joinRoomGroup()
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room IM SDK 修改用户信息失败：$code, desc:$desc")
                showToast("进入直播间失败")
            }
        })
    }

    private fun joinRoomGroup() {
        // Takes the room id from the id field of the stored live_info.
        val roomId = mLiveInfo!!.optString("id")
        RoomService.getInstance().enterRoom(roomId, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                // Any non-zero code from RoomService counts as failure and ends the chain with a
                // toast.
                if (code != 0) {
                    HHLog.e("Room IM 加入群聊失败：$code>>>>$msg")
                    showToast("进入直播间失败")
                    return
                }
                HHLog.e("Room IM　加入群聊成功：$code>>>>$msg")
                enterRoom()
            }
        })
    }

    private fun enterRoom() {
        val bundle = Bundle()
        // The whole live_info object is passed as a JSON string under roomInfo to the audience
        // screen, opened for result with request code 8888.
        bundle.putString("roomInfo", mLiveInfo!!.toString())
        onIntentForResult(LiveAudienceAct::class.java, bundle, 8888)
    }

    /**
     * Binds one followed user per row from a JSONObject: avatar, display name, follow and fan
     * counts, follow status button and live marker.
     */
    class FollowAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_fans) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.item_layout)
            helper.setItemChildClickListener(R.id.status_layout)
            helper.setItemChildClickListener(R.id.layout_live)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imgAvatar = helper.getImageView(R.id.img_avatar)
            ImageUtil.getInstance().loadImage(mContext, imgAvatar, model.optString("head_icon"))
            val remark = model.optString("remarks")
            // The remark takes priority over the nickname whenever it is not empty.
            helper.setText(R.id.text_name, if (remark.isEmpty()) model.optString("nickname") else remark)

            val follow = model.optString("follow")
            val fans = model.optString("fans")
            helper.setText(R.id.text_follow, "关注:$follow | 粉丝:$fans")

            val statusLayout = helper.getView(R.id.status_layout) as RelativeLayout
            val imgStatus = helper.getImageView(R.id.img_status)
            val status = helper.getTextView(R.id.text_status)

            // is_mutual 0 draws a grey followed label, 1 a grey mutual-follow label, and any other
            // value, missing included since optInt then returns 0 only for missing keys, a blue
            // follow button.
            when (model.optInt("is_mutual")) {
                0 -> {
                    statusLayout.setBackgroundResource(R.drawable.base_radius_frame_999999_6)
                    imgStatus.setImageResource(R.mipmap.pic_fans_status2)
                    status.setTextColor(Color.parseColor("#999999"))
                    status.text = "已关注"
                }
                1 -> {
                    statusLayout.setBackgroundResource(R.drawable.base_radius_frame_999999_6)
                    imgStatus.setImageResource(R.mipmap.pic_fans_status3)
                    status.setTextColor(Color.parseColor("#999999"))
                    status.text = "相互关注"
                }
                else -> {
                    statusLayout.setBackgroundResource(R.drawable.base_radius_frame_277ac5_6)
                    imgStatus.setImageResource(R.mipmap.pic_fans_status1)
                    status.setTextColor(Color.parseColor("#277AC5"))
                    status.text = "关注"
                }
            }

            val liveLayout = helper.getView(R.id.layout_live) as RelativeLayout
            val status1 = model.optInt("live_status")
            // live_status 1 or 2 gives a red background and shows the live text; any other value
            // clears the background and hides the text.
            if (status1 == 1 || status1 == 2) {
                liveLayout.setBackgroundColor(Color.parseColor("#ff5656"))
                helper.setVisibility(R.id.text_live, View.VISIBLE)
            } else {
                liveLayout.setBackgroundColor(Color.parseColor("#00000000"))
                helper.setVisibility(R.id.text_live, View.GONE)
            }
        }
    }

    companion object {
        // Tencent IM SDK app id
        private const val IM_SDK_APP_ID = 1400796519
    }

}
