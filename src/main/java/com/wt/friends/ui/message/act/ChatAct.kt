/*
 * Runs a one-to-one chat screen with the friend named by the "friendId" extra: it loads the
 * conversation page by page and sends text, an uploaded image or a circle link. Each input path
 * sets mMsgType plus one of mMsgText, mMsgImgId or mMsgLinkId, then calls sendMessageAction, which
 * reads those shared fields to build the request. After a successful send, a "refreshChatMsg"
 * broadcast reaches the MsgRefreshRecevier registered in initView, which reloads page 1. Pulling
 * down the refresh layout increments mPage and prepends older pages. The emoji panel and the
 * "more" panel follow isShowEmoji and isShowMore, and opening either one through its show method
 * closes the other.
 */
package com.wt.friends.ui.message.act

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARVVerticalScrollHelper
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.message.adapter.ChatBrandAdapter
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.recyclerview.GridSpacingItemDecoration
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.act_chat.*

import org.json.JSONObject

/**
 * <p>发送消息</p>
 */
class ChatAct : ProAct() {

    /**
     * Holds the message rows as JSONObjects whose "is_from", "content" and "data" keys the click
     * handler reads; it is set in initRecyclerView, which initView runs before initData starts any
     * load.
     */
    var mAdapter: ChatBrandAdapter? = null
    /**
     * True while the "more" panel is open; checkMoreViewStatus derives the button icon, text color
     * and panel visibility from it, so set it before calling that method.
     */
    var isShowMore: Boolean = false
    /**
     * Flipped by the emoji button and reset by tapping the input field, keeping it in step with
     * emoji_layout visibility.
     */
    var isShowEmoji: Boolean = false
    var mEmojiAdapter: EmojiAdapter? = null
    /**
     * Kept so onDestroy can unregister the same receiver that registerRefreshMsgReciver
     * registered; it stays null if registration never ran.
     */
    private var mRecevier: MsgRefreshRecevier? = null
    /**
     * The same array is passed to both the check and the request; when the check fails, the picker
     * is not opened and the user has to tap again.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Serves as the request code and also as the result code the circle screen must return,
     * because onActivityResult checks both against it.
     */
    private val CHOOSE_CIRCLE_CODE = 10001
    /**
     * Shared by the camera and album buttons, so a single branch in onActivityResult handles both
     * pickers.
     */
    private val RC_CHOOSE_PHOTO = 1

    /**
     * 21 entries fill exactly three rows of the seven-column grid built in initEmojiRecyclerView.
     */
    private val EMOJI_ARRAY = arrayListOf(
            "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0C", "\uD83D\uDE0D",
            "\uD83D\uDE0F", "\uD83D\uDE12", "\uD83D\uDE13", "\uD83D\uDE16", "\uD83D\uDE18", "\uD83D\uDE1A", "\uD83D\uDE1C",
            "\uD83D\uDE21", "\uD83D\uDE22", "\uD83D\uDE25", "\uD83D\uDE28", "\uD83D\uDE2A", "\uD83D\uDE2D", "\uD83D\uDE31")

    /**
     * 1 means the newest page, which replaces the list; higher values are older pages that get
     * prepended. It is incremented before an older page is requested.
     */
    var mPage: Int = 1
    /**
     * 0 text, 1 image, 2 circle link; it picks which pending field sendMessageAction sends, so
     * always set it together with that field.
     */
    var mMsgType = 0
    var mMsgText: String = ""
    var mMsgImgId: String = ""
    var mMsgLinkId: String = ""

    override fun getLayoutId(): Int {
        return R.layout.act_chat;
    }

    override fun initView() {
        // getToNickName uses !! on the extras, so the activity must be started with an extras
        // bundle even when the nickname is absent.
        title = getToNickName()
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#ffffff"), true)
        initRefreshLayout()
        initRecyclerView()
        initEmojiRecyclerView()

        // The receiver lives from here until onDestroy.
        registerRefreshMsgReciver()
        // Both panels start hidden, which matches the initial false values of isShowMore and
        // isShowEmoji.
        linear_other_more.visibility = View.GONE;
        emoji_layout.visibility = View.GONE;
    }

