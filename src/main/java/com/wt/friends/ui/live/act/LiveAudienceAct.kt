/*
 * Runs the audience side of a live room: it plays the host's RTC stream and shows chat, viewers,
 * like counts and flash-sale goods, and it lets the viewer chat, like, follow and buy. Room data
 * comes from the "roomInfo" JSON string in the intent, which getRoomInfo parses again on every
 * call. Group text messages arrive through LiveRoomSimpleMsgListener and pass the owner check in
 * onReceiveMsg. setMessageFormat then renders them, and it also drives the player and the goods
 * banner. Member callbacks and the audience list request both feed mAudienceInfoList, and
 * updateAudienceListInfo pushes that list to the viewer strip, the counter and the dialog.
 * Listeners registered in initListener are removed in onDestroy.
 */
package com.wt.friends.ui.live.act

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARVVerticalScrollHelper
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.liteav.debug.URLUtils
import com.tencent.live2.V2TXLivePlayer
import com.tencent.live2.impl.V2TXLivePlayerImpl
import com.tencent.rtmp.ui.TXCloudVideoView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.live.adapter.LiveAudienceAdapter
import com.wt.friends.ui.live.adapter.LiveChatAdapter
import com.wt.friends.ui.live.room.RoomService
import com.wt.friends.ui.live.room.bean.AudienceInfo
import com.wt.friends.ui.live.room.bean.RoomInfo
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.ui.live.room.callback.RoomMemberInfoCallback
import com.wt.friends.ui.live.room.im.LiveMessageType
import com.wt.friends.ui.live.room.im.impl.IMRoomManager
import com.wt.friends.ui.live.room.im.listener.RoomInfoListCallback
import com.wt.friends.ui.mall.act.MallGoodsDetailsAct
import com.wt.friends.ui.mall.act.MallOrderConfirmAct
import com.wt.friends.utils.dialog.GoodsSpecDialog
import com.wt.friends.utils.dialog.InputDialog
import com.wt.friends.utils.dialog.LiveAudienceDialog
import com.wt.friends.utils.dialog.LiveAudienceGoodsDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.friends.weight.LiveChatRecyclerView
import com.wt.friends.weight.praise.PraiseLayout

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * 直播间观众端
 */
class LiveAudienceAct : ProAct(), IMRoomManager.OnMemberChangeListener {

    /**
     * Kept in a field so that onDestroy can remove the same instance it registered with
     * V2TIMManager.
     */
    private var mSimpleListener: LiveRoomSimpleMsgListener? = null

    /**
     * Created in initLivePlayer during initView; initData, the push-status branch of
     * setMessageFormat and onDestroy all dereference it with !!, so it must exist before any of
     * them run.
     */
    var mLivePlayer: V2TXLivePlayer? = null

    /**
     * Created lazily on the first tap of the viewer counter and reused afterwards;
     * updateAudienceListInfo refreshes its list through a null-safe call, so the dialog may not
     * exist yet.
     */
    private var mAudienceDialog: LiveAudienceDialog? = null

    var mAudienceAdapter: LiveAudienceAdapter? = null

    var mChatAdapter: LiveChatAdapter? = null

    // 房间信息
    var mRoomInfo: RoomInfo? = null

    /**
     * Viewers shown in the strip, the counter and the audience dialog. Entries are added only when
     * they are not already present, mRoomInfo is loaded and the member is not the room owner, and
     * they are removed when a member leaves.
     */
    private var mAudienceInfoList: ArrayList<AudienceInfo>? = null

    // 是否在聊天中显示本次点赞消息
    var isSendPraiseMsg = true

    /**
     * Nothing in this class reads or changes this value. The like total on screen comes from
     * LIVE_ROOM_PRAISE_COUNT messages instead.
     */
    var mPraiseCount = 0

    var mInputDialog: InputDialog? = null

    /**
     * Created lazily by showLiveGoodsDialog. Flash-sale and take-down messages refresh it only
     * when it already exists.
     */
    var mGoodsDialog: LiveAudienceGoodsDialog? = null

    @SuppressLint("SetTextI18n")
    override fun initView() {

        // Top padding equal to the status bar height keeps the title bar below the system bar.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        // Back presses are routed to onBackAction, which opens the close confirmation instead of
        // leaving at once.
        isInterceptBack(true)

        // Must be created before any member callback or audience request, because those paths use
        // the list with !!.
        mAudienceInfoList = ArrayList()
        // The first name shown comes from the intent's "usermember.nickname". addWelcomeMsg later
        // replaces it with the room name from the room service.
        findViewById<BoldTextView>(R.id.textRoomName).text = getRoomName()

        initLivePlayer()
        initAudienceListRecyclerView()
        initChatRecyclerView()

        // The flash-sale banner starts hidden and textEmpty keeps its space. A
        // LIVE_ROOM_SECKILL_GOODS message reverses both.
        findViewById<LinearLayout>(R.id.showGoodsLayout).visibility = View.GONE
        findViewById<TextView>(R.id.textEmpty).visibility = View.INVISIBLE

    }

