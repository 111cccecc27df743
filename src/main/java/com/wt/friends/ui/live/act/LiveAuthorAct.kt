/*
 * Runs the host side of a live-stream room: a cover with a countdown, then a camera and microphone
 * push whose URL is built from the room id, with an IM group chat for that room. A TimingThread
 * calls onLoading until the countdown hits zero; initLivePusherView then starts the push and asks
 * RoomService for room info and the audience list. Every outgoing chat or control message is a
 * JSON body with a msgType, sent as group text by sendGroupMsg. Both messages this host sends
 * successfully and group texts received from others pass through setMessageFormat into the chat
 * list. Member enter and leave events update mAudienceInfoList, which drives the avatar strip, the
 * viewer count, the audience dialog and a popularity post. Pausing, resuming and closing post a
 * switch state to the server, and a successful "off" destroys the room and finishes the activity.
 */
package com.wt.friends.ui.live.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.baseadapter.BGARVVerticalScrollHelper

import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.utils.thread.TimingThread.ITimingThreadListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.liteav.debug.URLUtils
import com.tencent.live2.V2TXLiveDef
import com.tencent.live2.V2TXLivePusher
import com.tencent.live2.impl.V2TXLivePusherImpl
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.live.adapter.LiveAudienceAdapter
import com.wt.friends.ui.live.adapter.LiveChatAdapter
import com.wt.friends.ui.live.room.RoomService
import com.wt.friends.ui.live.room.bean.AudienceInfo
import com.wt.friends.ui.live.room.bean.RoomInfo
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.ui.live.room.callback.RoomMemberInfoCallback
import com.wt.friends.ui.live.room.im.LiveMessageType
import com.wt.friends.ui.live.room.im.impl.IMRoomManager
import com.wt.friends.ui.live.room.im.impl.IMRoomManager.OnMemberChangeListener
import com.wt.friends.ui.live.room.im.listener.RoomInfoListCallback
import com.wt.friends.utils.dialog.InputDialog
import com.wt.friends.utils.dialog.LiveAudienceDialog
import com.wt.friends.utils.dialog.LiveAuthorGoodsDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_live_author.*

import org.json.JSONException
import org.json.JSONObject

/**
 * 直播间-主播
 */
class LiveAuthorAct : ProAct(), OnMemberChangeListener, ITimingThreadListener {

    /**
     * Created only in initLivePusherView after the countdown, so it is null before then; the pause
     * button checks for that, while onPausePush and onStartPush assume it is set.
     */
    private var mLivePusher: V2TXLivePusher? = null
    var mInputDialog: InputDialog? = null
    var mChatAdapter: LiveChatAdapter? = null //消息
    /**
     * Countdown driver; created once in onStartLoading and stopped from onLoading when the wait
     * reaches zero, and again in onDestroy.
     */
    private var timingThread: TimingThread? = null

    /**
     * Camera and microphone must both be granted before the countdown starts.
     */
    private val permissionsGroups = arrayOf(Permission.CAMERA,Permission.RECORD_AUDIO)

    var mAudienceAdapter: LiveAudienceAdapter? = null //观众
    /**
     * Audience list without the room owner; equality of AudienceInfo decides duplicates in
     * contains and which entry remove drops.
     */
    private var mAudienceInfoList: ArrayList<AudienceInfo>? = null
    private var mAudienceDialog: LiveAudienceDialog? = null

    var mGoodsDialog: LiveAuthorGoodsDialog? = null  //直播商品

    /**
     * Countdown value shown on the cover; onLoading decrements it once per call.
     */
    private var mWaitTime = 3
    /**
     * Initial facing comes from the "isCameraFront" intent field; it is flipped by the switch
     * button and reused whenever the push restarts.
     */
    private var isCameraFront = true
    /**
     * Tracks whether contentLayout's children are visible, toggled by tapping contentLayout.
     */
    var isShowContent = true
    /**
     * True while streaming and false after a pause; it picks liveStatus 1 or 2 and the "on" or
     * "temporary" server switch.
     */
    var isPushing = true

    /**
     * Stays null until the room-info callback arrives; audience filtering, like counting and the
     * like-count broadcast all check it first.
     */
    var mRoomInfo: RoomInfo? = null
    /**
     * Kept so onDestroy can unregister the same instance it registered.
     */
    private var mSimpleListener: LiveRoomSimpleMsgListener? = null

    override fun getLayoutId(): Int = R.layout.act_live_author

