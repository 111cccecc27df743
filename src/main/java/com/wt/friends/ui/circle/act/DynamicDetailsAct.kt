/*
 * Shows one dynamic with its comment list, and lets the user like, comment, reply, follow, report,
 * delete and forward it. initData starts loadDynamicDetailsAction; on success the dynamic becomes
 * row 0 of the adapter, tagged itemType 1, and comments are then loaded page by page into the rows
 * after it. mSelectPosition holds the comment row last clicked. The reply sheet, follow, like and
 * delete handlers read that row back from the adapter, so it must be set before they run. Every
 * request except the report-type lookup sends uid and token, and success handlers change the JSON
 * rows in place before notifying the adapter.
 */
package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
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
import com.wt.friends.ui.circle.adapter.DynamicDetailsAdapter
import com.wt.friends.utils.dialog.CommentInputDailog
import com.wt.friends.utils.dialog.DynamicCommentDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.ReportDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper

import org.json.JSONArray
import org.json.JSONObject

class DynamicDetailsAct : ProAct() {
    /**
     * Built in initRecyclerView. Row 0 is the dynamic itself and later rows are top-level
     * comments. Most methods dereference it with !!, so initView must have run before any request
     * callback arrives.
     */
    private var mAdapter: DynamicDetailsAdapter? = null
    /**
     * Reply sheet for one comment. The title click nulls it so showCommentDialog builds a new one.
     * While it is non-null, comment reloads push the selected row's show_count into it.
     */
    var mCommentSheetDialog: DynamicCommentDialog? = null
    /**
     * Created lazily on the first report click and reused afterwards. Each show resets it through
     * setDefaultStatus.
     */
    private var mReportDialog: ReportDialog? = null
    /**
     * Filled by loadReportTypeListAction. The report click checks whether it is null or empty to
     * decide between fetching the types and opening the dialog directly.
     */
    private var mReportTypeList: ArrayList<TypeBean>? = null
    /**
     * One-based page of top-level comments. Page 1 rebuilds the list behind row 0. Load-more
     * raises it before the request, and a failed request lowers it again while it is above 1, so a
     * failed page 3 falls back to 2.
     */
    var mPage = 1
    /**
     * Stays -1 until a row child is clicked. Readers that use getItem with it assume a real row.
     */
    var mSelectPosition = -1
    override fun getLayoutId(): Int = R.layout.act_dynamic_details

    override fun initView() {
        // Top padding equal to the status bar height keeps the title bar content below the status
        // bar.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, statusBarHeight, 0, 0)
        initRefreshLayout()
        initRecyclerView()
        // The content stays hidden until setDynamicDataList has a dynamic to show.
        findViewById<CoordinatorLayout>(R.id.parent_layout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.report_layout).setOnClickListener {
            // Types are fetched only when none are held yet. That fetch opens the report dialog
            // itself on success, so the dialog opens in both branches.
            if (mReportTypeList == null || mReportTypeList!!.size == 0) {
                loadReportTypeListAction()
            } else {
                showReportDialog()
            }
        }
        findViewById<LinearLayout>(R.id.del_layout).setOnClickListener { showDeleteDynamicDialog() }
        findViewById<LinearLayout>(R.id.forward_layout).setOnClickListener { showForwardDialog() }
        findViewById<LinearLayout>(R.id.comment_layout).setOnClickListener {
            // Row 0 is the dynamic, so type 1 posts a top-level comment on it.
            val item = mAdapter!!.getItem(0)
            showCommentInputDialog(1, item)
        }
        // Type 3 likes the dynamic in row 0. Comment rows use type 4.
        findViewById<LinearLayout>(R.id.fabulous_layout).setOnClickListener { onFabulousAction(0, 3) }
    }

    override fun initData() {
        showLoading("")
        loadDynamicDetailsAction()
    }

