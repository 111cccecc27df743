/*
 * Shows another user's profile, loaded by the friendId extra, and lets the viewer follow,
 * blacklist, report, remark, befriend, delete, chat with, share, or join that user's live room.
 * initData calls loadCircleFriendInfoAction, whose result goes to setCircleFriendInfo. That method
 * keeps the response in mDataObj and passes it to the set*Status and set*Data methods, which read
 * their flags from this one shared object. Most actions post to the server, then either reload the
 * whole profile or flip one flag in mDataObj and redraw only that part. Joining a live room is one
 * chain of callbacks: IM SDK init, login, own-profile update, room join, then the audience screen.
 */
package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.liteav.debug.GenerateTestUserSig
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.bean.TypeBean
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.live.act.LiveAudienceAct
import com.wt.friends.ui.live.room.RoomService
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.ui.message.act.ChatAct
import com.wt.friends.utils.dialog.AddFailDialog
import com.wt.friends.utils.dialog.AddFriendsDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.ReportDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.HorizontalItemDecoration2
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper

import org.json.JSONObject

/**
 * Uses ProAct for getUid, getToken, onPostRequestAction, onIntent, loading and toasts. The click
 * handlers read mDataObj with !!, so they expect the profile request to have succeeded before the
 * user taps them.
 */
class CircleFriendInfoAct : ProAct() {

    /**
     * Holds up to three joined circles. setJoinCircleData refills it after each profile load.
     */
    private var mCircleAdapter: CircleAdapter? = null
    /**
     * Holds up to four dynamics plus a trailing tile that opens the full list.
     * setCreateDynamicData refills it after each profile load.
     */
    private var mDynamicAdapter: DynamicAdapter? = null
    /**
     * Created on the first showReportDialog call and reused after that. A type chosen in
     * showReportReasonDialog is set on the same instance that later confirms the report.
     */
    private var mReportDialog: ReportDialog? = null
    /**
     * Stays null or empty until loadReportTypeListAction fills it. The report button checks this
     * to decide between fetching the types first and opening the dialog directly.
     */
    private var mReportTypeList: ArrayList<TypeBean>? = null
    /**
     * The live_info sub-object, stored by joinLiveRoom only when the user is live. joinRoomGroup
     * reads its id and enterRoom sends all of it on as a string.
     */
    var mLiveInfo: JSONObject? = null
    /**
     * The data object from the latest profile response, replaced on every reload. The UI reads
     * is_friends, is_follow, is_blacklist, live_status, remarks and userInfo from it. Follow and
     * blacklist actions edit it in place.
     */
    var mDataObj: JSONObject? = null
    /**
     * The IM listener registered last. It is kept so it can be removed before a new one is added
     * and again in onDestroy.
     */
    private var mIMSDKListener: V2TIMSDKListener? = null

    override fun getLayoutId(): Int {
        return R.layout.act_circle_friend_info
    }