    override fun initListener() {
        // Member enter and leave events for the room come back through onMemberEnter and
        // onMemberLeave on this activity.
        IMRoomManager.getInstance().setMemberChangeListener(this)

        // Group text messages reach onReceiveMsg through this listener; it is removed again in
        // onDestroy.
        mSimpleListener = LiveRoomSimpleMsgListener(this)
        V2TIMManager.getInstance().addSimpleMsgListener(mSimpleListener)

        findViewById<LinearLayout>(R.id.closeLayout).setOnClickListener {
            showCloseLiveDialog()
        }

        // Does nothing without intent room data. Otherwise it calls the follow endpoint, and on
        // success it flips the stored follow state.
        findViewById<BoldTextView>(R.id.btnFollow).setOnClickListener {
            if (getRoomInfo() == null) {
                return@setOnClickListener
            }
            onFollowAction()
        }

        findViewById<BGAImageView>(R.id.imgHeader).setOnClickListener {

            if (getRoomInfo() != null) {
                // An is_look value of 0, which is also what a missing key gives, blocks opening
                // the host's profile and shows a toast.
                if (getRoomInfo()!!.optInt("is_look") == 0) {
                    showToast("该用户禁止陌生人查看主页！")
                    return@setOnClickListener
                }
                val bundle = Bundle()
                bundle.putString("friendId", getRoomInfo()!!.optString("user_id"))
                bundle.putBoolean("isLive", true)
                onIntent(CircleFriendInfoAct::class.java, bundle)
            }
        }

        findViewById<MediumTextView>(R.id.textCount).setOnClickListener {
            showLiveAudienceDialog()
        }

        // The cover and the title both forward to showGoodsLayout's listener, so all three open
        // the same goods detail.
        findViewById<ImageView>(R.id.imgGoodsCover).setOnClickListener {
            findViewById<LinearLayout>(R.id.showGoodsLayout).callOnClick()
        }

        findViewById<MediumTextView>(R.id.textGoodsTitle).setOnClickListener {
            findViewById<LinearLayout>(R.id.showGoodsLayout).callOnClick()
        }

        // Buys the goods from the latest flash-sale message by opening its spec picker. It does
        // nothing until such a message has arrived.
        findViewById<RelativeLayout>(R.id.buyLayout).setOnClickListener {
            if (mSalesGoodsInfo != null) {
                showGoodsSpecDialog(mSalesGoodsInfo!!)
            }
        }

        findViewById<LinearLayout>(R.id.goodsLayout).setOnClickListener {
            showLiveGoodsDialog()
        }

        // Each tap plays one heart animation and sends one LIVE_ROOM_PRAISE group message.
        findViewById<LinearLayout>(R.id.zanLayout).setOnClickListener {
            showPraiseAnim()
        }

        findViewById<MediumTextView>(R.id.textChat).setOnClickListener {
            showEditView("")
        }

        // Opens goods detail with the flash-sale goods id and the room id, so that the detail
        // screen knows the purchase came from this live.
        findViewById<LinearLayout>(R.id.showGoodsLayout).setOnClickListener {
            if (mSalesGoodsInfo != null) {
                val bundle = Bundle()
                bundle.putString("goodsId", mSalesGoodsInfo!!.optString("id"))
                bundle.putString("liveId", getRoomId())
                onIntent(MallGoodsDetailsAct::class.java, bundle)
            }
        }

        // Hides the banner and restores the textEmpty placeholder, then redraws the chat, whose
        // space depends on the banner. The take-down handler also triggers this by simulated
        // click.
        findViewById<ImageView>(R.id.imgGoodsClose).setOnClickListener {
            findViewById<LinearLayout>(R.id.showGoodsLayout).visibility = View.GONE
            findViewById<TextView>(R.id.textEmpty).visibility = View.INVISIBLE
            mChatAdapter!!.notifyDataSetChanged()
        }

        // Tapping the video area toggles every child of contentLayout between VISIBLE and GONE.
        // When the live ends, the layout is disabled and stops responding to taps.
        findViewById<RelativeLayout>(R.id.contentLayout).setOnClickListener {
            val status = if (isShowContent) View.GONE else View.VISIBLE
            for (i in 0 until findViewById<RelativeLayout>(R.id.contentLayout).childCount) {
                findViewById<RelativeLayout>(R.id.contentLayout).getChildAt(i)
                    .visibility = status
            }
            isShowContent = !isShowContent
        }

    }

    /**
     * True while the overlay children of contentLayout are visible; the contentLayout tap handler
     * flips it after each toggle.
     */
    var isShowContent = true

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // 拉流
        val url: String = URLUtils.generatePlayUrl(
            getRoomId(),
            URLUtils.PlayType.RTC
        )
        // The pull URL is built from the room id with the RTC play type, and playback starts
        // before any room data is fetched.
        HHLog.e("Room 拉流地址：$url")
        mLivePlayer!!.startLivePlay(url)

        // Both requests run without waiting for each other. Audience entries are kept only if
        // addWelcomeMsg has already set mRoomInfo, so viewers returned before room info loads are
        // dropped.
        loadRoomInfoService()
        loadRoomAudienceListService()