    override fun initView() {
        showDarkMode()

        titleBar_layout.setPadding(0,statusBarHeight,0,0)

        isInterceptBack(true)

        mAudienceInfoList = arrayListOf()
        initAudienceListRecyclerView()
        initChatRecyclerView()
        // Requires the "roomInfo" intent extra, as does onWaitOpen, because both dereference
        // roomInfo with !!.
        isCameraFront = readCameraFrontFlag()

        onWaitOpen()
    }

    override fun initListener() {
        // The member listener is global on IMRoomManager and is cleared again in onDestroy.
        IMRoomManager.getInstance().setMemberChangeListener(this)
        mSimpleListener = LiveRoomSimpleMsgListener(this)
        V2TIMManager.getInstance().addSimpleMsgListener(mSimpleListener)

        textChat.setOnClickListener { showEditView("") }
        // Switching restarts the camera with the new facing; it is disabled while paused by
        // setLivePushStatus.
        switchCameraLayout.setOnClickListener {
            isCameraFront = !isCameraFront
            mLivePusher?.startCamera(isCameraFront)
        }
        closeLayout.setOnClickListener { showCloseLiveDialog() }
        textCount.setOnClickListener { showLiveAudienceDialog() }
        goodsLayout.setOnClickListener { showLiveGoodsDialog() }
        // Toggles between pause and resume; onPausePush and onStartPush flip isPushing before
        // setLivePushStatus reads it.
        pausePushLayout.setOnClickListener {
            if (mLivePusher == null) return@setOnClickListener
            if(isPushing){
                onPausePush()
            }else{
                onStartPush()
            }

            setLivePushStatus()
        }

        stopLayout.setOnClickListener { closeLayout.callOnClick() }

        // Tapping the content area hides or shows all of its direct children at once.
        contentLayout.setOnClickListener {//显示、隐藏控件
            var visibility = if(isShowContent) View.GONE else View.VISIBLE
            var childCount = contentLayout.childCount
            for (index in 0 until childCount){
                contentLayout.getChildAt(index).visibility = visibility
            }
            isShowContent = !isShowContent
        }
    }

    /**
     * With permissions granted the countdown starts right away; otherwise it waits until onGranted
     * reports every one granted.
     */
    override fun initData() {
        if (isHasPermissions(permissionsGroups)) {
            onStartLoading()
        } else {
            hasRequestPermissions(permissionsGroups)
        }
    }

    /**
     * A partial grant does not start the countdown.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        if (all) {
            onStartLoading()
        }
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        // When the user has chosen never to be asked again, the app settings page opens directly;
        // otherwise a dialog explains the need first.
        if (never) {
            XXPermissions.startPermissionActivity(getContext(),permissions)
            return
        }

        var tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.getId() == R.id.tv_confirm) {
                    XXPermissions.startPermissionActivity(getContext(),permissions)
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启相机和麦克风权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }


    /**
     * Back leads into the same confirm-to-close dialog as the close button.
     */
    override fun onBackAction() {
        super.onBackAction()
        closeLayout.callOnClick()
    }

    /** 成员进入房间和离开房间  */
    override fun onMemberEnter(groupId: String?, memberList: List<AudienceInfo>?) {
        //发送直播间点赞数量
        if (mRoomInfo != null) {
            // Broadcasts the current like total so newcomers see it; skipped until room info is
            // loaded.
            sendPraiseCountMsg(JSONObject())
        }

        // A null member list throws here.
        for (item in memberList!!) {
            if(!mAudienceInfoList!!.contains(item)){
                // Before mRoomInfo is set no member passes this check, so none are added or
                // announced.
                if(mRoomInfo != null && mRoomInfo!!.ownerId != item.memberId){//剔除主播
                    mAudienceInfoList!!.add(item)

                    //发送自定义消息 ：通知直播间有观众进入
                    val msgObj = JSONObject()
                    msgObj.put("msgType", LiveMessageType.LIVE_ROOM_JOIN)
                    msgObj.put("audienceName", item.name)
                    // Each newly added viewer gets a join notice in the chat.
                    sendGroupMsg(msgObj.toString())
                }
            }
        }
        // After the update, a paused host sends its status again so newcomers learn the host is
        // away.
        updateAudienceListInfo(mAudienceInfoList!!)

        //暂停推流时再次发送推流状态
        if(!isPushing) sendAuthorPushStatusMsg()
    }