    /**
     * The refresh area and bottom action bar start hidden. setCircleFriendInfo shows them once
     * data arrives, so the controls are not usable before mDataObj exists.
     */
    override fun initView() {
        // Pushes the title bar below the status bar by padding its top by the status bar height.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initDynamicRecyclerView()
        initCircleRecyclerView()
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.bottom_layout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.remark_layout).setOnClickListener {
            showEditRemarkDialog()
        }
        findViewById<MediumTextView>(R.id.text_report).setOnClickListener {
            // The first tap fetches the report types, and the fetch's success handler opens the
            // dialog. Later taps open the dialog directly from the cached list.
            if (mReportTypeList == null || mReportTypeList!!.size == 0) {
                loadReportTypeListAction()
            } else {
                showReportDialog()
            }
        }
        findViewById<MediumTextView>(R.id.text_add_blacklist).setOnClickListener {
            showBlackListDialog()
        }
        findViewById<MediumButton>(R.id.btn_follow).setOnClickListener {
            onFollowAction()
        }
        findViewById<MediumButton>(R.id.btn_add_friend).setOnClickListener {
            // Only users who are not already friends (is_friends other than 1) get the add-friend
            // dialog. For existing friends the tap does nothing.
            if (mDataObj!!.optInt("is_friends") != 1) {
                showAddFriendDialog()
            }
        }
        findViewById<MediumTextView>(R.id.text_chat).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("friendId", friendId)
            // The chat screen title uses the viewer's remark when set and falls back to the user's
            // nickname. optString returns an empty string for a missing key, so a missing remark
            // also takes the fallback.
            var name = mDataObj!!.optString("remarks")
            if (name.isEmpty()) {
                name = mDataObj!!.optJSONObject("userInfo").optString("nickname")
            }
            bundle.putString("toNickName", name)
            onIntent(ChatAct::class.java, bundle)
        }
        findViewById<MediumTextView>(R.id.text_share).setOnClickListener {
            showShareDialog()
        }
        findViewById<MediumTextView>(R.id.text_circle).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("friendId", friendId)
            onIntent(UserCircleListAct::class.java, bundle)
        }
        findViewById<MediumTextView>(R.id.text_circle2).setOnClickListener {
            // Both circle entries lead to the same list screen, because this one just replays the
            // click on text_circle.
            findViewById<MediumTextView>(R.id.text_circle).callOnClick()
        }
        findViewById<MediumTextView>(R.id.text_dynamic).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("friendId", friendId)
            onIntent(UserDynamicListAct::class.java, bundle)
        }
        findViewById<RelativeLayout>(R.id.delete_layout).setOnClickListener {
            showDeleteDialog()
        }
        findViewById<RelativeLayout>(R.id.headerLayout).setOnClickListener {
            // When this screen was opened from a live room (isLive extra), tapping the header goes
            // back to that room instead of starting a second join.
            if (isLive) {
                finish()
            } else {
                joinLiveRoom()
            }
        }
    }

    override fun initData() {
        // Shows a loading indicator before the first profile request. Pull-to-refresh reloads use
        // the refresh spinner instead.
        showLoading("")
        loadCircleFriendInfoAction()
    }


    private fun initRefreshLayout() {
        // Only pull-to-refresh is enabled. Each refresh reruns the full profile request, and
        // onRequestFinish stops the spinner.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadCircleFriendInfoAction()
        }
    }

    private fun initDynamicRecyclerView() {
        // Lays the dynamic list out horizontally with an 11 dp item spacing passed to
        // HorizontalItemDecoration2.
        val spacing = Apps.dp2px(11f)
        findViewById<RecyclerView>(R.id.rvDynamic).addItemDecoration(
            HorizontalItemDecoration2(
                0,
                spacing,
                0
            )
        )
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rvDynamic).layoutManager = linearLayoutManager
        mDynamicAdapter = DynamicAdapter(findViewById<RecyclerView>(R.id.rvDynamic))
        findViewById<RecyclerView>(R.id.rvDynamic).adapter = mDynamicAdapter
        findViewById<RecyclerView>(R.id.rvDynamic).itemAnimator = DefaultItemAnimator()
        // A real dynamic has an id and opens its detail screen. The synthetic "all" tile added by
        // setCreateDynamicData has no id, so it replays the click that opens the user's full
        // dynamic list.
        mDynamicAdapter!!.setOnItemChildClickListener { parent, itemView, position ->
            val itemObj = mDynamicAdapter!!.getItem(position)
            when (itemView.id) {
                R.id.swipeItemLayout -> {
                    if (itemObj.has("id")) {
                        val bundle = Bundle()
                        bundle.putString("id", itemObj.optString("id"))
                        onIntent(DynamicDetailsAct::class.java, bundle)
                    } else {
                        findViewById<MediumTextView>(R.id.text_dynamic).callOnClick()
                    }

                }

            }
        }
    }

    private fun initCircleRecyclerView() {
        // Lays the circles out vertically. A tap on a row opens that circle's detail screen, keyed
        // by the item's id.
        findViewById<RecyclerView>(R.id.rvCircle).layoutManager = LinearLayoutManager(context)
        mCircleAdapter = CircleAdapter(findViewById<RecyclerView>(R.id.rvCircle))
        findViewById<RecyclerView>(R.id.rvCircle).adapter = mCircleAdapter
        findViewById<RecyclerView>(R.id.rvCircle).itemAnimator = DefaultItemAnimator()
        mCircleAdapter!!.setOnItemChildClickListener { parent, itemView, position ->
            val itemObj = mCircleAdapter!!.getItem(position)
            when (itemView.id) {
                R.id.swipeItemLayout -> {
                    val bundle = Bundle()
                    bundle.putString("circleId", itemObj.optString("id"))
                    onIntent(CircleDetailsAct::class.java, bundle)
                }

            }
        }
    }

    /**
     * Read from the intent extras each time it is used, with an empty string when the key is
     * absent. It requires the activity to have been started with extras.
     */
    private val friendId: String
        private get() {
            val bundle = intent.extras
            return bundle!!.getString("friendId", "")
        }

    /**
     * True when the screen was opened from inside a live room. In that case the header tap only
     * closes the screen.
     */
    private val isLive: Boolean
        private get() {
            val bundle = intent.extras
            return bundle!!.getBoolean("isLive", false)
        }

    /**
     * An empty remark is refused with a toast and no request is sent. The edit box is prefilled
     * with the current remark from mDataObj.
     */
    private fun showEditRemarkDialog() {
        val nickNameDialog =
            NickNameDialog(context, object : NickNameDialog.OnClick {
                override fun click(view: View?, nickName: String) {
                    when (view!!.id) {
                        R.id.tv_confirm -> {
                            if (nickName.isEmpty()) {
                                showToast("请输入备注")
                            } else {
                                onEditFriendRemarkAction(nickName)
                            }
                        }
                    }
                }
            })
        nickNameDialog.show()
        nickNameDialog.setTipsTitle("设置备注")
        nickNameDialog.setEditText(mDataObj!!.optString("remarks"))
        nickNameDialog.setEditHint("请输入备注")
    }

    private fun showReportDialog() {
        if (mReportDialog == null) {
            mReportDialog = ReportDialog(context, object : ReportDialog.OnClick {
                // Choosing a type opens the type list. Confirming sends the selected type id as a
                // string together with the typed reason.
                override fun onCheckTypeClick(typeId: Int) {
                    showReportReasonDialog(typeId)
                }

                override fun onConfirmClick(type: Int, reason: String) {
                    onReportAction(type.toString(), reason)
                }
            })
        }
        mReportDialog!!.show()
    }

    /**
     * The position parameter holds a report type id, not a list index. It is turned into an index
     * to preselect a row, and coerceAtLeast(0) maps a missing id (-1) to the first row. Example:
     * ids [3,5,7] with 5 gives index 1, and with 9 gives index 0.
     */
    private fun showReportReasonDialog(position: Int) {
        val dialog = ListDialog(context, object : ListDialog.OnClick {
            override fun click(position: Int, type: TypeBean) {
                // Writes the chosen type back into the shared report dialog, so a later confirm
                // uses it.
                mReportDialog!!.setSelectReportType(type)
            }
        })
        dialog.show()
        dialog.setTipsTitle("举报类型")
        dialog.setDataList(mReportTypeList!!)
        dialog.setCurrentPosition(mReportTypeList!!.indexOfFirst { it.id == position.toLong() }.coerceAtLeast(0))
    }

    private fun showBlackListDialog() {
        // Chooses the add or remove wording from the current flag. Confirming always calls
        // setBlackListAction, which flips the flag on success.
        val isBlackList = mDataObj!!.optInt("is_blacklist") != 0
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                when (view!!.id) {
                    R.id.tv_confirm -> {
                        setBlackListAction()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
        if (!isBlackList) {
            dialog.setTips("是否加入黑名单", Gravity.CENTER)
        } else {
            dialog.setTips("是否从黑名单移除", Gravity.CENTER)
        }
    }

    private fun showAddFriendDialog() {
        val dialog = AddFriendsDialog(this, object : AddFriendsDialog.OnClick {
            override fun click(view: View?, reason: String) {
                when (view!!.id) {
                    // Both confirm buttons of the add-friend dialog submit the entered text as the
                    // application message.
                    R.id.text_sure, R.id.text_complete -> {
                        onAddFriendApplyAction(reason)
                    }
                }
            }
        })
        dialog.show()
    }

    private fun showAddFriendFailDialog() {
        // Only tells the user the application failed. Its click callback does nothing.
        AddFailDialog(this, object : AddFailDialog.OnClick {
            override fun click(view: View?, reason: String) {

            }
        }).show()
    }

    private fun showDeleteDialog() {
        // The friend is deleted only through the confirm button. Cancelling just closes the
        // dialog.
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                when (view!!.id) {
                    R.id.tv_confirm -> {
                        onDeleteFriendAction()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("是否删除该好友", Gravity.CENTER)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    private fun showShareDialog() {
        // Each option is written as "id,title" and split into a TypeBean. Example: "2,…" becomes
        // id 2L and routes to shareToQQ. The id 0 entry matches no branch, so choosing it only
        // closes the list.
        val shareList =
            mutableListOf(
                "1,推荐给微信好友",
                "2,推荐给QQ好友",
                "0,取消"
            )
        val dataList: ArrayList<TypeBean> = ArrayList<TypeBean>()
        for (typeStr in shareList) {
            val bean = TypeBean()
            val strArray = typeStr.split(",")
            bean.id = strArray[0].toLong()
            bean.title = strArray[1]
            dataList.add(bean)
        }
        val shareDialog = ListDialog2(context, object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {

                when (typeBean.id) {
                    1L -> {
                        shareToWeChat()
                    }
                    2L -> {
                        shareToQQ()
                    }
                }

            }
        })
        shareDialog.show()
        shareDialog.setTipsTitle("请选择推荐方式")
        shareDialog.setDataList(dataList)
    }

    private fun shareToWeChat() {
        // Shares the download link to a WeChat chat with an empty body. Success and failure are
        // only logged.
        val shareParams = ShareParams()
        shareParams.title = "邀请您加入老友宝智能平台"
        shareParams.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        shareParams.text = ""
        shareParams.shareType = 0
        WechatHelper.getInstance().shareWechat(
            shareParams,
            object : SucceedAndFailedHandler {
                override fun onSuccess(obj: Any) {
                    //分享成功
                    HHLog.e("微信对话分享成功")
                }

                override fun onFailure(errorCode: Int) {
                    //做失败处理
                    HHLog.e("微信对话分享失败")
                }
            })
    }

    private fun shareToQQ() {
        val params = Bundle()
        params.putString("title", "邀请您加入老友宝智能平台")
        params.putString("appName", "老友宝智能平台")
        params.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        // Permission is marked as granted before createInstance. The QQ app id and authority come
        // from Configs.
        Tencent.setIsPermissionGranted(true)
        val api =
            Tencent.createInstance(
                Configs.BaseKey.getQQ_APPID(),
                Apps.getApp(),
                Configs.BaseKey.getQQ_APP_AUTHORITIES()
            )
        api.shareToQQ(this, params, object : IUiListener {
            override fun onComplete(response: Any?) {
                HHLog.e("onComplete>>>>>>>>" + response!!)
            }

            override fun onError(e: UiError?) {
                HHLog.e("onError: " + e!!.errorMessage)
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            override fun onWarning(code: Int) {
                // Only warning code -19 is logged. All other warnings and all results are just
                // logged or ignored.
                if (code == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    private fun setCircleFriendInfo(dataObj: JSONObject) {
        // mDataObj must be assigned first, because every set* call at the end of this method reads
        // it.
        mDataObj = dataObj
        val remark = dataObj.optString("remarks")
        val userInfo = dataObj.optJSONObject("userInfo")
        if (userInfo != null) {
            ImageUtil.getInstance().loadImage(
                context,
                findViewById<BGAImageView>(R.id.img_header),
                userInfo.optString("head_icon")
            )
            findViewById<TextView>(R.id.text_fans_count).text = userInfo.optString("fans")
            findViewById<TextView>(R.id.text_follow_count).text = userInfo.optString("follow")
            val nickname = userInfo.optString("nickname")
            findViewById<SourceHanSerifCNBoldTextView>(R.id.text_nickname).text =
                if (remark.isEmpty()) nickname else remark
            findViewById<MediumTextView>(R.id.text_introduction).text =
                userInfo.optString("introduce")
            // Builds the age line as the age group title, a separator, the value of year, then a
            // fixed suffix, all in one string.
            findViewById<MediumTextView>(R.id.text_age).text =
                userInfo.optString("age_group_title") + "  |  " + userInfo.optString("year") + "周岁"
            findViewById<MediumTextView>(R.id.text_address).text = userInfo.optString("address")
            findViewById<MediumTextView>(R.id.text_hobby).text = userInfo.optString("hobby")

            // Hides the action bar when the profile belongs to the logged-in user, so that user
            // cannot follow, add or report themselves.
            if (userInfo.optString("id") == getUid()) {
                findViewById<RelativeLayout>(R.id.bottom_layout).visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(R.id.bottom_layout).visibility = View.VISIBLE
            }
        }
        // Shows the content even when userInfo is missing. In that case only the flag-driven parts
        // below are updated.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE

        setBlackListStatus()
        setFollowStatus()
        setFriendStatus()
        setCreateDynamicData()
        setJoinCircleData()
        setLiveInfo()
    }


    private fun setBlackListStatus() {
        // Only the value 1 counts as blacklisted here. Any other value shows the add-to-blacklist
        // label.
        val isBlackList = mDataObj!!.optInt("is_blacklist") == 1
        if (isBlackList) {
            findViewById<MediumTextView>(R.id.text_blacklist).text = "移除黑名单"
        } else {
            findViewById<MediumTextView>(R.id.text_blacklist).text = "加入黑名单"
        }
    }

    private fun setFollowStatus() {
        val isFollow = mDataObj!!.optInt("is_follow") == 1
        if (isFollow) {
            findViewById<MediumButton>(R.id.btn_follow).text = "已关注"
        } else {
            findViewById<MediumButton>(R.id.btn_follow).text = "关注TA"
        }
    }

    private fun setFriendStatus() {
        // Friends get chat and delete controls and no add-friend area. Non-friends get the
        // reverse.
        val isFriend = mDataObj!!.optInt("is_friends") == 1
        if (isFriend) {
            findViewById<MediumTextView>(R.id.text_chat).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.friends_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.delete_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.v_delete).visibility = View.VISIBLE
        } else {
            findViewById<MediumTextView>(R.id.text_chat).visibility = View.GONE
            findViewById<LinearLayout>(R.id.friends_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.delete_layout).visibility = View.GONE
            findViewById<View>(R.id.v_delete).visibility = View.GONE
        }
    }

    /**
     * Shows at most four dynamics and always ends with an "all" tile that has no img and no id.
     * Example: 6 dynamics give 5 tiles, and 0 dynamics give only the "all" tile. When dynamic_list
     * is missing, the adapter keeps its previous data.
     */
    private fun setCreateDynamicData() {
        val dataList = mutableListOf<JSONObject>()
        val dataArray = mDataObj!!.optJSONArray("dynamic_list")
        if (dataArray != null) {
            var size = dataArray.length()
            if (size > 4) {
                size = 4
            }
            for (index in 0 until size) {
                dataList.add(dataArray.optJSONObject(index))
            }
            val d = JSONObject()
            d.put("title", "全部")
            dataList.add(d)
            mDynamicAdapter!!.data = dataList
        }
    }

    /**
     * Shows at most three circles with no trailing tile. Example: 5 circles give 3 rows. When
     * circle_list is missing, the adapter keeps its previous data.
     */
    private fun setJoinCircleData() {
        val dataList = mutableListOf<JSONObject>()
        val dataArray = mDataObj!!.optJSONArray("circle_list")
        if (dataArray != null) {
            var size = dataArray.length()
            if (size > 3) {
                size = 3
            }
            for (index in 0 until size) {
                dataList.add(dataArray.optJSONObject(index))
            }
            mCircleAdapter!!.data = dataList
        }
    }

    private fun setLiveInfo() {
        // live_status 1 and 2 both count as live and switch the header to the red background with
        // the live badge. Any other value restores the plain header.
        val liveStatus = mDataObj!!.optInt("live_status")
        if (liveStatus == 1 || liveStatus == 2) {
            findViewById<RelativeLayout>(R.id.headerLayout)
                .setBackgroundColor(Color.parseColor("#ff5656"))
            findViewById<TextView>(R.id.textLiveing).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.headerLayout)
                .setBackgroundColor(Color.parseColor("#EAECF8"))
            findViewById<TextView>(R.id.textLiveing).visibility = View.GONE
        }
    }

    private fun joinLiveRoom() {
        // Uses the same 1-or-2 live check as setLiveInfo. When the user is not live or live_info
        // is missing, the tap does nothing.
        val liveStatus = mDataObj!!.optInt("live_status")
        if (liveStatus == 1 || liveStatus == 2) {
            mLiveInfo = mDataObj!!.optJSONObject("live_info")
            if (mLiveInfo != null) {
                initIMSdk()
            }
        }
    }

    private fun initIMSdk() {
        val config = V2TIMSDKConfig()
        // Error-level SDK logging only
        config.logLevel = 6
        val listener = object : V2TIMSDKListener() {
            override fun onConnectSuccess() {
                HHLog.e("Room IM　SDK连接成功")
            }

            override fun onConnectFailed(code: Int, error: String?) {
                showToast("Room IM SDK连接失败")
            }
        }
        // Removes the listener from a previous tap before adding the new one, so repeated taps do
        // not stack listeners.
        mIMSDKListener?.let { V2TIMManager.getInstance().removeIMSDKListener(it) }
        mIMSDKListener = listener
        V2TIMManager.getInstance().addIMSDKListener(listener)
        V2TIMManager.getInstance().initSDK(
            context,
            1400796519, config
        )
        // Login starts right after initSDK returns and does not wait for onConnectSuccess. A
        // connect failure only shows a toast.
        loginIMSDK()
    }

    private fun loginIMSDK() {
        val userId = getUid()
        // The signature comes from GenerateTestUserSig for the current uid. On successful login,
        // the user's own nickname and avatar are pushed from the app's stored user info.
        val sig = GenerateTestUserSig.genTestUserSig(userId)
        V2TIMManager.getInstance().login(userId, sig, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 登录成功")
                val userName = Apps.getInstance().userInfoObj.optString("nickname")
                val userIcon = Apps.getInstance().userInfoObj.optString("head_icon")
                setNicknameAndAvatar(userName, userIcon)
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room imsdk 登录失败：" + code + ", desc:" + desc)
            }
        })
    }

    /**
     * Both callbacks go on to joinRoomGroup, so a failed profile update does not stop the user
     * from entering the room.
     */
    fun setNicknameAndAvatar(nickname: String?, avatarUrl: String?) {
        val modifySelfProfileParam = V2TIMUserFullInfo()
        modifySelfProfileParam.faceUrl = avatarUrl
        modifySelfProfileParam.nickname = nickname
        V2TIMManager.getInstance().setSelfInfo(modifySelfProfileParam, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 修改用户信息成功")
                joinRoomGroup()
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room IM SDK 修改用户信息失败：" + code + ", desc:" + desc)
                joinRoomGroup()
            }
        })
    }

    private fun joinRoomGroup() {
        // The room id is the id field of live_info. Any non-zero result code is treated as a
        // failure: it shows a toast and stops the chain.
        val roomId = mLiveInfo!!.optString("id")
        RoomService.getInstance().enterRoom(roomId, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                if (code != 0) {
                    HHLog.e("Room IM　加入群聊失败：" + code + ">>>>" + msg)
                    showToast("进入直播间失败")
                    return
                }
                HHLog.e("Room IM　加入群聊成功：" + code + ">>>>" + msg)
                enterRoom()
            }
        })
    }

    private fun enterRoom() {
        val bundle = Bundle()
        // Passes the whole live_info object as a JSON string and starts the audience screen for a
        // result with request code 8888.
        bundle.putString("roomInfo", mLiveInfo!!.toString())
        onIntentForResult(LiveAudienceAct::class.java, bundle, 8888)
    }

    override fun onDestroy() {
        // Unregisters the IM listener so the SDK no longer holds this activity after it is
        // destroyed.
        mIMSDKListener?.let { V2TIMManager.getInstance().removeIMSDKListener(it) }
        mIMSDKListener = null
        super.onDestroy()
    }

    private fun loadCircleFriendInfoAction() {
        val requestParams = HttpParams()
        // Sends the viewer's uid and token plus the viewed user's id. The response's data object
        // goes straight to setCircleFriendInfo.
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        requestParams.put("id", friendId)
        onPostRequestAction(HttpUrls.FRIENDS_DETAIL_URL,
            requestParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val dataObj = jsonObject!!.optJSONObject("data")
                    setCircleFriendInfo(dataObj)

                }

                override fun onRequestError(response: JSONObject?) {}
                override fun onRequestFinish() {
                    // Runs after success or error, so the pull-to-refresh spinner always stops.
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                }

            })
    }

    /**
     * On success the whole profile is reloaded, which updates the displayed name and the remark
     * used by chat and the remark dialog.
     */
    private fun onEditFriendRemarkAction(remark: String) {
        showLoading("")
        val requestParams = HttpParams()
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        requestParams.put("user", friendId)
        requestParams.put("remarks", remark)
        onPostRequestAction(HttpUrls.SET_REMARKS_URL,
            requestParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    showToast(msg)
                    loadCircleFriendInfoAction()
                }

                override fun onRequestError(response: JSONObject?) {}
                override fun onRequestFinish() {

                }
            })
    }

    /**
     * Sends the same type 1 request for both follow and unfollow. On success the local is_follow
     * flag is flipped without a reload, e.g. 1 becomes 0 and the button shows the follow label
     * again.
     */
    private fun onFollowAction() {
        val requestParams = HttpParams()
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        requestParams.put("to_uid", friendId)
        requestParams.put("type", 1)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, requestParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val isFollow = mDataObj!!.optInt("is_follow") == 1
                if (isFollow) {
                    mDataObj!!.put("is_follow", 0)
                } else {
                    mDataObj!!.put("is_follow", 1)
                }
                setFollowStatus()
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Uses the follow endpoint with type 2. On success the flag is flipped locally: 0 becomes 1
     * and any other value becomes 0, then only the blacklist label is redrawn.
     */
    private fun setBlackListAction() {
        showLoading("")
        val requestParams = HttpParams()
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        requestParams.put("to_uid", friendId)
        requestParams.put("type", 2)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, requestParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                val isBlackList = mDataObj!!.optInt("is_blacklist") == 0
                if (isBlackList) {
                    mDataObj!!.put("is_blacklist", 1)
                } else {
                    mDataObj!!.put("is_blacklist", 0)
                }
                setBlackListStatus()
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {

            }
        })
    }

    private fun loadReportTypeListAction() {
        if (mReportTypeList == null) {
            mReportTypeList = ArrayList<TypeBean>()
        }
        // The list is cleared before each fetch, so a repeated fetch does not add duplicate types.
        mReportTypeList!!.clear()
        showLoading("")
        val requestParams = HttpParams()
        requestParams.put("type", 2)
        onPostRequestAction(HttpUrls.GET_TYPE_URL, requestParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataArray = resObj!!.optJSONArray("data")
                val size = dataArray!!.length()
                for (index in 0 until size) {
                    val dataObj = dataArray.optJSONObject(index)
                    val typeBean = TypeBean()
                    typeBean.id = dataObj.optLong("id")
                    // Each type takes its id from id and its title from name. name is read with
                    // getString, which throws JSONException when the key is absent.
                    typeBean.title = dataObj.getString("name")
                    mReportTypeList!!.add(typeBean)
                }
                showReportDialog()
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Reports the viewed user as other_uid with the chosen type id, the reason text and mark 1.
     */
    private fun onReportAction(type: String, content: String) {
        showLoading("")
        val requestParams = HttpParams()
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        requestParams.put("other_uid", friendId)
        requestParams.put("content", content)
        requestParams.put("type", type)
        requestParams.put("mark", 1)
        onPostRequestAction(HttpUrls.SET_REPORT_URL, requestParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {

            }
        })
    }

    private fun onAddFriendApplyAction(remark: String) {
        val userInfo = mDataObj!!.optJSONObject("userInfo")
        showLoading("")
        val requestParams = HttpParams()
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        // The target is the id inside userInfo, not the friendId extra. A result code of 200 shows
        // the server message, 202 opens the failure dialog, and any other code shows nothing.
        requestParams.put("user_id", userInfo.optString("id"))
        requestParams.put("content", remark)
        onPostRequestAction(HttpUrls.ADD_USER_URL,
            requestParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val code = jsonObject!!.optInt("code")
                    if (code == 200) {
                        showToast(msg)
                    } else if (code == 202) {
                        showAddFriendFailDialog()
                    }
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }

    private fun onDeleteFriendAction() {
        showLoading("")
        val requestParams = HttpParams()
        requestParams.put("uid", getUid())
        requestParams.put("token", getToken())
        requestParams.put("user", friendId)
        onPostRequestAction(HttpUrls.DELETE_FRIENDS_URL,
            requestParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    showToast(msg)
                    // On success the toast is shown and the screen closes 500 ms later on the main
                    // looper.
                    Handler().postDelayed({
                        finish()
                    }, 500)
                }

                override fun onRequestError(resObj: JSONObject?) {}
                override fun onRequestFinish() {

                }
            })
    }


    /**
     * Rows with an img load that image. The "all" tile has no img, so it shows the local
     * dynamic_all drawable instead. A click anywhere on the row is reported through
     * swipeItemLayout.
     */
    class DynamicAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(
            recyclerView,
            R.layout.item_circle_friend_dynamic
        ) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.swipeItemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: JSONObject
        ) {
            val imgIcon = helper.getImageView(R.id.img_icon)
            if (model.has("img")) {
                ImageUtil.getInstance().loadImage(mContext, imgIcon, model.optString("img"))
            } else {
                imgIcon.setImageResource(R.drawable.dynamic_all)
            }
            helper.setText(R.id.text_title, model.optString("title"))
        }
    }

    class CircleAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_friend_circle) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.swipeItemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: JSONObject
        ) {
            val imgHeader = helper.getImageView(R.id.img_icon)
            ImageUtil.getInstance().loadImage(mContext, imgHeader, model.optString("img"))
            helper.setText(R.id.text_title, model.optString("title"))
            // The member line wraps user_num in a fixed prefix and suffix, e.g. user_num "12"
            // gives the prefix, 12, then the suffix.
            helper.setText(R.id.text_circle, "圈内老友：" + model.optString("user_num") + "位")
        }
    }
}
