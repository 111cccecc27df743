/*
 * Shows a paged list of the current user's followers and lets the user follow back or unfollow
 * each one, open a follower's profile, or join a follower's live room. loadDataAction posts the
 * page number and a size of 20 to the fans endpoint. setDataList then reshapes each row into the
 * adapter's own JSON keys, replacing the list on page 1 and appending on later pages. The refresh
 * layout's listeners move the shared page counter before each load. Joining a live room runs a
 * callback chain (IM init, login, profile update, group entry, audience screen) that reads the
 * live_info held in mLiveInfo.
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
import cn.bingoogolapple.photopicker.widget.BGAImageView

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

import org.json.JSONArray
import org.json.JSONObject

class UserFansAct : ProAct() {

    /**
     * Created in initRecyclerView, so every !! use of it depends on initView having run first.
     */
    var mFansAdapter: FansAdapter? = null
    /**
     * One-based page sent to the server: refresh resets it to 1, load-more increments it, and a
     * failed load-more steps it back.
     */
    var page: Int = 1
    /**
     * live_info of the follower whose live button was last tapped. joinRoomGroup and enterRoom
     * read it after the asynchronous IM steps, so a second tap before those steps finish switches
     * the room they use.
     */
    var mLiveInfo: JSONObject? = null
    /**
     * Kept so the listener can be removed again; initIMSdk replaces it on each join and onDestroy
     * detaches it.
     */
    private var mImSdkListener: V2TIMSDKListener? = null

    override fun onDestroy() {
        super.onDestroy()
        if (mImSdkListener != null) V2TIMManager.getInstance().removeIMSDKListener(mImSdkListener)
    }


    override fun initView() {
        setTitle("粉丝列表")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        setStatusBarColor(Color.parseColor("#F2F3F5"), true)

        findViewById<MediumTextView>(R.id.text_count_title1).text = "您共有"
        findViewById<MediumTextView>(R.id.text_count_title2).text = "位粉丝"
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
    }

    override fun initData() {
        showLoading("")
        loadDataAction()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_fans
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Resetting page before loading makes setDataList take the replace branch and finish the
        // refresh.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            loadDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Advances before the request; onRequestError undoes this if the page fails to load.
            page++
            loadDataAction()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mFansAdapter = FansAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mFansAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Child clicks are routed by view id; these three ids are the ones FansAdapter registers
        // in setItemChildListener.
        mFansAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val obj = mFansAdapter!!.getItem(position)
            when (childView.id) {
                R.id.info_layout -> {
                    queryFriendInfo(obj)
                }
                R.id.live_layout -> {
                    joinLiveRoom(obj)
                }
                R.id.status_layout -> {
                    // status 1 means mutual follow (copied from is_mutual), so removing it asks
                    // for confirmation first; a one-way follower is sent straight to
                    // onCancelFollowAction with no dialog.
                    if (obj.optInt("status") == 1) {
                        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
                            override fun click(view: View?) {
                                when (view!!.id) {
                                    R.id.tv_confirm -> {
                                        // Only the confirm button triggers the request; other ids
                                        // do nothing here.
                                        onCancelFollowAction(position)
                                    }
                                }
                            }
                        })
                        dialog.show()
                        dialog.setTipsTitle("温馨提示")
                        dialog.setTips("是否确认取消关注？")
                        dialog.setConfirmText("取消关注", Color.parseColor("#2679C5"))
                        dialog.setCancelText("取消", Color.parseColor("#131313"))
                    } else {
                        onCancelFollowAction(position)
                    }
                }
            }
        }
    }

    private fun queryFriendInfo(obj: JSONObject) {
        // setDataList stores is_look as a string and optInt parses it. A missing value becomes ""
        // and then 0, so the profile is blocked in that case too.
        if (obj.optInt("is_look") == 0) {
            showToast("该用户禁止陌生人查看主页！")
            return
        }
        val bundle = Bundle()
        // uid was stored as an int, so optString yields its decimal text, e.g. 42 becomes "42".
        bundle.putString("friendId", obj.optString("uid"))
        onIntent(CircleFriendInfoAct::class.java, bundle)
    }

    private fun joinLiveRoom(obj: JSONObject) {
        val isLive = obj.optInt("live_status")
        // Live statuses 1 and 2 both count as live here and in FansAdapter.fillData; any other
        // value falls back to the profile page.
        if (isLive == 1 || isLive == 2) {
            mLiveInfo = obj.optJSONObject("live_info")
            // With no live_info object nothing happens: no IM setup and no toast.
            if (mLiveInfo != null) {
                initIMSdk()
            }
        } else {
            queryFriendInfo(obj)
        }
    }

    /**
     * Maps server keys to adapter keys: head_icon to headerUrl, create_time to createTime,
     * is_mutual to status. nickname takes remarks when remarks is non-empty, otherwise the server
     * nickname.
     */
    private fun setDataList(obj: JSONArray) {
        val mList: MutableList<JSONObject> = ArrayList()
        for (index in 0 until obj.length()) {
            val optObj = obj.optJSONObject(index)
            val newObj = JSONObject()
            newObj.put("headerUrl", optObj.optString("head_icon"))
            newObj.put("uid", optObj.optInt("uid"))
            val remarks = optObj.optString("remarks")
            val name = optObj.optString("nickname")
            // optString returns "" for a missing key, so an absent remarks falls through to
            // nickname.
            if (remarks == "") {
                newObj.put("nickname", name)
            } else {
                newObj.put("nickname", remarks)
            }
            newObj.put("is_look", optObj.optString("is_look"))
            newObj.put("createTime", optObj.optString("create_time"))
            newObj.put("status", optObj.optInt("is_mutual"))
            newObj.put("live_status", optObj.optInt("live_status"))
            newObj.put("live_info", optObj.optJSONObject("live_info"))
            mList.add(newObj)
        }
        // Page 1 replaces the list and toggles the empty view; later pages only append.
        if (page == 1) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            mFansAdapter!!.setData(mList)
            if (mFansAdapter!!.data.size == 0) {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        } else {
            // 20 matches the num sent in loadDataAction. A short page, e.g. 7 rows on page 3,
            // marks the end so load-more stops firing.
            if (mList.size < 20) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            } else {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
            mFansAdapter!!.addMoreData(mList)
        }
        // Shows how many rows are loaded so far, not a server total: after a page 1 of 20 rows and
        // a page 2 of 7 rows it reads 27.
        findViewById<BoldTextView>(R.id.text_count).text = mFansAdapter!!.data.size.toString()
    }


    /**
     * Sends type 1 for to_uid and, on code 200, flips the row's status between 1 and 0 locally
     * instead of reloading the list.
     */
    private fun onCancelFollowAction(position: Int) {
        // The JSONObject is the adapter's own row, so the put calls below change it in place
        // before setItem stores it back at the same position.
        val obj = mFansAdapter!!.getItem(position)
        val httpParams = HttpParams()
        httpParams.put("uid", uid)
        httpParams.put("token", token)
        httpParams.put("to_uid", obj.optInt("uid"))
        httpParams.put("type", 1)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Non-200 codes leave the row unchanged and show no message.
                if (jsonObject!!.optInt("code") == 200) {
                    if (obj.optInt("status") == 1) {
                        obj.put("status", 0)
                    } else {
                        obj.put("status", 1)
                    }
                    mFansAdapter!!.setItem(position, obj)
                }
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}

        })
    }

    private fun loadDataAction() {
        val httpParams = HttpParams()
        httpParams.put("uid", uid)
        httpParams.put("token", token)
        httpParams.put("page", page)
        httpParams.put("num", 20)
        onPostRequestAction(HttpUrls.FANS_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // getJSONArray throws if data is missing or not an array, unlike the opt calls
                // used elsewhere.
                val jsonArray = jsonObject!!.getJSONArray("data")
                setDataList(jsonArray)
            }

            // Runs after both success and error, so finishRefresh is called even for load-more
            // requests.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            override fun onRequestError(response: JSONObject?) {
                // Only load-more failures are rolled back: page goes back so the next pull retries
                // the same page, and the footer shows a failed finish. A failed page 1 leaves the
                // current list in place.
                if (page > 1) {
                    page--
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
                }
            }
        })
    }


    /**
     * Binds rows built by setDataList to item_fans and registers the three clickable child views
     * that UserFansAct routes by id.
     */
    class FansAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_fans) {
        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.info_layout)
            helper.setItemChildClickListener(R.id.status_layout)
            helper.setItemChildClickListener(R.id.live_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject) {
            val headerUrl = helper!!.getView(R.id.img_headerUrl) as BGAImageView
            ImageUtil.getInstance().loadImage(mContext, headerUrl, model.optString("headerUrl"))
            // Rows from setDataList carry no remarks key, so this is "" and the nickname branch
            // runs; nickname already holds the remark when there was one.
            val remarks = model.optString("remarks")
            if (remarks.isEmpty()) {
                helper.setText(R.id.text_fans_name, model.optString("nickname"))
            } else {
                helper.setText(R.id.text_fans_name, remarks)
            }
            helper.setText(R.id.text_fans_createTime,
                model.optString("createTime") + " 关注了你")

            val statusLayout = helper.getView(R.id.status_layout) as RelativeLayout
            val imgStatus = helper.getImageView(R.id.img_status)
            val textStatus = helper.getTextView(R.id.text_status)
            // This is the same status flag that onCancelFollowAction toggles: 1 draws the grey
            // mutual style, and any other value draws the blue follow style.
            if (model.optInt("status") == 1) {
                statusLayout.setBackgroundResource(R.drawable.base_radius_frame_999999_6)
                imgStatus.setImageResource(R.mipmap.pic_fans_status3)
                textStatus.setTextColor(Color.parseColor("#999999"))
                textStatus.text = "相互关注"
            } else {
                statusLayout.setBackgroundResource(R.drawable.base_radius_frame_277ac5_6)
                imgStatus.setImageResource(R.mipmap.pic_fans_status1)
                textStatus.setTextColor(Color.parseColor("#277AC5"))
                textStatus.text = "关注"
            }

            val liveLayout = helper.getView(R.id.live_layout) as RelativeLayout
            val isLive = model.optInt("live_status")
            // Same live test as joinLiveRoom, so the red live badge marks the rows whose tap
            // starts the room join.
            if (isLive == 1 || isLive == 2) {
                liveLayout.setBackgroundColor(Color.parseColor("#ff5656"))
                helper.setVisibility(R.id.text_fans_live_info, View.VISIBLE)
            } else {
                // Set to transparent so a recycled view that previously showed a live row does not
                // keep the red background.
                liveLayout.setBackgroundColor(Color.parseColor("#00000000"))
                helper.setVisibility(R.id.text_fans_live_info, View.GONE)
            }
        }
    }

    /**
     * First step of the join chain; each later step starts from the previous step's success
     * callback.
     */
    private fun initIMSdk() {
        val config = V2TIMSDKConfig()
        config.logLevel = V2TIMSDKConfig.V2TIM_LOG_ERROR
        // Removing the old listener first keeps only one listener registered even when the user
        // joins several rooms.
        if (mImSdkListener != null) V2TIMManager.getInstance().removeIMSDKListener(mImSdkListener)
        mImSdkListener = object : V2TIMSDKListener() {

            override fun onConnectSuccess() {
                HHLog.e("Room IM　SDK连接成功")
            }

            override fun onConnectFailed(code: Int, error: String?) {
                showToast("Room IM SDK连接失败")
            }
        }
        V2TIMManager.getInstance().addIMSDKListener(mImSdkListener)
        // loginIMSDK is called right after initSDK without waiting for the connect callback; a
        // connection failure only shows a toast.
        V2TIMManager.getInstance().initSDK(context, SDK_APP_ID, config)
        loginIMSDK()
    }

    private fun loginIMSDK() {
        val userId: String = uid
        val userSig: String = GenerateTestUserSig.genTestUserSig(userId)
        // On success, pushes the app user's nickname and head_icon before joining; a login failure
        // is only logged.
        V2TIMManager.getInstance().login(userId, userSig, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 登录成功")
                val nickname = Apps.getInstance().userInfoObj.optString("nickname")
                val avatar = Apps.getInstance().userInfoObj.optString("head_icon")
                setNicknameAndAvatar(nickname, avatar)
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room imsdk 登录失败：" + code + ", desc:" + desc)
            }
        })
    }

    /**
     * Public, but called here only from the login callback; a failure ends the chain with a toast.
     */
    fun setNicknameAndAvatar(nickname: String?, avatarUrl: String?) {
        val v2TIMUserFullInfo = V2TIMUserFullInfo()
        v2TIMUserFullInfo.faceUrl = avatarUrl
        v2TIMUserFullInfo.nickname = nickname
        V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 修改用户信息成功")
                joinRoomGroup()
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room IM SDK 修改用户信息失败：" + code + ", desc:" + desc)
                showToast("进入直播间失败")
            }
        })
    }

    private fun joinRoomGroup() {
        // optString gives "" if live_info has no id.
        val roomId = mLiveInfo!!.optString("id")
        RoomService.getInstance().enterRoom(roomId, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                // Any non-zero code stops the chain with a toast and never opens the audience
                // screen.
                if (code != 0) {
                    HHLog.e("Room IM　加入群聊失败：" + code + ">>>>" + msg)
                    showToast("进入直播间失败")
                    return
                }
                HHLog.e("Room IM　加入群聊成功：" + code + ">>>>" + msg);
                enterRoom()
            }

        })
    }

    private fun enterRoom() {
        val bundle = Bundle()
        bundle.putString("roomInfo", mLiveInfo!!.toString())
        // Passes the whole live_info JSON as a string; 8888 is the request code the result comes
        // back under.
        onIntentForResult(LiveAudienceAct::class.java, bundle, 8888)
    }

    /**
     * Holds the IM application id passed to initSDK in initIMSdk.
     */
    companion object {
        // Tencent IM SDKAppID
        private const val SDK_APP_ID = 1400796519
    }
}