    /**
     * The list is rebuilt and the count and popularity post are refreshed on every leave.
     */
    override fun onMemberLeave(groupId: String?, info: AudienceInfo?) {
        mAudienceInfoList!!.remove(info)
        updateAudienceListInfo(mAudienceInfoList!!)
    }

    /** 等待倒计时  */
    private fun onWaitOpen() {
        textRoomName.text = getRoomName()
        imgCover.visibility = View.VISIBLE
        // The cover image comes from the "image" field of the intent room JSON.
        ImageUtil.getInstance().loadImage(this, imgCover, roomInfo!!.optString("image"))
        textWaitTime.visibility = View.VISIBLE
        textWaitTime.text = mWaitTime.toString()

        // Starts the countdown early when permissions are already held; initData can call
        // onStartLoading again on the same thread object.
        if (isHasPermissions(permissionsGroups)) onStartLoading()
    }

    /** 初始化推流  */
    private fun initLivePusherView() {
        // Cover and countdown are hidden only once the push is about to start.
        imgCover.visibility = View.GONE
        textWaitTime.visibility = View.GONE
        isPushing = true

        // The pusher runs in RTC mode and renders the local preview into pushLiveView.
        mLivePusher = V2TXLivePusherImpl(this, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTC)
        mLivePusher!!.setRenderView(pushLiveView)

        // The push starts before room info or audience arrive, so early members are filtered while
        // mRoomInfo is still null.
        onStartPush()

        //获取房间信息
        loadRoomInfoService()
        //获取观众端
        loadRoomAudienceListService()
    }

    /** 初始化在线观众  */
    private fun initAudienceListRecyclerView() {
        // A 2dp gap on left and right between avatars in the horizontal strip.
        val space = Apps.dp2px(2F)
        rvAudience.addItemDecoration(LinearSpacingItemDecoration(space, space, 0, 0))

        var layoutManager = LinearLayoutManager(getContext())
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvAudience.layoutManager = layoutManager

        mAudienceAdapter = LiveAudienceAdapter(rvAudience)
        // Tapping an avatar opens the input prefilled with "@name ".
        mAudienceAdapter!!.setOnItemChildClickListener { parent: ViewGroup, childView: View, position: Int ->
            var item = mAudienceAdapter!!.getItem(position)
            if (childView.id == R.id.imgHeader) {
                showEditView("@" + item.optString("name") + " ")
            }
        }

        rvAudience.adapter = mAudienceAdapter
    }

    private fun initChatRecyclerView() {
        val layoutParams = chatLayout.getLayoutParams()
        // Chat area spans the full screen width and one third of its height, for example 800px on
        // a 2400px-tall screen.
        layoutParams.width = Apps.getPhoneWidth()
        layoutParams.height = Apps.getPhoneHeight() / 3
        chatLayout.setLayoutParams(layoutParams)

        val space = Apps.dp2px(10F)
        val msgSpace = Apps.dp2px(5F)
        // 10dp horizontal and 5dp vertical spacing around each chat item.
        rvChat.addItemDecoration(LinearSpacingItemDecoration(space, space, msgSpace, msgSpace))
        var manager = LinearLayoutManager(getContext())
        rvChat.layoutManager = manager
        mChatAdapter = LiveChatAdapter(rvChat)

        mChatAdapter!!.setOnItemChildClickListener { parent: ViewGroup, childView: View, position: Int ->
            var item = mChatAdapter!!.getItem(position)
            // Each item's "msg" is parsed again to learn its type.
            var msgBody = JSONObject(item.optString("msg"))
            // Only the btnLike child reacts; text and like items reply to the sender's nickName
            // from the wrapper, join items to the audienceName in the body.
            if (childView.id == R.id.btnLike) {
                val msgType = msgBody.optInt("msgType")
                if (msgType == LiveMessageType.LIVE_ROOM_WELCOME) {

                } else if (msgType == LiveMessageType.LIVE_ROOM_TXT) {
                    showEditView("@" + item.optString("nickName") + " ")
                } else if (msgType == LiveMessageType.LIVE_ROOM_JOIN) {
                    showEditView("@" + msgBody.optString("audienceName") + " ")
                } else if (msgType == LiveMessageType.LIVE_ROOM_PRAISE) {
                    showEditView("@" + item.optString("nickName") + " ")
                } else if (msgType == LiveMessageType.LIVE_ROOM_PRAISE_COUNT) {

                } else if (msgType == LiveMessageType.LIVE_ROOM_SECKILL_GOODS) {//秒杀

                } else if (msgType == LiveMessageType.LIVE_ROOM_DOWN_GOODS) {//取消秒杀

                } else if (msgType == LiveMessageType.LIVE_AUTHOR_PUSH_STATUS) { //推流状态
                    val liveStatus = msgBody.optInt("liveStatus")
                }
            }
        }
        rvChat.adapter = mChatAdapter
    }