    /**
     * 初始化刷新布局
     */
    private fun initRefreshLayout() {
        // Pull-to-refresh reloads the details, which rebuilds the whole list. Load-more fetches
        // only the next comment page.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { loadDynamicDetailsAction() }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is raised before the request. The error callback of
            // loadDynamicCommentAction rolls it back.
            mPage++
            loadDynamicCommentAction()
        }
    }

    /**
     * 初始化RecyclerView列表
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
            context
        )
        mAdapter = DynamicDetailsAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The position is stored before dispatch, so follow, the comment sheet and the reply
        // loader all read the clicked row.
        mAdapter!!.setOnItemChildClickListener { group, childView, position ->
            mSelectPosition = position
            val item = mAdapter!!.getItem(position)
            when (childView.id) {
                // Type 4 marks a comment like for SET_STATUS_URL.
                R.id.fabulous_layout -> onFabulousAction(position, 4)
                R.id.comment_layout -> showCommentInputDialog(2, item)
                // Type 1 makes deleteCommentAction remove the row from this list and decrement the
                // dynamic's comment_num.
                R.id.del_layout -> showDeleteCommentDialog(1, item)
                R.id.friend_info_layout, R.id.icon_info -> {
                    // Row 0 (itemType 1) keeps the author's is_look inside userInfo, while comment
                    // rows keep it at top level. A missing value reads as 0 and blocks navigation,
                    // as does a missing userInfo.
                    if (item.optInt("itemType") == 1) {
                        if ((item.optJSONObject("userInfo")?.optInt("is_look") ?: 0) == 0) {
                            showToast("该用户禁止陌生人查看主页！")
                            return@setOnItemChildClickListener
                        }
                    } else {
                        if (item.optInt("is_look") == 0) {
                            showToast("该用户禁止陌生人查看主页！")
                            return@setOnItemChildClickListener
                        }
                    }
                    val bundle = Bundle()
                    // The friend screen receives the row's uid, whichever kind of row was clicked.
                    bundle.putString("friendId", item.optString("uid"))
                    onIntent(
                        CircleFriendInfoAct::class.java,
                        bundle
                    )
                }
                R.id.text_follow -> onFollowAction()
                R.id.text_comment_title -> {
                    // Dropping the old sheet makes showCommentDialog build a new one, whose
                    // listeners capture the row just selected.
                    mCommentSheetDialog = null
                    showCommentDialog()
                }
                R.id.text_more_comment -> if (item.optInt("itemType") == 1) {}
                else -> {}
            }
        }
    }

    /**
     * 显示举报弹窗
     */
    private fun showReportDialog() {
        if (mReportDialog == null) {
            // Choosing a category opens the reason list. Confirm sends the report with the numeric
            // type converted to a string.
            mReportDialog = ReportDialog(context, object : ReportDialog.OnClick {
                override fun onCheckTypeClick(position: Int) {
                    showReportReasonDialog(position)
                }

                override fun onConfirmClick(type: Int, reason: String) {
                    onReportAction(type.toString(), reason)
                }
            })
        }
        mReportDialog!!.show()
        // Called after show on every open, so a reused dialog starts from its default state.
        mReportDialog!!.setDefaultStatus()
    }

    /**
     * 显示举报原因弹窗
     *
     * @param position
     */
    private fun showReportReasonDialog(position: Int) {
        // The chosen TypeBean, not the position, is handed back to the report dialog.
        val dialog = ListDialog(context, object : ListDialog.OnClick {
            override fun click(position: Int, type: TypeBean) {
                mReportDialog!!.setSelectReportType(type)
            }
        })
        dialog.show()
        dialog.setTipsTitle("举报类型")
        // Relies on mReportTypeList being loaded, which holds because the report dialog opens only
        // after the types are present.
        dialog.setDataList(mReportTypeList!!)
    }

    /**
     * 显示删除动态弹窗
     */
    private fun showDeleteDynamicDialog() {
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button deletes. Any other view passed here does nothing.
                if (view!!.id == R.id.tv_confirm) {
                    deleteDynamicAction()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要删除这条动态吗?", 3)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    /**
     * 显示评论列表弹窗
     */
    private fun showCommentDialog() {
        // Reads the row at mSelectPosition, so the click handler must set that position before
        // this runs. The reply listener keeps this same object; delete reads the row again, since a
        // reply reloads the list.
        val item = mAdapter!!.getItem(mSelectPosition)
        if (mCommentSheetDialog == null) {
            mCommentSheetDialog = DynamicCommentDialog(context)
            mCommentSheetDialog!!.setClickListener(object : DynamicCommentDialog.IClickListener {
                override fun onRefreshClick() {
                    loadCommentChildAction(true)
                }

                override fun onCommentClick(obj: JSONObject?) {
                    if (obj == null) {
                        // Only a null item starts a reply to the selected comment. A non-null item
                        // does nothing in this listener.
                        showCommentInputDialog(2, item)
                    }
                }

                override fun onDeleteClick(obj: JSONObject) {
                    // Deletes the selected comment from the main list with type 1. The confirm
                    // handler in showDeleteCommentDialog then dismisses this sheet.
                    showDeleteCommentDialog(1, mAdapter!!.getItem(mSelectPosition))
                }

                override fun onFabulousClick(position: Int, obj: JSONObject) {
                    onCommentReplyFabulousAction(position, obj)
                }
            })
        }
        mCommentSheetDialog!!.show()
        // The hint and the count come from the selected comment row, with show_count as its reply
        // total.
        mCommentSheetDialog!!.setReplyHint("回复@" + item.optString("nickname"))
        mCommentSheetDialog!!.setCommentCount(item.optInt("show_count"))
        showLoading("")
        // false means no toast. The sheet's refresh button passes true and shows "刷新成功" on
        // success.
        loadCommentChildAction(false)
    }

    /**
     * 显示评论输入弹窗
     *
     * @param type 1:评论，2:回复
     * @param obj
     */
    private fun showCommentInputDialog(type: Int, obj: JSONObject) {
        val inputDialog = CommentInputDailog(context, object : CommentInputDailog.OnClickListener {
            override fun onSendAction(content: String?) {
                HHLog.e("评论类型：" + type + "，评论内容：" + content)
                when (type) {
                    // Type 1 passes pid "0", so addCommentAction sends no pid, and it uses the
                    // dynamic's id as other_id. Type 2 sends the comment id as pid and the
                    // intent's dynamicId as other_id. content!! assumes the dialog never sends
                    // null.
                    1 -> addCommentAction(content!!, "0", obj.optString("id"))
                    2 -> addCommentAction(content!!, obj.optString("id"), dynamicId)
                }
            }

            override fun textChangeListener(content: String?) {
                HHLog.e("输入框内容改变：$content")
            }
        })
        inputDialog.setCanceledOnTouchOutside(true)
        inputDialog.show()
        if (type == 2) {
            inputDialog.setEditHint("回复@" + obj.optString("nickname"))
        }
        // The keyboard is requested 200 ms after show, by which time the dialog's edit text has
        // been laid out.
        inputDialog.findViewById<MediumEditView>(R.id.editText).postDelayed({ onShowSoftInput(inputDialog.findViewById(R.id.editText)) }, 200)
    }

    /**
     * 显示删除评论弹窗
     *
     * @param type
     * @param obj
     */
    private fun showDeleteCommentDialog(type: Int, obj: JSONObject) {
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    deleteCommentAction(type, obj)
                    // The sheet closes as soon as the delete request is sent, not after it
                    // succeeds.
                    if (mCommentSheetDialog != null) {
                        mCommentSheetDialog!!.dismiss()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要删除这条评论吗?", 3)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    /**
     * 显示转发弹窗
     */
    private fun showForwardDialog() {
        val list = ArrayList<String>()
        // The circle option appears only when the screen was opened with a non-empty circleId.
        if (circleId.length > 0) {
            list.add("1,转发到圈子中")
        }
        list.add("2,转发给微信好友")
        list.add("3,转发给QQ好友")
        list.add("0,取消")
        val dataList = ArrayList<TypeBean>()
        for (s in list) {
            val item = TypeBean()
            // Each entry is "id,title" split at the comma, so "2,转发给微信好友" gives id 2. Titles must
            // contain no comma.
            val itemArray = s.split(",").toTypedArray()
            item.id = itemArray[0].toLong()
            item.title = itemArray[1]
            dataList.add(item)
        }
        val dialog = ListDialog2(context, object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                // Id 0 is cancel and does nothing. Id 1 opens DynamicReleaseAct with the circle
                // and dynamic ids, 2 shares to WeChat and 3 shares to QQ.
                if (typeBean.id != 0L) {
                    if (typeBean.id == 1L) {
                        val bundle = Bundle()
                        bundle.putString("circleId", circleId)
                        bundle.putString("dynamicId", dynamicId)
                        onIntent(
                            DynamicReleaseAct::class.java,
                            bundle
                        )
                    } else if (typeBean.id == 2L) {
                        shareToWeChat()
                    }
                    if (typeBean.id == 3L) {
                        shareToQQ()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("请选择转发方式")
        dialog.setDataList(dataList)
    }

    /**
     * 分享给微信好友
     */
    private fun shareToWeChat() {
        val shareParams = ShareParams()
        shareParams.title = "邀请您加入老友宝智能平台"
        shareParams.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        shareParams.text = ""
        shareParams.shareType = 0
        WechatHelper.getInstance().shareWechat(shareParams, object : SucceedAndFailedHandler {
            override fun onSuccess(obj: Any) {
                HHLog.e("微信对话分享成功")
                // The share record is sent only when the WeChat share reports success.
                loadShareSuccessAction()
            }

            override fun onFailure(errorCode: Int) {
                HHLog.e("微信对话分享失败")
            }
        })
    }

    /**
     * 分享到QQ好友
     */
    private fun shareToQQ() {
        // For QQ the share record is sent before the share starts, whatever the outcome.
        loadShareSuccessAction()
        val bundle = Bundle()
        bundle.putString("title", "邀请您加入老友宝智能平台")
        bundle.putString("appName", "老友宝智能平台")
        bundle.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        Tencent.setIsPermissionGranted(true)
        Tencent
                .createInstance(Configs.BaseKey.QQ_APPID, Apps.app, Configs.BaseKey.QQ_APP_AUTHORITIES)
                .shareToQQ(this, bundle, object : IUiListener {
            override fun onComplete(response: Any?) {
                HHLog.e("onComplete>>>>>>>>${response!!}")
            }

            override fun onError(e: UiError?) {
                HHLog.e("onError: " + e!!.errorMessage)
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            override fun onWarning(code: Int) {
                // Only warning -19 is logged. Every other code is ignored.
                if (code == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    /**
     * Re-read from the intent on every access. The extras must exist, and a missing key yields "".
     */
    val dynamicId: String
        get() = intent.extras!!.getString("id", "")

    private val circleId: String
        /**
         * Unlike dynamicId, this returns "" when there are no extras at all.
         */
        private get() = if (intent.extras == null) "" else intent.extras!!.getString("circleId", "") ?: ""

    /**
     * 设置动态数据列表
     *
     * @param obj
     */
    private fun setDynamicDataList(obj: JSONObject) {
        findViewById<CoordinatorLayout>(R.id.parent_layout).visibility = View.VISIBLE
        // itemType 1 lets the adapter and the click handler tell the dynamic row apart from
        // comment rows.
        obj.put("itemType", 1)
        mAdapter!!.addFirstItem(obj)
        // Runs after the row is added, because setFabulousStatus reads getItem(0). mPage is then
        // reset so the comment load that follows rebuilds from page 1.
        isSelfCreate(obj)
        setFabulousStatus()
        mPage = 1
        loadDynamicCommentAction()
    }

    /**
     * 判断动态是否本人发布
     *
     * @param obj
     */
    private fun isSelfCreate(obj: JSONObject) {
        val userInfo = obj.optJSONObject("userInfo")
        // The owner sees the delete button and a left-aligned title with the back text hidden.
        // Other users get the centered title and no delete button.
        if (uid == userInfo?.optString("id")) {
            findViewById<MediumTextView>(R.id.text_back).visibility = View.GONE
            findViewById<LinearLayout>(R.id.title_layout).gravity = Gravity.LEFT
            findViewById<LinearLayout>(R.id.del_layout).visibility = View.VISIBLE
        } else {
            findViewById<MediumTextView>(R.id.text_back).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.title_layout).gravity = Gravity.CENTER
            findViewById<LinearLayout>(R.id.del_layout).visibility = View.GONE
        }
    }

    /**
     * 设置点赞状态
     */
    private fun setFabulousStatus() {
        // Reads row 0. is_fabulous 1 means the dynamic is already liked, and the bottom bar shows
        // the red icon.
        if (mAdapter!!.getItem(0).optInt("is_fabulous") == 1) {
            //已点赞
            findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_select_icon)
            findViewById<MediumTextView>(R.id.text_fabulous).setTextColor(Color.parseColor("#D53A3A"))
        } else {
            findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_normal_icon)
            findViewById<MediumTextView>(R.id.text_fabulous).setTextColor(Color.parseColor("#000000"))
        }
    }

    /**
     * 设置动态评论列表
     *
     * @param dataArray
     */
    private fun setDynamicCommentDataList(dataArray: JSONArray) {
        val list = ArrayList<JSONObject>()
        for (i in 0 until dataArray.length()) {
            val item = dataArray.optJSONObject(i)
            list.add(item)
        }
        // An empty page stops further load-more. For example, if page 3 comes back empty, loading
        // ends there.
        if (list.size == 0) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Row 0 is copied by serialising and re-parsing it, then the list is cleared and the copy
        // put back. Old comments are dropped while local changes such as comment_num survive.
        if (mPage == 1) {
            // 保留动态本身（第一项）的副本，清空旧评论
            val item = JSONObject(mAdapter!!.getFirstItem().toString())
            mAdapter!!.clear()
            mAdapter!!.addFirstItem(item)
        }
        if (list.size > 0) {
            mAdapter!!.addMoreData(list)
        }
        // The range check skips the sheet update while mSelectPosition is -1 or past the end of
        // the rebuilt list.
        if (mCommentSheetDialog != null && mSelectPosition in 0 until mAdapter!!.itemCount) {
            val item = mAdapter!!.getItem(mSelectPosition)
            mCommentSheetDialog!!.setCommentCount(item.optInt("show_count"))
        }
    }

    /**
     * 设置二级评论列表
     */
    fun setCommentReplyList(dataArray: JSONArray) {
        val list = ArrayList<JSONObject>()
        for (i in 0 until dataArray.length()) {
            val item = dataArray.optJSONObject(i)
            list.add(item)
        }
        // Same guard as in setDynamicDataList: replies go to the sheet only when it exists and the
        // selected row is still in range.
        if (mCommentSheetDialog != null && mSelectPosition in 0 until mAdapter!!.itemCount) {
            mCommentSheetDialog!!.setCommentDataList(list)
            val item = mAdapter!!.getItem(mSelectPosition)
            // Builds the sheet's header from the selected comment row. Like fields are copied as
            // strings.
            val obj = JSONObject()
            obj.put("id", item.optString("id"))
            obj.put("head_icon", item.optString("head_icon"))
            obj.put("nickname", item.optString("nickname"))
            obj.put("create_time", item.optString("create_time"))
            obj.put("content", item.optString("content"))
            obj.put("is_fabulous", item.optString("is_fabulous"))
            obj.put("fabulous_num", item.optString("fabulous_num"))
            obj.put("uid", item.optString("uid"))
            mCommentSheetDialog!!.setFirstCommentItem(obj)
        }
    }

    /**
     * 请求动态详情
     */
    private fun loadDynamicDetailsAction() {
        // The list is emptied when a details load succeeds, including pull-to-refresh.
        // setDynamicDataList then adds the dynamic back as row 0 and loads page 1 of comments.
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("id", dynamicId)
        onPostRequestAction(HttpUrls.DYNAMIC_DETAIL_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // A null response, or a response missing data, would fail here. Clearing first
                // means a refresh leaves only the newly loaded dynamic.
                val obj = resObj!!.optJSONObject("data")
                mAdapter!!.clear()
                setDynamicDataList(obj)
            }

            // Both indicators are stopped, because this request serves pull-to-refresh while
            // load-more may also be running.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {}
        })
    }

    /**
     * 加载动态评论列表
     */
    private fun loadDynamicCommentAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // Type 1 with pid 0 selects the dynamic's top-level comments, 20 per page.
        params.put("type", 1)
        params.put("other_id", dynamicId)
        params.put("page", mPage)
        params.put("pid", 0)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.COMMENT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // getJSONArray throws if data is absent, so an empty page must still arrive as an
                // array.
                val jsonArray = jsonObject!!.getJSONArray("data")
                setDynamicCommentDataList(jsonArray)
            }

            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment so the next attempt asks for the same page. Page
                // 1 is never lowered.
                if (mPage > 1) {
                    mPage--
                }
            }
        })
    }

    /**
     * 加载二级评论列表
     *
     */
    private fun loadCommentChildAction(isShowTips: Boolean) {
        // Needs mSelectPosition to point at a real row. Replies use that row's id as pid.
        val item = mAdapter!!.getItem(mSelectPosition)
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 1)
        params.put("other_id", dynamicId)
        // All replies are fetched as a single page of up to 2000, so there is no paging inside the
        // sheet.
        params.put("page", 1)
        params.put("pid", item.optString("id"))
        params.put("num", 2000)
        onPostRequestAction(HttpUrls.COMMENT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (isShowTips) {
                    showToast("刷新成功")
                }
                val jsonArray = jsonObject!!.getJSONArray("data")
                setCommentReplyList(jsonArray)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 关注动态发布者或取消关注
     */
    private fun onFollowAction() {
        val item = mAdapter!!.getItem(mSelectPosition)
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // The row must carry userInfo. Without it the method returns before sending anything.
        params.put("to_uid", item.optJSONObject("userInfo")?.optString("id") ?: return)
        params.put("type", 1)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // After success is_follow flips locally: 1 becomes 0 and anything else becomes 1.
                if (item.optInt("is_follow") == 1) {
                    item.put("is_follow", 0)
                } else {
                    item.put("is_follow", 1)
                }
                mAdapter!!.notifyItemChanged(mSelectPosition)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 动态点赞操作
     */
    private fun onFabulousAction(position: Int, type: Int) {
        val item = mAdapter!!.getItem(position) ?: return
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", type)
        params.put("mark", 1)
        params.put("other_id", item.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // The like toggles locally after success. For example, is_fabulous 0 with
                // fabulous_num 5 becomes 1 and 6, and the reverse becomes 0 and 4.
                val isFabulous = item.optInt("is_fabulous")
                val fabulousNum = item.optInt("fabulous_num")
                if (isFabulous == 1) {
                    item.put("is_fabulous", 0)
                    item.put("fabulous_num", fabulousNum - 1)
                } else {
                    item.put("is_fabulous", 1)
                    item.put("fabulous_num", fabulousNum + 1)
                }
                // Row 0 also drives the like button in the bottom bar, which needs refreshing
                // separately.
                if (position == 0) {
                    setFabulousStatus()
                }
                mAdapter!!.notifyItemChangedWrapper(position)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 动态评论点赞操作
     *
     * @param position   动态评论列表点赞按钮的位置
     * @param commentObj 动态评论的某一项
     */
    private fun onCommentReplyFabulousAction(position: Int, commentObj: JSONObject) {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 4)
        params.put("mark", 1)
        params.put("other_id", commentObj.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val isFabulous = commentObj.optInt("is_fabulous")
                val fabulousNum = commentObj.optInt("fabulous_num")
                if (isFabulous == 1) {
                    commentObj.put("is_fabulous", 0)
                    commentObj.put("fabulous_num", fabulousNum - 1)
                } else {
                    commentObj.put("is_fabulous", 1)
                    commentObj.put("fabulous_num", fabulousNum + 1)
                }
                // Refreshes the liked item in the sheet, then copies its new like state, as
                // strings, onto the selected comment row in the main list.
                mCommentSheetDialog!!.mCommentAdapter!!.notifyItemChanged(position)
                val item = mAdapter!!.getItem(mSelectPosition)
                item.put("is_fabulous", commentObj.optString("is_fabulous"))
                item.put("fabulous_num", commentObj.optString("fabulous_num"))
                mAdapter!!.notifyItemChanged(mSelectPosition)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 加载举报类型列表
     */
    private fun loadReportTypeListAction() {
        // The list is emptied before each fetch so repeated fetches do not add duplicate types.
        if (mReportTypeList == null) {
            mReportTypeList = ArrayList()
        }
        mReportTypeList!!.clear()
        showLoading("")
        val params = HttpParams()
        params.put("type", 2)
        onPostRequestAction(HttpUrls.GET_TYPE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // getString throws if an entry has no name.
                val array = resObj!!.optJSONArray("data")!!
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i)
                    val bean = TypeBean()
                    bean.id = obj.optLong("id")
                    bean.title = obj.getString("name")
                    mReportTypeList!!.add(bean)
                }
                showReportDialog()
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 举报动态
     *
     * @param type    举报类型
     * @param content 举报内容
     */
    private fun onReportAction(type: String, content: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // The report goes out with the dynamic's id as other_uid and mark 2.
        params.put("other_uid", dynamicId)
        params.put("content", content)
        params.put("type", type)
        params.put("mark", 2)
        onPostRequestAction(HttpUrls.SET_REPORT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 添加动态评论
     */
    private fun addCommentAction(content: String, pId: String, otherId: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("content", content)
        // A "0" pid means a top-level comment, and then pid is left out of the request.
        if ("0" != pId) {
            params.put("pid", pId)
        }
        params.put("type", 1)
        params.put("other_id", otherId)
        onPostRequestAction(HttpUrls.COMMENT_ADD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // A top-level comment raises the dynamic's comment_num by one, as deleting one
                // lowers it; the reload below keeps row 0 with that count.
                if ("0" == pId) {
                    val item = mAdapter!!.getFirstItem()
                    item!!.put("comment_num", item.optInt("comment_num") + 1)
                }
                // Page 1 is reloaded so the new comment appears. For a reply, the sheet's reply
                // list is fetched again as well.
                mPage = 1
                loadDynamicCommentAction()
                if ("0" != pId) {
                    loadCommentChildAction(false)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 删除评论
     */
    private fun deleteCommentAction(type: Int, obj: JSONObject) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("comment_id", obj.optString("id"))
        onPostRequestAction(HttpUrls.COMMENT_DELETE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // Type 1 removes the row from the main list and lowers row 0's comment_num, so 12
                // becomes 11. Type 2 removes the row from the sheet and lowers show_count on the
                // selected comment row.
                if (type == 1) {
                    mAdapter!!.removeItem(obj)
                    val item = mAdapter!!.getFirstItem()
                    item!!.put("comment_num", item.optInt("comment_num") - 1)
                    mAdapter!!.notifyItemChangedWrapper(0)
                } else if (type == 2) {
                    mCommentSheetDialog!!.mCommentAdapter!!.removeItem(obj)
                    val item = mAdapter!!.getItem(mSelectPosition)
                    item.put("show_count", item.optInt("show_count") - 1)
                    mAdapter!!.notifyItemChanged(mSelectPosition)
                    mCommentSheetDialog!!.setCommentCount(item.optInt("show_count"))
                }
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 删除动态
     */
    private fun deleteDynamicAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("dynamic_id", dynamicId)
        onPostRequestAction(HttpUrls.DYNAMIC_DELETE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // The screen closes one second after the delete succeeds, following the toast.
                val handler = Handler()
                handler.postDelayed({ finish() }, 1000L)
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 上报分享记录
     */
    private fun loadShareSuccessAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // The share record sends only uid and token, with no dynamic id.
        onPostRequestAction(HttpUrls.DYNAMIC_SHARE_RECORD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {}
            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }
}