    override fun initListener() {
        // Empty input shows a toast and sends nothing; text made only of spaces is not empty and
        // is sent unchanged.
        text_send.setOnClickListener {
            mMsgType = 0
            mMsgText = edit_content.text.toString();
            if (mMsgText.isEmpty()) {
                showToast("请输入发送内容")
                return@setOnClickListener
            }
            sendMessageAction()
        }

        // Tapping the input closes both panels and resets the more button's look through
        // checkMoreViewStatus.
        edit_content.setOnClickListener {
            isShowEmoji = false
            emoji_layout.visibility = View.GONE
            isShowMore = false
            checkMoreViewStatus()
        }


        // Mirrors the send button and also hides the soft input; it returns true only when a
        // message was sent, so an empty field leaves the action to default handling.
        edit_content.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    mMsgType = 0
                    mMsgText = edit_content.text.toString();
                    if (mMsgText.isEmpty()) {
                        showToast("请输入发送内容")
                    } else {
                        onHideSoftInput(edit_content)
                        sendMessageAction()
                        return true
                    }
                }
                return false
            }

        })


        // Shows the send button only while the field has text, and the more button otherwise;
        // typing "a" brings up send, and deleting it brings back more.
        edit_content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (edit_content.text.toString().isNotEmpty()) {
                    linear_more.visibility = View.GONE
                    text_send.visibility = View.VISIBLE
                } else {
                    linear_more.visibility = View.VISIBLE
                    text_send.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Opening goes through showEmojiView, which also closes the more panel; closing hides only
        // the emoji layout.
        emoji_layout_click.setOnClickListener {
            //表情
            isShowEmoji = !isShowEmoji
            if (isShowEmoji) {
                showEmojiView()
            } else {
                emoji_layout.visibility = View.GONE
            }
        }

        // Closing hides the panel and restores the default button icon and color.
        linear_more.setOnClickListener {
            isShowMore = !isShowMore
            if (isShowMore) {
                showMoreView()
            } else {
                linear_other_more.visibility = View.GONE
                checkMoreViewStatus()
            }
        }

        // Camera entry: the same single-photo picker as the album button, but with
        // takePhotoAction(true); captured files are written to BASE_ALBUM_IMG_PATH.
        linear_photo.setOnClickListener {
            if (isHasPermissions(permissionsGroups)) {
                val takePhotoDir: File = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(context)
                        .cameraFileDir(takePhotoDir)
                        .maxChooseCount(1)
                        .selectedPhotos(null)
                        .pauseOnScroll(false)
                        .takePhotoAction(true)
                        .build(), RC_CHOOSE_PHOTO)
            } else {
                hasRequestPermissions(permissionsGroups)
            }
        }

        linear_image.setOnClickListener {
            if (isHasPermissions(permissionsGroups)) {
                val takePhotoDir: File = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(context)
                        .cameraFileDir(takePhotoDir)
                        .maxChooseCount(1)
                        .selectedPhotos(null)
                        .pauseOnScroll(false)
                        .build(), RC_CHOOSE_PHOTO)
            } else {
                hasRequestPermissions(permissionsGroups)
            }
        }
        // The chosen circle comes back through onActivityResult as a "link_id" extra.
        linear_quan.setOnClickListener {
            val bundle = Bundle();
            bundle.putString("friendId", getFriendId().toString())
            onIntentForResult(DynamicCircleAct::class.java, bundle, CHOOSE_CIRCLE_CODE)
        }
    }


    override fun initData() {
        showLoading("")
        // The first load always starts from the newest page.
        mPage = 1
        loadMsgListAction()
    }

    /**
     * 刷新风格
     */
    fun initRefreshLayout() {
        // Only pull-down is enabled, and it fetches older history: after the initial page 1, the
        // first pull asks for page 2.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener { refreshlayout: RefreshLayout ->
            mPage++
            loadMsgListAction()
        }
    }

    fun initRecyclerView() {
        val space30 = Apps.dp2px(30f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(0, 0, space30, space30))
        val linearLayoutManager = LinearLayoutManager(context)
        //设置布局管理器
        recyclerView.setLayoutManager(linearLayoutManager)
        mAdapter = ChatBrandAdapter(recyclerView)
        // Image rows open a preview of their "content" URL, avatars open a profile, and circle
        // cards open the circle from "data.id"; cards without "data" ignore the tap.
        mAdapter!!.setOnItemChildClickListener { helper, childView, position ->
            var item = mAdapter!!.getItem(position);
            when (childView.id) {
                R.id.img_msg -> {
                    var imgUrl = item.optString("content");
                    showPreview(imgUrl)
                }
                R.id.img_head -> {
                    //点击头像
                    var uids = getFriendId();
                    // A row whose is_from is 1 opens the current user's profile instead of the
                    // friend's.
                    if (item.optInt("is_from") == 1) {
                        uids = getUid();
                    }
                    val bundle = Bundle()
                    bundle.putString("friendId", uids)
                    onIntent(CircleFriendInfoAct::class.java, bundle)
                }
                R.id.shadowLayout -> {
                    //点击圈子
                    val jsonObject = item.optJSONObject("data");
                    if (jsonObject != null) {
                        val bundle = Bundle()
                        bundle.putString("circleId", jsonObject.optString("id"))
                        onIntent(CircleDetailsAct::class.java, bundle)
                    }
                }
            }
        }
        recyclerView.setAdapter(mAdapter)
    }

    private fun initEmojiRecyclerView() {
        val sace = Apps.dp2px(10f)
        // The grid column count and the spacing decoration both use 7; change them together.
        rvEmoji.addItemDecoration(GridSpacingItemDecoration(7, sace, false))
        rvEmoji.setLayoutManager(GridLayoutManager(context, 7))
        mEmojiAdapter = EmojiAdapter(rvEmoji)
        rvEmoji.setAdapter(mEmojiAdapter)
        mEmojiAdapter!!.setOnItemChildClickListener { helper, childView, position ->
            var item = mEmojiAdapter!!.getItem(position);
            when (childView.id) {
                R.id.text_emoji -> {
                    // Inserts the emoji at the selection start, so it lands at the cursor instead
                    // of being appended to the end.
                    val index = edit_content.getSelectionStart();
                    val editable = edit_content.getText()!!
                    editable.insert(index, item.optString("emoji"))
                }
            }
        }
        // Each string is wrapped in a JSONObject under "emoji" because the adapter is typed on
        // JSONObject and fillData reads that key.
        val dataList = ArrayList<JSONObject>()
        for (i in EMOJI_ARRAY) {
            val json = JSONObject()
            json.put("emoji", i)
            dataList.add(json)
        }
        mEmojiAdapter!!.setData(dataList)
    }

    private fun showEmojiView() {
        isShowMore = false
        checkMoreViewStatus()
        isShowEmoji = true
        emoji_layout.visibility = View.VISIBLE
    }

    private fun showMoreView() {
        isShowMore = true;
        linear_other_more.visibility = View.VISIBLE
        checkMoreViewStatus()
        isShowEmoji = false
        emoji_layout.visibility = View.GONE
        text_send.visibility = View.GONE
    }

    /**
     * The one place that turns isShowMore into the button icon, text color and visibility of
     * linear_other_more.
     */
    private fun checkMoreViewStatus() {
        if (isShowMore) {
            image_more.setImageResource(R.drawable.chat_add_blue)
            text_more.setTextColor(Color.parseColor("#2971FF"))
            linear_other_more.visibility = View.VISIBLE
        } else {
            image_more.setImageResource(R.drawable.chat_add);
            text_more.setTextColor(Color.parseColor("#8D8F9C"))
            linear_other_more.visibility = View.GONE
        }
    }

    private fun showPreview(imgUrl: String) {
        val builder = BGAPhotoPreviewActivity.IntentBuilder(this)
        builder.previewPhoto(imgUrl)
        startActivity(builder.build())
    }

    /**
     * Throws when the activity has no extras; a missing key gives "".
     */
    private fun getFriendId(): String {
        return intent.extras!!.getString("friendId", "");
    }

    private fun getToNickName(): String {
        return intent.extras!!.getString("toNickName", "");
    }

    private fun registerRefreshMsgReciver() {
        mRecevier = MsgRefreshRecevier(this)
        var filter = IntentFilter()
        // This action is also what sendMessageAction broadcasts after a successful send.
        filter.addAction("refreshChatMsg")
        registerReceiver(mRecevier, filter)
    }

    /**
     * Always sends from, token, to and type. Type 0 adds the text and type 1 adds the uploaded
     * image URL, both as "content". Type 2 sends link_id with link_type 1 and no content.
     */
    private fun sendMessageAction() {
        showLoading("")
        var param = HttpParams();
        param.put("from", getUid());
        param.put("token", getToken());
        param.put("to", getFriendId());
        param.put("type", mMsgType);
        if (mMsgType == 0) {
            param.put("content", mMsgText)
        } else if (mMsgType == 1) {
            param.put("content", mMsgImgId)
        } else if (mMsgType == 2) {
            param.put("link_id", mMsgLinkId);
            param.put("link_type", 1);
        }
        onPostRequestAction(HttpUrls.SEND_CHAT_URL, param, object : IRequestCallback {
            // On error nothing is reset, so the typed text and the pending fields keep their
            // values.
            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Clearing the field fires afterTextChanged, which swaps the send button back to
                // the more button.
                edit_content.setText("")
                // A successful send tells the chat screens to refresh: this one reloads from page 1,
                // which replaces the whole list with the newest messages, including the one just sent.
                mPage = 1
                sendBroadcast(Intent("refreshChatMsg"))
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh();
            }

        })
    }

    /**
     * Requests 20 messages per page between the current uid and to_uid for the current mPage.
     */
    private fun loadMsgListAction() {
        showLoading("")
        var param = HttpParams();
        param.put("uid", getUid());
        param.put("token", getToken());
        param.put("page", mPage);
        param.put("to_uid", getFriendId());
        param.put("num", 20);
        onPostRequestAction(HttpUrls.CHAT_DETAIL_LIST_URL, param, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
                // A failed older page is asked for again on the next pull.
                if (mPage > 1) mPage--
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var dataArr = jsonObject!!.optJSONArray("data");
                // Page 1 replaces the whole list. With more than 8 chat rows the layout stacks
                // from the end and jumps to the last row; either way it then scrolls to the last
                // item, so the newest message is shown.
                if (mPage == 1) {
                    var dataList = ArrayList<JSONObject>();
                    for (index in 0 until dataArr.length()) {
                        dataList.add(dataArr.optJSONObject(index));
                    }
                    mAdapter!!.setData(dataList);
                    if (mAdapter!!.getChatItemCount() > 8) {
                        var linearLayoutManger = BGARVVerticalScrollHelper.newInstance(recyclerView).linearLayoutManager
                        linearLayoutManger.isStackFromEnd = true
                        linearLayoutManger.scrollToPositionWithOffset(mAdapter!!.itemCount - 1, Int.MIN_VALUE);
                    }
                    var helper = BGARVVerticalScrollHelper.newInstance(recyclerView);
                    helper.scrollToPosition(mAdapter!!.itemCount - 1)
                } else {
                    // Older messages are prepended from last to first so the page keeps its order
                    for (index in dataArr.length() - 1 downTo 0) {
                        mAdapter!!.addFirstItem(dataArr.optJSONObject(index))
                    }
                }
                // An empty page marks the header as having no more data, which ends further
                // pull-to-load.
                if (dataArr.length() == 0) {
                    refreshLayout.finishRefreshWithNoMoreData()
                }
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh();
            }

        })
    }


    private fun uploadImgAction(inmPath: String) {
        showLoading("")
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, inmPath, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Only code 1 goes on to send: the returned "data.url" becomes the image content
                // with type 1. Any other code sends nothing.
                if (jsonObject!!.optInt("code") == 1) {
                    //上传成功
                    mMsgType = 1;
                    mMsgImgId = jsonObject.optJSONObject("data")!!.optString("url")
                    sendMessageAction()
                }
            }

        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_CHOOSE_PHOTO) {
                // maxChooseCount(1) on both picker launches means only the first selected path is
                // uploaded.
                var arr = BGAPhotoPickerActivity.getSelectedPhotos(data);
                if (arr != null) {
                    uploadImgAction(arr[0])
                }
            }
        }
        // Checked apart from RESULT_OK, since the circle screen reports success with
        // CHOOSE_CIRCLE_CODE as its result code. The int "link_id" defaults to 0 and is stored as
        // a string.
        if (requestCode == CHOOSE_CIRCLE_CODE && resultCode == CHOOSE_CIRCLE_CODE) {
            if (data != null) {
                mMsgLinkId = data.getIntExtra("link_id", 0).toString()
                mMsgType = 2;
                sendMessageAction()
            }
        }
    }

    /**
     * 刷新chat消息的广播
     */
    class MsgRefreshRecevier : BroadcastReceiver {
        /**
         * Holds the activity directly so onReceive can reset its paging and reload.
         */
        var act: ChatAct

        constructor(act: ChatAct) {
            this.act = act
        }

        override fun onReceive(context: Context, intent: Intent) {
            //刷新聊天信息
            if ("refreshChatMsg" == intent.action) {
                // Each matching broadcast replaces the list with the newest page instead of
                // appending to it.
                act.mPage = 1;
                act.loadMsgListAction();
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerRefreshMsgReciver in initView.
        if (mRecevier != null) unregisterReceiver(mRecevier)
    }

    /**
     * Shows one text cell per emoji; only text_emoji is registered for child clicks, and
     * initEmojiRecyclerView handles those clicks.
     */
    class EmojiAdapter :
            BGARecyclerViewAdapter<JSONObject> {
        constructor(recyclerView: RecyclerView?) : super(recyclerView, R.layout.item_emoji)

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.text_emoji)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.text_emoji, model.optString("emoji"))
        }
    }

}