    private fun showEditView(defaultMsg: String?) {
        // The dialog is built once and reused; its callback always sends a text-type message.
        if (mInputDialog == null) {
            mInputDialog = InputDialog(getContext(), object : InputDialog.OnClick {
                override fun click(msg: String) {
                    val msgObj = JSONObject()
                    msgObj.put("msgType", LiveMessageType.LIVE_ROOM_TXT)
                    msgObj.put("txt", msg)
                    sendGroupMsg(msgObj.toString())

                    // The input is cleared later in onSendMsg, only after the send succeeds.
                    mInputDialog!!.dismiss()
                }
            })
        }
        mInputDialog!!.show()
        mInputDialog!!.setDefaultMsg(defaultMsg ?: "")

        // Waits 300ms after showing the dialog before requesting the soft keyboard for its edit
        // view.
        Handler().postDelayed({ onShowSoftInput(mInputDialog!!.getEditView()) }, 300)
    }

    /** 显示直播间所有用户  */
    private fun showLiveAudienceDialog() {
        // Built lazily; choosing a viewer prefills the input with "@name ".
        if (mAudienceDialog == null) {
            mAudienceDialog = LiveAudienceDialog(this, object : LiveAudienceDialog.OnClick {
                override fun click(obj: JSONObject) {
                    val json: String? = "@" + obj.optString("name") + " "
                    showEditView(json)
                }
            })
        }

        mAudienceDialog!!.show()
        setAudienceDialogList()
    }

    /**
     * Maps each audience entry to avatar and name JSON for the dialog.
     */
    private fun setAudienceDialogList() {
        var list = arrayListOf<JSONObject>()
        var size = mAudienceInfoList!!.size
        for (index in 0 until size) {
            val item = mAudienceInfoList!!.get(index)
            val obj = JSONObject()
            obj.put("avatar", item.avatar)
            obj.put("name", item.name)
            list.add(obj)
        }

        // Does nothing until the audience dialog has been created.
        mAudienceDialog?.setDataList(list)
    }

    /** 显示发布商品  */
    private fun showLiveGoodsDialog() {
        // Built once; its callbacks send chat control messages about goods.
        if (mGoodsDialog == null) {
            mGoodsDialog = LiveAuthorGoodsDialog(this, object : LiveAuthorGoodsDialog.OnClick {

                // The goods JSON is stored as a string inside the message body, so receivers must
                // parse it twice.
                override fun onPushFirstGoodsClick(firstGoodsInfo: JSONObject) {//推流秒杀
                    sendSeckillGoodsMsg(firstGoodsInfo)
                }

                override fun onConfirmClick(selectIds: String, state: String) {
                    // Any state other than "grounding" sends a removal message carrying the
                    // selected ids.
                    if (state != "grounding") {//取消秒杀
                        sendDownGoodsMsg(selectIds)
                    }
                }
            })
        }
        mGoodsDialog!!.show()
        // The room id is passed again on every show.
        mGoodsDialog!!.setLiveInfo(this, getRoomId())
    }