        // Uses is_friends from the intent JSON to set the follow button's text, color and
        // background.
        setFollowStatus()

    }

    override fun onBackAction() {
        super.onBackAction()
        // Opens the same confirmation as the close button; leaving happens only after exitRoom's
        // callback calls finish.
        findViewById<LinearLayout>(R.id.closeLayout).callOnClick()
    }

    private fun initLivePlayer() {
        mLivePlayer = V2TXLivePlayerImpl(getContext())
        // Video is drawn into videoView; the push-status handler hides or shows that view to match
        // the host state.
        mLivePlayer!!.setRenderView(findViewById<TXCloudVideoView>(R.id.videoView))
    }

    /**
     * Horizontal strip of viewer avatars with 2dp side spacing, filled by updateAudienceListInfo.
     */
    private fun initAudienceListRecyclerView() {
        val margin: Int = Apps.dp2px(2f)
        findViewById<RecyclerView>(R.id.rvAudience)
            .addItemDecoration(LinearSpacingItemDecoration(margin, margin, 0, 0))
        val linearLayoutManager = LinearLayoutManager(getContext())
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rvAudience).layoutManager = linearLayoutManager
        mAudienceAdapter = LiveAudienceAdapter(findViewById<RecyclerView>(R.id.rvAudience))
        // A tap on the matched child view opens the input dialog with "@name " already filled in,
        // using the item's "name" key.
        mAudienceAdapter!!.setOnItemChildClickListener { baseQuickAdapter, view, position ->
            val item = mAudienceAdapter!!.getItem(position)
            when (view!!.id) {
                2131231145 -> {
                    showEditView("@${item.optString("name")} ")
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvAudience).adapter = mAudienceAdapter
    }

    /**
     * The chat panel is sized to the full screen width and one third of the screen height; for
     * example, a 2400px-tall screen gives an 800px panel.
     */
    private fun initChatRecyclerView() {
        val layoutParams = findViewById<LinearLayout>(R.id.chatLayout).layoutParams
        layoutParams.width = Apps.getPhoneWidth()
        layoutParams.height = Apps.getPhoneHeight() / 3
        findViewById<LinearLayout>(R.id.chatLayout).layoutParams = layoutParams

        Apps.dp2px(10f)
        val marginBottom: Int = Apps.dp2px(5f)
        findViewById<LiveChatRecyclerView>(R.id.rvChat)
            .addItemDecoration(
                LinearSpacingItemDecoration(
                    0,
                    0,
                    marginBottom,
                    marginBottom
                )
            )
        val linearLayoutManager = LinearLayoutManager(getContext())
        findViewById<LiveChatRecyclerView>(R.id.rvChat).layoutManager = linearLayoutManager
        mChatAdapter = LiveChatAdapter(findViewById<LiveChatRecyclerView>(R.id.rvChat))
        // Only taps on btnLike are handled. The item's "msg" must be JSON text, because it is
        // parsed before the type is checked.
        mChatAdapter!!.setOnItemChildClickListener { baseQuickAdapter, view, position ->
            val item = mChatAdapter!!.getItem(position)
            val msgObj = JSONObject(item.optString("msg"))
            when (view!!.id) {
                // Reply mentions take the name from the sender's nickName for text and like
                // messages, but from audienceName inside the message for join messages. Welcome,
                // like-count and flash-sale entries do nothing.
                R.id.btnLike -> {
                    when (msgObj.optInt("msgType")) {
                        LiveMessageType.LIVE_ROOM_WELCOME -> {
                        }
                        LiveMessageType.LIVE_ROOM_TXT -> {
                            showEditView("@${item.optString("nickName")} ")
                        }
                        LiveMessageType.LIVE_ROOM_JOIN -> {
                            showEditView("@${msgObj.optString("audienceName")} ")
                        }
                        LiveMessageType.LIVE_ROOM_PRAISE -> {
                            showEditView("@${item.optString("nickName")} ")
                        }
                        LiveMessageType.LIVE_ROOM_PRAISE_COUNT -> {
                            // 点赞数量
                        }
                        LiveMessageType.LIVE_ROOM_SECKILL_GOODS -> {
                            // 秒杀商品
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        findViewById<LiveChatRecyclerView>(R.id.rvChat).adapter = mChatAdapter
    }

    /**
     * The dialog is built once and reused; each send wraps the typed text as a LIVE_ROOM_TXT JSON
     * object and posts it to the room group.
     */
    private fun showEditView(defaultMsg: String) {
        if (mInputDialog == null) {
            mInputDialog = InputDialog(getContext(), object : InputDialog.OnClick {
                override fun click(msg: String) {
                    val msgObj = JSONObject()
                    msgObj.put("msgType", LiveMessageType.LIVE_ROOM_TXT)
                    msgObj.put("txt", msg)
                    sendGroupMsg(msgObj.toString())
                    mInputDialog!!.dismiss()
                }
            })
        }
        // The dialog is shown before the default text is set, so the prefilled mention goes into a
        // view that already exists.
        mInputDialog!!.show()
        mInputDialog!!.setDefaultMsg(defaultMsg)
        // The keyboard request waits 300ms so the dialog's edit view is on screen and can take
        // focus.
        Handler().postDelayed({
            onShowSoftInput(mInputDialog!!.getEditView())
        }, 300)
    }

    //--------------------------------------------
    // 关闭直播间对话框
    private fun showCloseLiveDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button leaves the room; any other button simply closes the
                // dialog.
                if (view!!.id == R.id.tv_confirm) {
                    exitRoom()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("是否结束当前直播？")
        dialog.setConfirmText("结束", Color.parseColor("#2971FF"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    //--------------------------------------------
    // 显示观众对话框
    private fun showLiveAudienceDialog() {
        // The reply callback receives the {avatar, name} objects that setAudienceDialogList
        // builds, so tapping a viewer starts an "@name " reply.
        if (mAudienceDialog == null) {
            mAudienceDialog = LiveAudienceDialog(this, object : LiveAudienceDialog.OnClick {
                override fun click(msgObj: JSONObject) {
                    showEditView("@${msgObj.optString("name")} ")
                }
            })
        }
        mAudienceDialog!!.show()
        // The list is refreshed on every open, because the dialog may have been created after
        // earlier member changes.
        setAudienceDialogList()
    }

    // 设置数据给对话框显示
    private fun setAudienceDialogList() {
        // Copies viewers into {avatar, name} objects; the strip adapter uses the key imgHeader
        // instead of avatar for the same value.
        val data = ArrayList<JSONObject>()
        for (i in 0 until mAudienceInfoList!!.size) {
            val item = mAudienceInfoList!![i]
            val msgObj = JSONObject()
            msgObj.put("avatar", item.avatar)
            msgObj.put("name", item.name)
            data.add(msgObj)
        }
        mAudienceDialog?.setDataList(data)
    }

    //--------------------------------------------
    // 显示直播商品列表对话框
    private fun showLiveGoodsDialog() {
        // Items in this dialog carry the goods id as product_id and the buyable goods as a nested
        // "product" object, unlike the flash-sale JSON, which uses "id".
        if (mGoodsDialog == null) {
            mGoodsDialog = LiveAudienceGoodsDialog(
                this,
                object : LiveAudienceGoodsDialog.OnClick {
                    override fun onItemClick(obj: JSONObject) {
                        val bundle = Bundle()
                        bundle.putString("goodsId", obj.optString("product_id"))
                        bundle.putString("liveId", getRoomId())
                        onIntent(MallGoodsDetailsAct::class.java, bundle)
                    }

                    override fun buyClick(obj: JSONObject) {
                        val product = obj.optJSONObject("product")
                        showGoodsSpecDialog(product)
                    }
                })
        }
        mGoodsDialog!!.show()
        // Loads the goods list for this room each time the dialog opens; flash-sale and take-down
        // messages call the same method to refresh it.
        mGoodsDialog!!.setLiveInfo(this, getRoomId())
    }

    /**
     * 显示商品规格对话框
     */
    private fun showGoodsSpecDialog(obj: JSONObject) {
        // A new dialog is created for each purchase. Choosing a spec opens order confirmation with
        // the goods id, spec id and room id.
        val dialog = GoodsSpecDialog(getContext(), object : GoodsSpecDialog.OnClick {
            override fun click(spec: JSONObject) {
                val bundle = Bundle()
                bundle.putString("goodsId", obj.optString("id"))
                bundle.putString("specId", spec.optString("id"))
                bundle.putString("liveId", getRoomId())
                onIntent(MallOrderConfirmAct::class.java, bundle)
            }
        })
        dialog.show()
        dialog.setGoodsDetails(obj)
    }

    /**
     * 判断是否已经关注
     */
    private fun setFollowStatus() {
        if (getRoomInfo() == null) {
            return
        }
        // A missing is_friends key counts as not followed and shows the filled blue "关注" style.
        if (getRoomInfo()!!.optBoolean("is_friends", false)) {
            findViewById<BoldTextView>(R.id.btnFollow).text = "已关注"
            findViewById<BoldTextView>(R.id.btnFollow).setTextColor(Color.parseColor("#E5E5E5"))
            findViewById<BoldTextView>(R.id.btnFollow)
                .setBackgroundResource(R.drawable.base_circle_frame_e5e5e5)
        } else {
            findViewById<BoldTextView>(R.id.btnFollow).text = "关注"
            findViewById<BoldTextView>(R.id.btnFollow).setTextColor(Color.parseColor("#FFFFFF"))
            findViewById<BoldTextView>(R.id.btnFollow)
                .setBackgroundResource(R.drawable.base_circle_fill_2971ff_shape)
        }
    }

    // 显示取消关注提示对话框
    private fun showCancleFollowAction() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.textConfirm) {
                    onFollowAction()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要取消关注吗？")
        dialog.setConfirmText("确定", Color.parseColor("#2971FF"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    // 显示点赞动画
    private fun showPraiseAnim() {
        // A new PraiseLayout is created per tap and anchored on the like button, so quick taps can
        // overlap animations.
        val praiseLayout = PraiseLayout(this)
        praiseLayout.setPraiseViewSize(Apps.dp2px(60f), Apps.dp2px(120f))
        praiseLayout.show(findViewById<LinearLayout>(R.id.zanLayout))
        val msgObj = JSONObject()
        msgObj.put("msgType", LiveMessageType.LIVE_ROOM_PRAISE)
        // Only the first like after the activity is created carries isShowPraiseMsg true; after
        // that the flag is cleared below, so at most one like per session is added to the chat.
        msgObj.put("isShowPraiseMsg", isSendPraiseMsg)
        sendGroupMsg(msgObj.toString())
        isSendPraiseMsg = false
    }

    // 发送群消息
    private fun sendGroupMsg(msg: String) {
        // The group id is the same intent "id" that getRoomId returns.
        val groupId = getGroupId()
        V2TIMManager.getInstance()
            .sendGroupTextMessage(msg, groupId, 2, object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(msg: V2TIMMessage?) {
                    HHLog.e("Room IM　发送消息成功：$msg")
                    // The sent message is put into the local chat through onSendMsg, which also
                    // clears the input box.
                    onSendMsg(msg!!)
                }

                override fun onError(code: Int, desc: String) {
                    HHLog.e("Room IM　发送消息失败：$code>>>>$desc")
                    // Failures are only logged, except for error code 10010, which shows a toast
                    // that the host has left.
                    if (code == 10010) showToast("主播已离开直播间")
                }
            })
    }

    /**
     * 群组ID
     */
    private fun getGroupId(): String {
        // getString throws JSONException when "id" is absent, and the !! requires intent extras to
        // be present.
        return getRoomInfo()!!.getString("id")
    }

    /**
     * 直播间信息
     */
    private fun getRoomInfo(): JSONObject? {
        // Returns null only when the intent has no extras. Otherwise it builds a new JSONObject on
        // every call, so changes to the result are lost unless written back to the intent.
        val extras = intent.extras ?: return null
        return JSONObject(extras.getString("roomInfo"))
    }

    /**
     * 直播间ID
     */
    private fun getRoomId(): String {
        return getRoomInfo()!!.getString("id")
    }

    /**
     * 直播间名称
     */
    private fun getRoomName(): String {
        // The nickname sits in the nested "usermember" object of the intent JSON.
        return getRoomInfo()!!.optJSONObject("usermember").optString("nickname")
    }

    /**
     * 添加直播间欢迎消息
     */
    @SuppressLint("SetTextI18n")
    fun addWelcomeMsg(roomInfo: RoomInfo) {
        // Setting mRoomInfo enables the owner check for control messages and lets audience entries
        // be added, because both depend on ownerId.
        mRoomInfo = roomInfo
        ImageUtil.getInstance().loadImage(
            this, findViewById<BGAImageView>(R.id.imgHeader),
            roomInfo.ownerAvatar, R.drawable.default_head
        )
        findViewById<BoldTextView>(R.id.textRoomName).text = roomInfo.roomName
        // The like label is reset to zero here and later updated only by LIVE_ROOM_PRAISE_COUNT
        // messages.
        findViewById<MediumTextView>(R.id.textZanCount).text = "0本场点赞"

        val msgObj = JSONObject()
        msgObj.put("msgType", LiveMessageType.LIVE_ROOM_WELCOME)

        msgObj.put(
            "txt",
            "欢迎来到${roomInfo.ownerName}的直播间，官方倡导绿色直播，对直播内容24小时巡查，任何违法违规、低俗、暴力等不良信息将封停账号。严禁诱导指引未成年人充值消费，若发现未成年人消费请及时举报！"
        )
        // "msg" holds a JSONObject here rather than text; setMessageFormat reads it with optString
        // and parses it again, so both forms work.
        val obj = JSONObject()
        obj.put("msg", msgObj)
        // A welcome message is inserted at the top of the chat rather than appended.
        setMessageFormat(obj)
    }

    //--------------------------------------------
    // 收到群消息
    fun onReceiveMsg(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
        // Push-status, flash-sale and take-down messages are accepted only from the room owner.
        // Until mRoomInfo is loaded, isRoomOwner returns false, so every such message is dropped
        // in that window.
        if (isOwnerOnlyMsg(text) && !isRoomOwner(sender.userID)) {
            HHLog.e("Room IM 忽略非主播发送的控制消息：$msgID>>>>${sender.userID}")
            return
        }
        // Received messages are stored as {nickName, userId, groupId, msg}, with msg kept as the
        // raw JSON text that setMessageFormat parses.
        val msgObj = JSONObject()
        msgObj.put("nickName", sender.nickName)
        msgObj.put("userId", sender.userID)
        msgObj.put("groupId", groupID)
        msgObj.put("msg", text)

        setMessageFormat(msgObj)
    }

    // 仅主播可发送的控制类消息
    private fun isOwnerOnlyMsg(text: String): Boolean {
        // Text that is not JSON counts as a normal message, not a control message, so it is never
        // filtered here.
        val msgType = try {
            JSONObject(text).optInt("msgType")
        } catch (e: Exception) {
            return false
        }
        // These three types change the player, the banner or the goods list, which is why they are
        // limited to the owner.
        return msgType == LiveMessageType.LIVE_AUTHOR_PUSH_STATUS ||
                msgType == LiveMessageType.LIVE_ROOM_SECKILL_GOODS ||
                msgType == LiveMessageType.LIVE_ROOM_DOWN_GOODS
    }

    private fun isRoomOwner(userId: String?): Boolean {
        // The owner id is turned into a string to compare it with the IM sender's userID. A null
        // sender id never matches.
        val ownerId = mRoomInfo?.ownerId?.toString() ?: return false
        return userId != null && userId == ownerId
    }

    /**
     * Runs after a send succeeds. It clears the input box and shows the message locally in the
     * same shape used for received messages.
     */
    fun onSendMsg(message: V2TIMMessage) {
        if (mInputDialog != null)
            mInputDialog!!.getEditView().setText("")
        val msgObj = JSONObject()
        msgObj.put("nickName", message.nickName)
        msgObj.put("userId", message.userID)
        msgObj.put("groupId", message.groupID)
        msgObj.put("msg", message.textElem.text)

        setMessageFormat(msgObj)
    }

    /**
     * Places each entry by its msgType: welcome entries go first, text and join entries are
     * appended, and like entries are appended only when isShowPraiseMsg is true. The other types
     * change views instead of adding chat items. An entry with no "msg" is inserted at the top
     * unchanged.
     */
    private fun setMessageFormat(msgObj: JSONObject?) {
        if (msgObj == null || !msgObj.has("msg")) {
            mChatAdapter!!.addFirstItem(msgObj)
        } else {
            // The inner "msg" must hold JSON object text, because constructing the JSONObject
            // throws on anything else.
            val msg = JSONObject(msgObj.optString("msg"))
            val msgType = msg.optInt("msgType")
            if (msgType == LiveMessageType.LIVE_ROOM_WELCOME) {
                // 欢迎消息
                mChatAdapter!!.addFirstItem(msgObj)
            } else if (msgType == LiveMessageType.LIVE_ROOM_TXT) {
                // 普通文本消息
                mChatAdapter!!.addLastItem(msgObj)
            } else if (msgType == LiveMessageType.LIVE_ROOM_JOIN) {
                // 进入房间
                mChatAdapter!!.addLastItem(msgObj)
            } else if (msgType == LiveMessageType.LIVE_ROOM_PRAISE) {
                // 点赞消息
                if (msg.optBoolean("isShowPraiseMsg", false)) {
                    // Uses the sender's flag, so for example a second tap that sends
                    // isShowPraiseMsg false still reaches this branch but adds nothing.
                    mChatAdapter!!.addLastItem(msgObj)
                }
            } else if (msgType == LiveMessageType.LIVE_ROOM_PRAISE_COUNT) {
                // 点赞数量消息
                val praiseCount = msg.optLong("praiseCount", 0L)
                // The count replaces the label outright rather than being added to it; a missing
                // value shows "0本场点赞".
                findViewById<MediumTextView>(R.id.textZanCount).text = "${praiseCount}本场点赞"

            } else if (msgType == LiveMessageType.LIVE_ROOM_SECKILL_GOODS) {
                // 开启秒杀商品
                HHLog.e("观众端：主播开启了商品秒杀，观众需要展示秒杀商品")

                // Showing the banner and removing textEmpty is the reverse of what the
                // imgGoodsClose handler does.
                findViewById<LinearLayout>(R.id.showGoodsLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textEmpty).visibility = View.GONE
                // goodsInfo is itself JSON text nested inside the message. Its "id" is later
                // matched against take-down lists and used to open goods detail.
                val goodsInfoStr = msg.optString("goodsInfo")
                if (goodsInfoStr != null) {
                    val goodsInfo = JSONObject(goodsInfoStr)
                    mSalesGoodsInfo = goodsInfo
                    ImageUtil.getInstance()
                        .loadImage(this, findViewById<ImageView>(R.id.imgGoodsCover), goodsInfo.optString("logo"))
                    findViewById<MediumTextView>(R.id.textGoodsTitle).text = goodsInfo.optString("title")
                    findViewById<BoldTextView>(R.id.textGoodsPrice).text = goodsInfo.optString("price")
                }

                // An open goods dialog reloads its list so that the new flash-sale state shows up.
                if (mGoodsDialog != null)
                    mGoodsDialog!!.setLiveInfo(this, getRoomId())
            } else if (msgType == LiveMessageType.LIVE_ROOM_DOWN_GOODS) {
                // 商品下架
                if (mGoodsDialog != null)
                    mGoodsDialog!!.setLiveInfo(this, getRoomId())

                // The banner closes only when the current flash-sale id is in the comma-separated
                // goodsIds. For example, "12,34" with current id "34" sets isClose, while "12"
                // leaves the banner up.
                if (mSalesGoodsInfo != null) {
                    val goodsIds = msg.optString("goodsIds")
                    var isClose = false
                    goodsIds.split(",").forEach {
                        if (it == mSalesGoodsInfo!!.optString("id")) {
                            isClose = true
                            return@forEach
                        }
                    }
                    if (isClose) {
                        // After a 500ms delay it closes through imgGoodsClose's click handler, so
                        // the hide logic stays in one place.
                        Handler().postDelayed({
                            findViewById<ImageView>(R.id.imgGoodsClose).callOnClick()
                        }, 500)
                    }
                }
            } else if (msgType == LiveMessageType.LIVE_AUTHOR_PUSH_STATUS) {
                // 主播推流状态
                when (msg.optInt("liveStatus")) {
                    // Status 1 resumes playback and re-enables the video-area toggle; status 2
                    // pauses playback and shows the host-away layout.
                    1 -> {
                        // 开启推流
                        findViewById<RelativeLayout>(R.id.contentLayout).isEnabled = true
                        mLivePlayer!!.resumeVideo()
                        mLivePlayer!!.resumeAudio()
                        findViewById<TXCloudVideoView>(R.id.videoView).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.authorLeaveLayout).visibility = View.GONE
                        findViewById<MediumTextView>(R.id.textEndLive).visibility = View.GONE
                    }
                    2 -> {
                        // 主播暂时离开
                        mLivePlayer!!.pauseVideo()
                        mLivePlayer!!.pauseAudio()
                        findViewById<TXCloudVideoView>(R.id.videoView).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.authorLeaveLayout).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.textEndLive).visibility = View.GONE
                    }
                    else -> {
                        // Any status other than 1 or 2, a missing value included, is treated as
                        // the end of the live: playback pauses, the overlays hide, the end text
                        // shows and all open dialogs close.
                        HHLog.e("主播关闭了直播")
                        // 关闭推流
                        mLivePlayer!!.pauseVideo()
                        mLivePlayer!!.pauseAudio()
                        findViewById<TXCloudVideoView>(R.id.videoView).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.authorLeaveLayout).visibility = View.GONE
                        // Disabling contentLayout stops the overlay toggle from bringing the
                        // hidden panels back after the live ends.
                        findViewById<RelativeLayout>(R.id.contentLayout).isEnabled = false

                        findViewById<LinearLayout>(R.id.authorLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.audienceLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.chatLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.funLayout).visibility = View.GONE

                        findViewById<MediumTextView>(R.id.textEndLive).visibility = View.VISIBLE

                        if (mGoodsDialog != null) mGoodsDialog!!.dismiss()
                        if (mAudienceDialog != null) mAudienceDialog!!.dismiss()
                        if (mInputDialog != null) mInputDialog!!.dismiss()
                    }
                }
            }
        }
        // Runs after every message, including those that add no item, and scrolls the chat to its
        // last entry.
        BGARVVerticalScrollHelper.newInstance(findViewById<LiveChatRecyclerView>(R.id.rvChat))
            .smoothScrollToPosition(mChatAdapter!!.itemCount - 1)
    }

    //--------------------------------------------
    // 加载直播间信息
    private fun loadRoomInfoService() {
        val groupId = getGroupId()
        RoomService.getInstance().getGroupInfo(groupId, object : RoomInfoListCallback {
            override fun onCallback(code: Int, msg: String?, list: MutableList<RoomInfo>?) {
                HHLog.e("Room IM　获取直播间信息：$groupId>>>>$code>>>>$msg")
                // list is dereferenced with !!, so a null list from the service throws. Only the
                // first room in the list is used.
                for (item in list!!) {
                    HHLog.e("Room IM　item roomName：${item.roomName}，ownerName：${item.ownerName}，ownerAvatar：${item.ownerAvatar}${item.memberCount}")
                }
                if (list.size > 0) {
                    val roomInfo = list[0]
                    addWelcomeMsg(roomInfo)
                }
            }
        })
    }

    // 获取观众列表
    private fun loadRoomAudienceListService() {
        // Returned members pass through the same filter as onMemberEnter before the views are
        // refreshed.
        val groupId = getGroupId()
        RoomService.getInstance().getRoomAudienceList(
            groupId,
            object : RoomMemberInfoCallback {
                override fun onCallback(code: Int, msg: String?, list: MutableList<AudienceInfo>?) {
                    HHLog.e("Room IM 获取观众端人数：$code>>>>${msg.toString()}>>>>>${list!!.size}")
                    for (i in 0 until list.size) {
                        val item = list[i]
                        HHLog.e("Room IM 获取观众信息>>>>：${item.memberId}")
                        // contains relies on AudienceInfo's equality to skip duplicates, and
                        // comparing with ownerId keeps the host out of the viewer count.
                        if (!mAudienceInfoList!!.contains(item) && mRoomInfo != null && mRoomInfo!!.ownerId != item.memberId) {
                            mAudienceInfoList!!.add(item)
                        }
                    }
                    updateAudienceListInfo(mAudienceInfoList!!)
                }
            })
    }

    //--------------------------------------------
    override fun onMemberEnter(groupId: String?, memberList: MutableList<AudienceInfo>?) {
        HHLog.e("Room IM　加入直播间，groupId：$groupId")
        // New members are merged only when mRoomInfo is known; every merge ends with a full
        // refresh of the strip, counter and dialog.
        for (i in 0 until memberList!!.size) {
            val item = memberList[i]
            if (!mAudienceInfoList!!.contains(item) && mRoomInfo != null && mRoomInfo!!
                    .ownerId != item.memberId
            ) {
                mAudienceInfoList!!.add(item)
            }
        }
        updateAudienceListInfo(mAudienceInfoList!!)
    }

    /**
     * 有新的成员离开
     *
     * @param groupID    群组 ID
     * @param memberInfo 成员信息
     */
    override fun onMemberLeave(groupID: String?, memberInfo: AudienceInfo?) {
        HHLog.e("Room IM　离开直播间：$groupID>>>>info：${memberInfo!!.memberId}>>>>>${memberInfo.name}>>>>${memberInfo.avatar}")
        // Removal also uses AudienceInfo equality; a member that was never in the list leaves it
        // unchanged, but the views are still refreshed.
        mAudienceInfoList!!.remove(memberInfo)
        updateAudienceListInfo(mAudienceInfoList!!)
    }

    @SuppressLint("SetTextI18n")
    private fun updateAudienceListInfo(list: MutableList<AudienceInfo>) {
        setAudienceDialogList()
        // The count is the filtered list size, so the host is never included; for example, three
        // entries show "3人正在观看".
        findViewById<MediumTextView>(R.id.textCount).text =
            "${list.size}人正在观看"
        val data = ArrayList<JSONObject>()
        for (i in 0 until list.size) {
            val item = list[i]
            val msgObj = JSONObject()
            msgObj.put("imgHeader", item.avatar)
            msgObj.put("name", item.name)
            data.add(msgObj)
        }
        // The strip gets a new list of {imgHeader, name} objects on each update.
        mAudienceAdapter!!.setData(data)
    }

    /**
     * 观众退出直播间
     */
    private fun exitRoom() {
        val groupId = getGroupId()
        RoomService.getInstance().exitRoom(groupId, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                HHLog.e("Room IM 退出直播间：$code>>>>>$msg")
                // The activity finishes whatever code the exit call returns, so a failed exit
                // still closes the screen.
                finish()
            }
        })
    }

    // 关注或取消关注
    private fun onFollowAction() {
        if (getRoomInfo() == null) {
            return
        }
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("to_uid", getRoomInfo()!!.optString("user_id"))
        // Every call sends type 1, and the same request is used whether following or unfollowing.
        params.put("type", 1)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, resObj: JSONObject) {
                showToast(msg)
                // getRoomInfo() 每次都重新解析，需写回 intent 才能保存状态
                val roomInfo = getRoomInfo()!!
                // On success the local is_friends flag is flipped and written back to the intent,
                // then the button is redrawn from it.
                if (roomInfo.optBoolean("is_friends", false)) {
                    roomInfo.put("is_friends", false)
                } else {
                    roomInfo.put("is_friends", true)
                }
                intent.putExtra("roomInfo", roomInfo.toString())

                setFollowStatus()
            }

            // Errors and request completion are ignored here, so the follow state changes only
            // after a successful response.
            override fun onRequestError(resObj: JSONObject) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * Holds the goods from the latest flash-sale message. Closing the banner only hides the views
     * and leaves this value set.
     */
    private var mSalesGoodsInfo: JSONObject? = null

    //--------------------------------------------
    override fun onDestroy() {
        // Playback stops before the IM listeners are removed and the SDK is uninitialized;
        // super.onDestroy runs last.
        mLivePlayer!!.stopPlay()
        V2TIMManager.getInstance().removeSimpleMsgListener(mSimpleListener)
        IMRoomManager.getInstance().setMemberChangeListener(null)
        // 反初始化IMSDK
        V2TIMManager.getInstance().unInitSDK()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_live_audience
    }

    //--------------------------------------------
    private class LiveRoomSimpleMsgListener(act: LiveAudienceAct) : V2TIMSimpleMsgListener() {
        /**
         * Holds a strong reference to the activity, which is why onDestroy removes this listener.
         */
        val mAct: LiveAudienceAct = act
        override fun onRecvC2CTextMessage(msgID: String, sender: V2TIMUserInfo, text: String) {
            HHLog.e("Room IM Text收到消息了：$msgID>>>>${sender.userID}>>>>$text")
        }

        override fun onRecvC2CCustomMessage(
            msgID: String,
            sender: V2TIMUserInfo,
            customData: ByteArray
        ) {
            HHLog.e("Room IM Custom收到消息了：$msgID>>>>${sender.userID}>>>>$customData")
        }

        override fun onRecvGroupTextMessage(
            msgID: String,
            groupID: String,
            sender: V2TIMGroupMemberInfo,
            text: String
        ) {
            HHLog.e("Room IM GroupText收到消息了：$msgID>>>>>>>>$groupID>>>>${sender.userID}>>>>$text")
            // Only group text messages are forwarded to the activity. One-to-one and custom
            // messages are just logged.
            mAct.onReceiveMsg(msgID, groupID, sender, text)
        }

        override fun onRecvGroupCustomMessage(
            msgID: String,
            groupID: String,
            sender: V2TIMGroupMemberInfo,
            customData: ByteArray
        ) {
            // Custom group payloads are decoded as UTF-8 for logging only and never reach the
            // chat.
            val data = String(customData, Charsets.UTF_8)
            HHLog.e("Room IM Custom收到消息了：$msgID>>>>>>>>$groupID>>>>${sender.userID}>>>>$data")
        }
    }
}