    /** 显示关播  */
    private fun showCloseLiveDialog() {
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {

            override fun click(view: View?) {
                // Confirming first tells viewers the live has ended (liveStatus 0), then posts
                // "off"; only a successful post destroys the room.
                if (view!!.getId() == R.id.tv_confirm) {
                    sendCloseLiveMsg()
                    stopLiveAction("off")
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("是否结束当前直播？")
        tipsDialog.setConfirmText("结束", Color.parseColor("#2971FF"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /** 关播/推流状态 true：开播  false：离开  */
    private fun setLivePushStatus() {
        // Reads isPushing after it has already been toggled, so it shows the state just entered.
        if(isPushing){
            textLiveStatus.setText("离开")
            switchCameraLayout.isEnabled = true
            imgSwitchCamera.setImageResource(R.mipmap.pic_live_switch_camera_select_icon)
            textSwitchCamera.setTextColor(Color.parseColor("#ffffffff"))
            authorLeaveLayout.visibility = View.GONE
            // Resuming re-enables camera switching and posts "on" to the server.
            stopLiveAction("on")
        }else{
            textLiveStatus.setText("开启")
            switchCameraLayout.isEnabled = false
            imgSwitchCamera.setImageResource(R.mipmap.pic_live_switch_camera_normal_icon)
            textSwitchCamera.setTextColor(Color.parseColor("#50ffffff"))
            authorLeaveLayout.visibility = View.VISIBLE
            // While paused, camera switching is disabled, the leave overlay shows and "temporary"
            // is posted.
            stopLiveAction("temporary")
        }

        // Viewers get liveStatus 1 while pushing or 2 while paused.
        sendAuthorPushStatusMsg()
    }

    /** 暂停推流  */
    private fun onPausePush() {
        isPushing = false
        // Camera, push and microphone are all stopped; onStartPush restarts the three.
        mLivePusher!!.stopCamera()
        mLivePusher!!.stopPush()
        mLivePusher!!.stopMicrophone()
    }

    /** 开启推流  */
    private fun onStartPush() {
        isPushing = true
        // Restarts with the current camera facing, so a switch made earlier is kept.
        mLivePusher!!.startCamera(isCameraFront)
        mLivePusher!!.startMicrophone()

        // 启动rtc推流
        val rtcUrl = URLUtils.generatePushUrl(getRoomId(), URLUtils.PushType.RTC)
        HHLog.e("Room 推流地址：$rtcUrl")
        // The push URL is derived from the room id; a -5 return is only logged and no retry
        // happens.
        val pushRet = mLivePusher!!.startPush(rtcUrl)
        if (pushRet == -5) {
            HHLog.e("Room startRTMPPush: license 校验失败")
        }
    }

    /** 发送点赞数量  */
    private fun sendPraiseCountMsg(obj: JSONObject) {
        // Writes into the given object, so a received like body is reused with its msgType
        // replaced and praiseCount added.
        obj.put("msgType", LiveMessageType.LIVE_ROOM_PRAISE_COUNT)
        // Needs mRoomInfo to be non-null; both callers check it first.
        obj.put("praiseCount", mRoomInfo!!.mPraiseCount)
        sendGroupMsg(obj.toString())
    }

    /** 发送秒杀商品  */
    private fun sendSeckillGoodsMsg(goodsInfo: JSONObject) {
        val msgObj = JSONObject()
        msgObj.put("msgType", LiveMessageType.LIVE_ROOM_SECKILL_GOODS)
        // goodsInfo is nested as a JSON string, not as an object.
        msgObj.put("goodsInfo", goodsInfo.toString())
        sendGroupMsg(msgObj.toString())
    }

    /** 取消秒杀  */
    private fun sendDownGoodsMsg(goodsIds: String) {
        val msgObj = JSONObject()
        msgObj.put("msgType", LiveMessageType.LIVE_ROOM_DOWN_GOODS)
        // The ids are sent as the same string the goods dialog returned.
        msgObj.put("goodsIds", goodsIds)
        sendGroupMsg(msgObj.toString())
    }

    /** 发送推流状态 (Now：打开/暂时离开) */
    private fun sendAuthorPushStatusMsg() {
        val msgObj = JSONObject()
        msgObj.put("msgType", LiveMessageType.LIVE_AUTHOR_PUSH_STATUS)
        // Status codes: 1 pushing, 2 temporarily away; sendCloseLiveMsg uses 0 for ended.
        if(isPushing){
            msgObj.put("liveStatus", 1)
        }else{
            msgObj.put("liveStatus", 2)
        }
        sendGroupMsg(msgObj.toString())
    }

    /** 发送结束直播  */
    private fun sendCloseLiveMsg() {
        val msgObj = JSONObject()
        msgObj.put("msgType", LiveMessageType.LIVE_AUTHOR_PUSH_STATUS)
        // Reuses the push-status type with liveStatus 0 to mark the end of the live.
        msgObj.put("liveStatus", 0)
        sendGroupMsg(msgObj.toString())
    }

    /** 发送群组消息  */
    private fun sendGroupMsg(msg: String) {
        // The group id is the same "id" field as the room id.
        val groupId: String = getGroupId()
        val v2TIMManager = V2TIMManager.getInstance()
        v2TIMManager.sendGroupTextMessage(msg, groupId, V2TIMMessage.V2TIM_PRIORITY_NORMAL, object : V2TIMValueCallback<V2TIMMessage>{
            override fun onSuccess(v2TIMMessage: V2TIMMessage?) {
                HHLog.e("Room IM　发送消息成功：" + v2TIMMessage)
                // Successful sends go through onSendMsg so the host sees its own messages and its
                // like count.
                onSendMsg(v2TIMMessage!!)
            }

            override fun onError(code: Int, desc: String?) {
                HHLog.e("Room IM　发送消息失败：" + code + ">>>>" + desc)
                // Error code 10010 is the one failure that shows a toast; other failures are only
                // logged.
                if(10010 == code){
                    showToast("主播已离开直播间")
                }
            }
        })
    }

    /** 获取房间信息  */
    private val roomInfo: JSONObject?
        get() {
            // Returns null when the intent has no extras; otherwise it parses the "roomInfo"
            // string again on every access.
            val bundle: Bundle? = getIntent().getExtras() ?: return null
            return JSONObject(bundle?.getString("roomInfo"))
        }

    /** 获取房间ID  */
    private fun getRoomId(): String {
        // getString throws when "id" is missing, whereas getGroupId reads the same field with
        // optString.
        return roomInfo!!.getString("id")
    }

    /** 获取房间名称  */
    private fun getRoomName(): String {
        return roomInfo!!.getString("authorName")
    }

    /** 获取群组Id  */
    private fun getGroupId(): String {
        // Same field as getRoomId, so the IM group and the push room share one id.
        return roomInfo!!.optString("id")
    }

    /** 获取前后摄像状态  */
    private fun readCameraFrontFlag(): Boolean {
        // Defaults to the front camera when the flag is absent.
        return roomInfo!!.optBoolean("isCameraFront",true)
    }

    fun setRoomInfo(roomInfo: RoomInfo?) {
        // A null argument throws here.
        this.mRoomInfo = roomInfo!!
        ImageUtil.getInstance().loadImage(this, imgHeader, roomInfo.ownerAvatar, R.drawable.default_head)
        textRoomName.setText(getRoomName())

        // The like label is reset to zero here even though mPraiseCount is left as is; the next
        // like-count message replaces it.
        textZanCount.setText("0本场点赞")
    }

    /** 定时开关  */
    private fun onStartLoading() {
        // The thread is created only once and ticks every 1000ms.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }
        // Called from both onWaitOpen and initData when permissions are present.
        timingThread!!.startThread()
    }

    override fun onLoading() {
        // Starting from 3 the label shows 2, 1, 0, and the fourth call stops the thread and starts
        // the push.
        if (mWaitTime <= 0) {
            timingThread!!.stopThread()

            initLivePusherView()
        } else {
            textWaitTime.text = (--mWaitTime).toString()
        }
    }


    /** 接受消息后处理  */
    fun onReceiveMsg(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
        // Incoming group text is wrapped as nickName, userId, groupId and the raw JSON in "msg",
        // the same shape onSendMsg builds.
        val msgObj = JSONObject()
        msgObj.put("nickName", sender.nickName)
        msgObj.put("userId", sender.userID)
        msgObj.put("groupId", groupID)
        msgObj.put("msg", text)
        setMessageFormat(msgObj)
    }

    /** 发送消息后处理  */
    fun onSendMsg(message: V2TIMMessage) {
        // The sent text is parsed as JSON; all messages sent by this activity are JSON.
        if (mInputDialog != null && JSONObject(message.textElem.text).optInt("msgType") == LiveMessageType.LIVE_ROOM_TXT) {
            // A successful text send clears the input so the next message starts empty.
            mInputDialog!!.getEditView().setText("")
        }

        // The same wrapper as for received messages, so one formatter handles both.
        val msgObj = JSONObject()
        msgObj.put("nickName", message.nickName)
        msgObj.put("userId", message.userID)
        msgObj.put("groupId", message.groupID)
        msgObj.put("msg", message.textElem.text)

        setMessageFormat(msgObj)
    }

    private fun setMessageFormat(msgObj: JSONObject?) {
        // An object with no "msg" is treated as a welcome entry and placed at the top.
        if (msgObj == null || !msgObj.has("msg")) {
            //欢迎
            mChatAdapter!!.addFirstItem(msgObj)
        } else {
            // A body that is not valid JSON is logged and dropped, and the chat does not scroll.
            var msgBody = try {
                JSONObject(msgObj.optString("msg"))
            } catch (e: JSONException) {
                HHLog.e("Room IM 消息格式无法解析：" + e.message)
                return
            }
            // A missing msgType reads as 0 via optInt.
            val msgType = msgBody.optInt("msgType")
            if (msgType == LiveMessageType.LIVE_ROOM_WELCOME) {
                //欢迎
                mChatAdapter!!.addFirstItem(msgObj)
            } else if (msgType == LiveMessageType.LIVE_ROOM_TXT) {
                //文字消息
                mChatAdapter!!.addLastItem(msgObj)
            } else if (msgType == LiveMessageType.LIVE_ROOM_JOIN) {
                //有观众进入直播
                mChatAdapter!!.addLastItem(msgObj)
            } else if (msgType == LiveMessageType.LIVE_ROOM_PRAISE) {
                //点赞
                if(msgBody.optBoolean("isShowPraiseMsg",false)){
                    // A like appears in the chat only when its body asks for it with
                    // isShowPraiseMsg.
                    mChatAdapter!!.addLastItem(msgObj)
                }
                // Every like raises the local total by one, even when it is not shown.
                if (mRoomInfo != null) mRoomInfo!!.mPraiseCount = mRoomInfo!!.mPraiseCount + 1 //自增点赞数量

                // Each received like rebroadcasts the new total; the host's own label updates when
                // that send succeeds and comes back through onSendMsg.
                if (mRoomInfo != null) sendPraiseCountMsg(msgBody)
            } else if (msgType == LiveMessageType.LIVE_ROOM_PRAISE_COUNT) {
                //直播间点赞数量
                val praiseCount = msgBody.optLong("praiseCount",0L)
                // For example praiseCount 12 shows as "12本场点赞".
                textZanCount.setText("$praiseCount"+"本场点赞")

            } else if (msgType == LiveMessageType.LIVE_ROOM_SECKILL_GOODS) {//秒杀
                // Seckill messages are only logged on the host side.
                HHLog.e("主播端：主播开启了商品秒杀，观众需要展示秒杀商品")
            } else if (msgType == LiveMessageType.LIVE_AUTHOR_PUSH_STATUS) { //推流状态 1：开启 2：关闭 0：结束直播
                val liveStatus = msgObj.optInt("liveStatus")

            }
        }

        // After any handled message the chat scrolls smoothly to the last item.
        val helper = BGARVVerticalScrollHelper.newInstance(rvChat)
        helper.smoothScrollToPosition(mChatAdapter!!.itemCount - 1)
    }

    /** 更新观众列表成员  */
    private fun updateAudienceListInfo(list: List<AudienceInfo>) {
        // The dialog list, the count text, the avatar strip and the popularity post are all
        // refreshed from the same list.
        setAudienceDialogList()
        val size = list.size
        // For example three viewers show as "3人正在观看".
        textCount.setText(size.toString() + "人正在观看")

        var dataList = arrayListOf<JSONObject>()
        var sizeTotal = list.size
        for (index in 0 until sizeTotal) {
            val item = list[index]
            val obj = JSONObject()
            // The strip adapter reads the avatar under "imgHeader", while the dialog uses
            // "avatar".
            obj.put("imgHeader", item.avatar)
            obj.put("name", item.name)
            dataList.add(obj)
        }

        // Replaces the whole strip data on every change.
        mAudienceAdapter!!.setData(dataList)

        //更新热度数量
        updateLivePopularityCountAction(size.toLong())
    }

    /** 获取房间信息 */
    private fun loadRoomInfoService() {
        // Looks up IM group info for this room and takes the first result as mRoomInfo.
        val groupId = getGroupId()
        RoomService.getInstance().getGroupInfo(groupId, object : RoomInfoListCallback{
            override fun onCallback(code: Int, msg: String?, list: MutableList<RoomInfo>?) {
                HHLog.e("Room IM　获取直播间信息：" + groupId + ">>>>" + code + ">>>>" + msg)
                for (item in list!!) {
                    HHLog.e("Room IM　item roomName：" + item.roomName + "，ownerName：" + item.ownerName + "，ownerAvatar：" + item.ownerAvatar + item.memberCount)
                }
                // An empty result leaves mRoomInfo null, so audience and like handling stay
                // inactive.
                if (list.size > 0) {
                    val item: RoomInfo = list.get(0)
                    setRoomInfo(item)
                }
            }
        })
    }

    /** 获取进入观众端的用户 */
    private fun loadRoomAudienceListService() {
        // Fetches the current members once after the push starts; later changes arrive through
        // onMemberEnter and onMemberLeave.
        val groupId = getGroupId()
        RoomService.getInstance().getRoomAudienceList(groupId, object : RoomMemberInfoCallback{
            override fun onCallback(code: Int, msg: String?, list: MutableList<AudienceInfo>?) {
                HHLog.e("Room IM 获取观众端人数：" + code + ">>>>" + msg.toString() + ">>>>>" + list!!.size)
                for (item in list) {
                    HHLog.e("Room IM 获取观众信息>>>>：" + item.memberId)
                    // The same duplicate and owner filter as onMemberEnter, but no join notices
                    // are sent for these members.
                    if(!mAudienceInfoList!!.contains(item)){
                        if(mRoomInfo != null && mRoomInfo!!.ownerId != item.memberId){//剔除主播
                            mAudienceInfoList!!.add(item)
                        }
                    }
                }

                // Updates the list even when nothing was added, which also posts the popularity
                // count.
                updateAudienceListInfo(mAudienceInfoList!!)
            }
        })
    }

    /** 更新人气 */
    private fun updateLivePopularityCountAction(count: Long) {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // The viewer count is sent as the popularity quantity; the response is ignored.
        params.put("quantity", count)
        onPostRequestAction(HttpUrls.LIVE_POPULARITY_URL, params, object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /** 更新直播状态 (on/temporary/off)  */
    private fun stopLiveAction(switchType: String?) {
        // Sends on, temporary or off to the server; only a successful off goes on to destroy the
        // room.
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("switch", switchType)
        // The current like count is reported with every state change once mRoomInfo has been
        // loaded.
        if (mRoomInfo != null) params.put("number", mRoomInfo!!.mPraiseCount)
        onPostRequestAction(HttpUrls.LIVE_START_URL, params, object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // After off succeeds the room is destroyed, and the activity finishes when that
                // completes.
                if("off".equals(switchType)){
                    destroyRoom()
                }
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /** 销毁房间  */
    fun destroyRoom() {
        // finish runs whatever code the destroy call returns, so the activity closes even if it
        // fails.
        val roomId: String? = getRoomId()
        RoomService.getInstance().destroyRoom(roomId, object : CommonCallback{
            override fun onCallback(code: Int, msg: String?) {
                finish()
            }
        })
    }

    override fun onDestroy() {
        // Stops the countdown and the push, then detaches both listeners before shutting down the
        // IM SDK.
        timingThread?.stopThread()
        mLivePusher?.stopPush()
        V2TIMManager.getInstance().removeSimpleMsgListener(mSimpleListener);
        IMRoomManager.getInstance().setMemberChangeListener(null)
        // The IM SDK is uninitialised as a whole when this screen is destroyed.
        V2TIMManager.getInstance().unInitSDK()
        super.onDestroy()
    }

    /**
     * Holds the activity until removed in onDestroy; only group text messages reach the chat, the
     * other kinds are only logged.
     */
    private class LiveRoomSimpleMsgListener(val mAct : LiveAuthorAct) : V2TIMSimpleMsgListener() {
        /** 接收简单C2C文本消息  */
        override fun onRecvC2CTextMessage(msgID: String, sender: V2TIMUserInfo, text: String) {
            HHLog.e("Room IM Text收到消息了：" + msgID + ">>>>" + sender.userID + ">>>>" + text)
        }

        /** 接收简单C2C自定义(二进制)消息  */
        override fun onRecvC2CCustomMessage(msgID: String, sender: V2TIMUserInfo, customData: ByteArray) {
            HHLog.e("Room IM Custom收到消息了：" + msgID + ">>>>" + sender.userID + ">>>>" + customData)
        }

        /** 接收简单群消息文本消息  */
        override fun onRecvGroupTextMessage(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
            HHLog.e("Room IM GroupText收到消息了：" + msgID + ">>>>>>>>" + groupID + ">>>>" + sender.userID + ">>>>" + text)
            // Hands the message to the activity, which wraps and formats it like a sent one.
            mAct.onReceiveMsg(msgID, groupID, sender, text)
        }

        /** 接收简单群消息自定义(二进制)消息  */
        override fun onRecvGroupCustomMessage(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, customData: ByteArray) {
            HHLog.e("Room IM Custom收到消息了：" + msgID + ">>>>>>>>" + groupID + ">>>>" + sender.userID + ">>>>" + customData)
        }
    }
}
