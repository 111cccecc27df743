/*
 * Shows one activity's details, loaded by the int "id" extra, above a paged list of submitted
 * works, and handles per-work actions: voting, liking, following, forwarding, image preview and a
 * comment sheet. Control runs from initData to loadActivityDetailsAction to setActivityInfo. That
 * fills the header, resets to page 1 and calls loadWorksListAction, which fills mAdapter. Sort
 * buttons, pull-to-refresh and load-more change mSortType or mPage and fetch again. A row click
 * stores mSelectPosition before anything else, and every later action (vote, follow, comment add
 * or delete, count updates) reads the adapter item at that position.
 */
package com.wt.friends.ui.activities.act

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldManager
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumManager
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
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.adapter.WorksAdapter
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout
import com.wt.friends.utils.dialog.ActivityCommentDialog
import com.wt.friends.utils.dialog.CommentInputDailog
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * TODO: 活动详情
 */
class ActivitysDetailAct : ProAct() {
    /**
     * Sort mode, either 0 or 1. It is sent to the works request as "is_ticket", and
     * onCheckSortStatus highlights text_time for 0 and text_order for any other value.
     */
    var mSortType = 0
    /**
     * One-based page of the works list. It is reset to 1 on a sort change and on every detail
     * load, raised before a load-more request, and lowered again when that request fails.
     */
    var mPage = 1
    /**
     * Row index of the last clicked child view, -1 until a click happens. Vote, follow and comment
     * handling all look up their work through this index, so they rely on a row click having set
     * it first.
     */
    var mSelectPosition = -1
    /**
     * Created in initRecyclerView, which initView calls. All later uses dereference it with !!, so
     * they rely on that setup having run.
     */
    var mAdapter: WorksAdapter? = null
    /**
     * Lazily built comment sheet. The reply-button handler clears it before each showCommentDialog
     * call, so a new dialog is made whose listener captures the work of the clicked row.
     */
    var mCommentSheetDialog: ActivityCommentDialog? = null


    /**
     * Layout inflated for this screen; every findViewById lookup below resolves against it.
     */
    override fun getLayoutId(): Int {
        return R.layout.ui_activitys_detail
    }


    /**
     * The refresh layout starts hidden here and is shown only once the details arrive. Sort mode 0
     * (by time) is highlighted before any list has loaded.
     */
    override fun initView() {
        setTitle("活动详情")
        setBackText("返回")
        setRightImagViewDrawable(R.mipmap.pic_forward_black_icon)
        setRightText("转发")
        initRefreshLayout()
        initRecyclerView()
        mSortType = 0
        onCheckSortStatus()
    }

    override fun initListener() {
        // The toolbar's right button opens the same forward chooser as a row's forward button.
        toolbarRight.setOnClickListener { showForwardDialog() }

        //TODO: 我要投稿
        findViewById<MediumTextView>(R.id.text_tougao).setOnClickListener {
            // Request code 8888 is what onActivityResult matches to decide whether to reload after
            // a submission.
            val intent = Intent(this, AddWorksAct::class.java)
            intent.putExtra("activity_id", getActId())
            startActivityForResult(intent, 8888)
        }
        //TODO: 查看作品/查看结果
        findViewById<MediumTextView>(R.id.text_works).setOnClickListener {
            // The works screen receives the activity id under the key "id", while the submission
            // screen above receives it under "activity_id".
            val intent = Intent(this, WorksAct::class.java)
            intent.putExtra("id", getActId())
            startActivity(intent)
        }
        //TODO: 按时间
        findViewById<TextView>(R.id.text_time).setOnClickListener {
            // Switching sort resets mPage to 1, so the response takes the setData branch and
            // replaces the list instead of appending to it.
            mSortType = 0
            onCheckSortStatus()
            mPage = 1
            loadWorksListAction()
        }
        //TODO: 按票数
        findViewById<TextView>(R.id.text_order).setOnClickListener {
            // Same steps as the time sort, with mode 1 sent as "is_ticket".
            mSortType = 1
            onCheckSortStatus()
            mPage = 1
            loadWorksListAction()
        }
    }

    /**
     * The first load fetches only the details. The works list follows from setActivityInfo once
     * those details have arrived.
     */
    override fun initData() {
        showLoading("")
        loadActivityDetailsAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 8888 returning result code 7777 triggers a reload. That reload also
        // refetches works page 1 and the "is_contribution" state of the submit button.
        if (requestCode == 8888 && resultCode == 7777) {
            //TODO: 刷新
            showLoading("")
            loadActivityDetailsAction()
        }
    }

    private fun initRefreshLayout() {
        // Kept hidden until setActivityInfo makes it visible at the end of a successful detail
        // load.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
        // Pull-to-refresh reloads the details, which in turn reloads works page 1. The spinner is
        // stopped by the works request's onRequestFinish, or by the detail request's error
        // handler.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            showLoading("")
            loadActivityDetailsAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is raised before the request is sent. If the request fails, onRequestError
            // lowers it again so the next load-more asks for the same page.
            mPage++
            loadWorksListAction()
        }
    }

    fun initRecyclerView() {
        // Vertical list; the adapter is given the RecyclerView itself.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = WorksAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        // The position is stored before the view id is checked, because every action method below
        // reads the work through mSelectPosition and not through the local item.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter!!.data[position]
            mSelectPosition = position
            // Forwarding from a row shares the same fixed download link as the toolbar button;
            // nothing from the row is used.
            if (view.id == R.id.linear_zhuan) {
                showForwardDialog()
            } else if (view.id == R.id.text_ticket_status) {
                /*
                 * TODO: 投票或取消投票
                 */
                onCheckStatusAction(3)
            } else if (view.id == R.id.text_follow) {
                /*
                 * TODO: 关注或取消关注
                 */
                onFollowAction()
            } else if (view.id == R.id.image_icon) {
                /*
                 *  图片预览
                 */
                val array = item.optJSONArray("img")
                // Only the first entry of the work's "img" array is previewed. An empty array does
                // nothing.
                if (array.length() > 0) {
                    val s = array.optJSONObject(0).optString("imgurl")
                    val intent = BGAPhotoPreviewActivity.IntentBuilder(
                        mContext
                    ) // 保存图片的目录
                        .saveImgDir(File(BaseSDPath.BASE_ALBUM_IMG_PATH))
                    intent.previewPhoto(s)
                    startActivity(intent.build())
                }
            } else if (view.id == R.id.linear_zan) {
                /*
                 * TODO: 点赞或取消点赞
                 */
                onCheckStatusAction(1)
            } else if (view.id == R.id.linear_reply) {
                /*
                 * 评论
                 */
                mCommentSheetDialog = null
                // mCommentSheetDialog was cleared just above, so showCommentDialog builds a new
                // dialog whose listeners capture this row's item.
                showCommentDialog(item)
            } else if (view.id == R.id.image_icon2) {
                // When the author's "is_look" is 0, a toast is shown and the profile screen is not
                // opened.
                if (item.optJSONObject("user_info").optInt("is_look") == 0) {
                    showToast("该用户禁止陌生人查看主页！")
                    return@setOnItemChildClickListener
                }

                val bundle = Bundle()
                // The profile screen is keyed by the id inside "user_info".
                bundle.putString("friendId", item.optJSONObject("user_info").optString("id"))
                onIntent(CircleFriendInfoAct::class.java, bundle)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // Text of the shared empty layout, which loadWorksListAction shows when page 1 comes back
        // empty.
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无作品"
    }


    /**
     * TODO:点击转发
     */
    private fun showForwardDialog() {
        // Each entry is "id,title" and is split on the comma into a TypeBean. Id 1 shares to
        // WeChat, 2 to QQ, and 0 matches neither branch below, so picking it starts no share.
        val list =
            arrayListOf<String>("1,转发给微信好友", "2,转发给QQ好友", "0,取消")
        val listBean = ArrayList<TypeBean>()

        for (cType in list) {
            val bean = TypeBean()
            val list2 = cType.split(",")
            bean.id = list2[0].toLong()
            bean.title = list2[1]

            listBean.add(bean)
        }

        val dialog = ListDialog2(getContext(), object : ListDialog2.OnClick {
            override fun click(type: TypeBean) {
                // The null check comes first, so a bean without an id starts no share.
                if (type.id != null && type.id == 1L) {
                    this@ActivitysDetailAct.shareToWeChat()
                } else if (type.id != null && type.id == 2L) {
                    this@ActivitysDetailAct.shareToQQ()
                }
            }
        })
        // The title and options are set after show() is called.
        dialog.show()
        dialog.setTipsTitle("请选择转发方式")
        dialog.setDataList(listBean)
    }

    private fun shareToWeChat() {
        // A link share with an empty text body and share type 0. The outcome only reaches the log.
        val params = ShareParams()
        params.setTitle("邀请您加入老友宝智能平台")
        params.setLinkUrl(HttpUrls.SHARE_DOWNLOAD_URL)
        params.setText("")
        params.setShareType(0)

        WechatHelper.getInstance()
            .shareWechat(params, object : SucceedAndFailedHandler {
                override fun onSuccess(obj: Any) {
                    HHLog.e("微信对话分享成功")
                }

                override fun onFailure(errorCode: Int) {
                    HHLog.e("微信对话分享失败")
                }
            })
    }

    private fun shareToQQ() {
        val bundle = Bundle()
        bundle.putString("title", "邀请您加入老友宝智能平台") // 标题
        bundle.putString("appName", "老友宝智能平台") // appName
        bundle.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL) // 内容地址

        // The permission flag is set just before the instance is created. A new instance is built
        // on each share from the QQ app id and authority in Configs and the application context.
        Tencent.setIsPermissionGranted(true)
        val mTencent = Tencent.createInstance(Configs.BaseKey.getQQ_APPID(), Apps.getApp(), Configs.BaseKey.getQQ_APP_AUTHORITIES())

        // Each callback only writes to the log; nothing on screen reflects the result.
        mTencent.shareToQQ(this, bundle, object : IUiListener {
            override fun onComplete(response: Any?) {
                HHLog.e("onComplete>>>>>>>>" + response!!)
            }

            override fun onError(e: UiError?) {
                HHLog.e("onError: " + e!!.errorMessage)
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            override fun onWarning(i: Int) {
                // Only warning code -19 is logged; every other warning code is ignored.
                if (i == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }


    /**
     * TODO: 活动信息
     */
    private fun setActivityInfo(dataObj: JSONObject) {
        // "user_info" is optional. When it is absent, the avatar and nickname views keep whatever
        // they showed before.
        val userInfo = dataObj.optJSONObject("user_info")
        if (userInfo != null) {
            //TODO: 头像
            ImageUtil.getInstance().loadImage(
                getContext(),
                findViewById<BGAImageView>(R.id.image_head),
                userInfo.optString("avatar")
            )
            //TODO: 昵称
            findViewById<MediumTextView>(R.id.text_user_name).text = userInfo.optString("nickname")
        }
        //TODO: 创建时间
        findViewById<MediumTextView>(R.id.text_create_time).text = dataObj.optString("create_time")
        //TODO: 状态
        val status = dataObj.optInt("status")
        // Only status 1 counts as in progress and shows the submit button. Every other value is
        // shown as ended and hides it.
        if (status == 1) {
            //TODO: 进行中
            findViewById<MediumTextView>(R.id.text_activity_status).text = "活动进行中"
            findViewById<MediumTextView>(R.id.text_activity_status).setTextColor(Color.parseColor("#0069c6"))
            findViewById<MediumTextView>(R.id.text_activity_status).setBackgroundResource(R.drawable.base_radius_fill_d7ecff_6)

            findViewById<MediumTextView>(R.id.text_tougao).visibility = View.VISIBLE
        } else {
            //TODO: 已结束
            findViewById<MediumTextView>(R.id.text_activity_status).text = "活动已结束"
            findViewById<MediumTextView>(R.id.text_activity_status).setTextColor(Color.parseColor("#999999"))
            findViewById<MediumTextView>(R.id.text_activity_status).setBackgroundResource(R.drawable.base_radius_fill_f2f3f5_6)

            findViewById<MediumTextView>(R.id.text_tougao).visibility = View.GONE
        }
        // Copied into the adapter before loadWorksListAction runs at the end of this method, so
        // rows bound from that response see the current status.
        mAdapter!!.mStatus = status
        //TODO: 标题
        findViewById<BoldTextView>(R.id.text_title).text = dataObj.optString("title")
        //TODO: 内容
        findViewById<MediumTextView>(R.id.text_content).text = dataObj.optString("content")
        //TODO: 结束时间
        findViewById<MediumTextView>(R.id.text_endtime).text = "活动结束时间：" + dataObj.optString("end_time")
        //TODO: 图片
        val array = dataObj.optJSONArray("imgs")
        // The nine-grid is shown only when "imgs" has at least one entry; its "imgurl" values are
        // collected in order.
        if (array.length() > 0) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).visibility = View.VISIBLE

            //TODO: 设置九宫格图片
            val imgList = ArrayList<String>()
            for (i in 0 until array.length()) {
                imgList.add(array.optJSONObject(i).optString("imgurl"))
            }
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(imgList)
            // The delegate is given the grid itself so that a tap can read the grid's current data
            // and item count.
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
                .setDelegate(
                    onItemClick(
                        getContext(),
                        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
                    )
                )
        } else {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).visibility = View.GONE
        }

        //TODO: 是否投稿
        if (dataObj.optInt("is_contribution") == 1) {
            // "is_contribution" equal to 1 disables the button with the "already submitted" text.
            // This is set independently of the status branch above, which only controls
            // visibility.
            findViewById<MediumTextView>(R.id.text_tougao).text = "已投稿"
            findViewById<MediumTextView>(R.id.text_tougao).isEnabled = false
            findViewById<MediumTextView>(R.id.text_tougao).setBackgroundResource(R.drawable.base_circle_fill_d2d2d2)
        } else {
            findViewById<MediumTextView>(R.id.text_tougao).text = "立即投稿"
            findViewById<MediumTextView>(R.id.text_tougao).isEnabled = true
            findViewById<MediumTextView>(R.id.text_tougao).setBackgroundResource(R.drawable.base_circle_fill_ffa800)
        }
        // The refresh layout becomes visible only after all header fields are filled.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE

        // Every detail load (first load, pull-to-refresh, return from a submission) ends by
        // reloading works page 1 in the current sort mode.
        mPage = 1
        loadWorksListAction()
    }


    //TODO:设置评论回复列表信息
    private fun setCommentReplyList(dataArray: JSONArray) {
        // Every entry of the response array is copied into a list, keeping the server's order.
        val list = ArrayList<JSONObject>()
        for (i in 0 until dataArray.length()) {
            list.add(dataArray.optJSONObject(i))
        }

        //TODO: 设置评论数据
        mCommentSheetDialog!!.setCommentDataList(list)
    }


    //TODO: 点赞,和投票
    private fun onCheckStatusAction(mark: Int) {
        // The item is fetched once, before the request. The callback toggles that same object,
        // then redraws whatever row mSelectPosition points to at that time.
        val item = mAdapter!!.getItem(mSelectPosition)

        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 2)
        params.put("mark", mark)
        params.put("other_id", item.optString("id"))

        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                // Local counters change only when the response "code" is 200. For mark 1 with
                // is_fabulous 0 and fabulous_num 5, the row becomes 1 and 6; clicking again
                // returns it to 0 and 5.
                if (jsonObject!!.optInt("code") == 200) {
                    if (mark == 1) {
                        val status = item.optInt("is_fabulous")
                        val num = item.optInt("fabulous_num")

                        if (status == 1) {
                            item.put("is_fabulous", 0)
                            item.put("fabulous_num", num - 1)
                        } else {
                            item.put("is_fabulous", 1)
                            item.put("fabulous_num", num + 1)
                        }
                    } else if (mark == 3) {
                        // Votes toggle the same way: is_ticket 1 with ticket 12 becomes 0 and 11.
                        val status = item.optInt("is_ticket")
                        val ticket = item.optInt("ticket")
                        if (status == 1) {
                            item.put("is_ticket", 0)
                            item.put("ticket", ticket - 1)
                        } else {
                            item.put("is_ticket", 1)
                            item.put("ticket", ticket + 1)
                        }
                    }
                    mAdapter!!.notifyItemChangedWrapper(mSelectPosition)
                }
            }

            // Failures leave the row unchanged and show nothing.
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }


    /**
     * TODO: 加载活动详情
     */
    private fun loadActivityDetailsAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // The activity id comes from getActId, which defaults to 0 if the extra is missing.
        params.put("id", getActId())

        onPostRequestAction(HttpUrls.ACTIVITY_DETAIL_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The "data" object is passed straight to setActivityInfo, which renders it and
                // chains into the works request.
                val dataObj = jsonObject!!.optJSONObject("data")
                setActivityInfo(dataObj)
            }

            override fun onRequestError(response: JSONObject?) {
                // Only the error path stops the refresh spinner here. On success, the works
                // request that follows stops it in its onRequestFinish.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
            override fun onRequestFinish() {}
        })
    }

    /**
     * TODO: 加载作品列表
     */
    private fun loadWorksListAction() {
        // A loading indicator is shown for every page, including load-more pages.
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        // Pages hold 20 works; mSortType is sent as "is_ticket".
        params.put("num", 20)
        params.put("is_ticket", mSortType)
        params.put("activity_id", getActId())

        onPostRequestAction(HttpUrls.ACTIVITY_WORKS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val array = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (i in 0 until array.length()) {
                    list.add(array.optJSONObject(i))
                }

                // Page 1 replaces the adapter data and switches between the list and the empty
                // layout. Later pages append through addMoreData and leave visibility alone.
                if (mPage == 1) {
                    mAdapter!!.setData(list)

                    if (list.size == 0) {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                } else {
                    mAdapter!!.addMoreData(list)//TODO: 加载更多
                }

                // Any empty page, first or later, marks the footer as having no more data. A short
                // page that is not empty does not.
                if (list.size == 0) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
            }

            // Rolls back the increment made by load-more, so a failed page 3 returns mPage to 2.
            // Page 1 is never lowered.
            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) {
                    mPage--
                }
            }
            // Runs after both success and error, so both spinners always stop.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }


    /**
     * TODO: 添加关注
     */
    private fun onFollowAction() {
        // The work's "uid" field is sent as the followed user, not the id inside "user_info".
        val item = mAdapter!!.getItem(mSelectPosition)

        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("to_uid", item.optString("uid"))
        params.put("type", 1)

        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // On success, the local "is_follow" flips between 1 and 0 without reading the
                // response fields, and the row is redrawn.
                if (item.optInt("is_follow") == 1) {
                    item.put("is_follow", 0)
                } else {
                    item.put("is_follow", 1)
                }
                mAdapter!!.notifyItemChangedWrapper(mSelectPosition)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }


    //TODO: 0按时间最新,1按票数最多
    private fun onCheckSortStatus() {
        // Both labels are first set to grey medium type, then the selected one is turned dark and
        // bold, so exactly one appears selected.
        findViewById<TextView>(R.id.text_time).setTextColor(Color.parseColor("#999999"))
        findViewById<TextView>(R.id.text_time).typeface = MediumManager.setFont(getContext(), 1)
        findViewById<TextView>(R.id.text_order).setTextColor(Color.parseColor("#999999"))
        findViewById<TextView>(R.id.text_order).typeface = MediumManager.setFont(getContext(), 1)

        //0按时间最新,1按票数最多
        if (mSortType == 0) {
            findViewById<TextView>(R.id.text_time).setTextColor(Color.parseColor("#1A1D2C"))
            findViewById<TextView>(R.id.text_time).typeface = BoldManager.setFont(getContext(), 1)
        } else {
            findViewById<TextView>(R.id.text_order).setTextColor(Color.parseColor("#1A1D2C"))
            findViewById<TextView>(R.id.text_order).typeface = BoldManager.setFont(getContext(), 1)
        }
    }

    //TODO: 根据id,加载评论数据
    private fun loadWorksCommentListAction(isShowTips: Boolean) {
        // Loads comments for the selected work in a single request: page 1, pid 0, up to 2000
        // entries. The result replaces the dialog's whole list.
        val item = mAdapter!!.getItem(mSelectPosition)

        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 3)
        params.put("other_id", item.optString("id"))
        params.put("page", 1)
        params.put("pid", 0)
        params.put("num", 2000)

        onPostRequestAction(HttpUrls.COMMENT_WORKS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The "data" array is read with getJSONArray and handed to setCommentReplyList,
                // which writes into mCommentSheetDialog.
                val jsonArray = jsonObject!!.getJSONArray("data")
                setCommentReplyList(jsonArray)

                // Only the dialog's refresh button passes true; every other reload is silent.
                if (isShowTips) {
                    showToast("刷新成功")
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * TODO: 点击评论图标，显示评论列表
     */
    private fun showCommentDialog(item: JSONObject) {
        // The dialog and its listener are built only when the field is null. Since row clicks
        // clear it, each opening gets listeners bound to the current row's item.
        if (mCommentSheetDialog == null) {
            mCommentSheetDialog = ActivityCommentDialog(getContext())
            //TODO：设置点击事件
            mCommentSheetDialog!!.setClickListener(object : ActivityCommentDialog.IClickListener {
                override fun onRefreshClick() {
                    loadWorksCommentListAction(true)
                }

                override fun onDeleteClick(obj: JSONObject) {
                    //TODO: 删除
                    showDeleteCommentDialog(1, obj)
                }

                override fun onCommentClick(obj: JSONObject?) {
                    // A null obj means a new top-level comment on the work (type 1, with the row
                    // item). Otherwise obj is the comment being replied to (type 2).
                    if (obj == null) {
                        /**TODO: 发表评论
                         * 类型1直接评论作品
                         */
                        showCommentInputDialog(1, item)
                    } else {
                        /**TODO: 发表回复
                         * 类型2回复评论
                         */
                        showCommentInputDialog(2, obj)
                    }
                }

                override fun onFabulousClick(position: Int, item: JSONObject) {
                    //TODO: 点赞评论&回复
                    onCommentReplyFabulousAction(position, item)
                }
            })
        }
        // The count comes from the row's "comment_num" and the hint is set after show(). The list
        // is then reloaded with the loading indicator shown.
        mCommentSheetDialog!!.show()
        mCommentSheetDialog!!.setCommentCount(item.optInt("comment_num"))
        mCommentSheetDialog!!.setReplyHint("善语结善缘，恶言伤人心~")
        showLoading("")
        loadWorksCommentListAction(false)
    }

    //TODO: 发表评论
    private fun showCommentInputDialog(type: Int, obj: JSONObject) {
        // The selected work is read here because replies are stored against the work's id, not
        // against the comment passed in.
        val item = mAdapter!!.getItem(mSelectPosition)
        val inputDialog = CommentInputDailog(
            getContext(),
            object : CommentInputDailog.OnClickListener {
                override fun onSendAction(content: String?) {

                    HHLog.e("评论类型：$type，评论内容：$content")

                    // For type 1, obj is the work, so pid is "0" and other_id is the work's id.
                    // For type 2, pid is the comment's id and other_id is still the selected
                    // work's id.
                    if (type == 1) {
                        addCommentAction(content!!, "0", obj.optString("id"))
                    } else if (type == 2) {
                        addCommentAction(content!!, obj.optString("id"), item.optString("id"))
                    }
                }

                override fun textChangeListener(content: String?) {
                    HHLog.e("输入框内容改变：$content")
                }
            })
        // Touching outside closes the input. Only replies get the "@nickname" hint.
        inputDialog.setCanceledOnTouchOutside(true)
        inputDialog.show()
        if (type == 2) {
            inputDialog.setEditHint("回复@" + obj.optString("nickname"))
        }
        // The soft keyboard request is posted onto the edit view 200 ms after show(), so it runs
        // after the dialog is already up.
        inputDialog.findViewById<MediumEditView>(R.id.editText).postDelayed({
            this.onShowSoftInput(
                inputDialog.findViewById<MediumEditView>(R.id.editText)
            )
        }, 200)
    }

    /**
     * TODO: 添加评论、回复评论
     */
    fun addCommentAction(content: String, pId: String, otherId: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("content", content)
        // pid "0" marks a top-level comment, and in that case no pid parameter is sent at all.
        if ("0" != pId) {
            params.put("pid", pId)
        }
        params.put("type", 3)
        params.put("other_id", otherId)

        onPostRequestAction(HttpUrls.COMMENT_ADD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                //TODO: 更新评论个数
                val item = mAdapter!!.getItem(mSelectPosition)
                val commentNum = item.optInt("comment_num") + 1
                item.put("comment_num", commentNum)
                mAdapter!!.notifyItemChanged(mSelectPosition)
                if (mCommentSheetDialog != null) {
                    mCommentSheetDialog!!.setCommentCount(item.optInt("comment_num"))
                }
                // Both branches reload the full comment list without a toast, so a new comment or
                // reply appears only after that reload.
                if ("0" == pId) {
                    //TODO: 父id为0，表示添加评论
                    loadWorksCommentListAction(false)
                } else {
                    //TODO: 否则为回复
                    loadWorksCommentListAction(false)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }


    /**
     * TODO: 评论回复点赞
     */
    private fun onCommentReplyFabulousAction(position: Int, commentObj: JSONObject) {
        // Likes on comments and replies go to the same status endpoint as work likes, with type 4
        // and a fixed mark of 1. The toggle is applied locally on success.
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 4)
        params.put("mark", 1)
        params.put("other_id", commentObj.optString("id"))

        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // The flag and count are toggled on the comment object held by the comment
                // adapter. A reply (itemType 1) lies within its comment's row, so the whole list is
                // redrawn; otherwise only the row at the position the dialog reported.
                val status = commentObj.optInt("is_fabulous")
                val num = commentObj.optInt("fabulous_num")
                // is_fabulous 1 with fabulous_num 3 becomes 0 and 2; is_fabulous 0 with 3 becomes
                // 1 and 4.
                if (status == 1) {
                    commentObj.put("is_fabulous", 0)
                    commentObj.put("fabulous_num", num - 1)
                } else {
                    commentObj.put("is_fabulous", 1)
                    commentObj.put("fabulous_num", num + 1)
                }

                // The adapter belongs to the open comment dialog, which exists because this call
                // comes from that dialog's listener.
                val mCommentAdapter = mCommentSheetDialog!!.mCommentAdapter
                if (commentObj.optInt("itemType") == 1) mCommentAdapter!!.notifyDataSetChanged() else mCommentAdapter!!.notifyItemChanged(position)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    //TODO: 删除评论确认
    private fun showDeleteCommentDialog(type: Int, obj: JSONObject) {
        // Only a click on the confirm button starts the delete; any other view id does nothing.
        val dialog = TipsDialog(
            getContext(),
            object : TipsDialog.OnClick {
                override fun click(view: View?) {
                    if (view!!.id == R.id.tv_confirm) {
                        deleteCommentAction(type, obj)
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
     * TODO: 评论删除
     */
    private fun deleteCommentAction(type: Int, obj: JSONObject) {
        // Only the comment's id is sent; the type argument is used only locally in the callback.
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("comment_id", obj.optString("id"))

        onPostRequestAction(HttpUrls.COMMENT_DELETE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // Only type 1 updates the UI, and the only caller in this class passes 1.
                if (type == 1) {
                    //TODO: 删除主评论
                    val mCommentAdapter = mCommentSheetDialog!!.mCommentAdapter
                    // A reply is not a row of the dialog's list, so the list is reloaded instead.
                    if (obj.optInt("itemType") == 1) loadWorksCommentListAction(false) else mCommentAdapter!!.removeItem(obj)

                    //TODO: 更新评论个数
                    val item = mAdapter!!.getItem(mSelectPosition)
                    // The row's "comment_num" drops by one (5 becomes 4), and the row and the
                    // dialog header are refreshed from that value.
                    val commentNum = item.optInt("comment_num") - 1
                    item.put("comment_num", commentNum)
                    mAdapter!!.notifyItemChanged(mSelectPosition)
                    mCommentSheetDialog!!.setCommentCount(item.optInt("comment_num"))
                }
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }





    /**
     * TODO:九宫格图片点击事件
     */
    private class onItemClick(context: Context, snplPhotos: BGASortableNinePhotoLayout) :
        BGASortableNinePhotoLayout.Delegate {
        /**
         * Both are set once in init from the constructor arguments. The grid is read on each tap
         * so that its current data is previewed.
         */
        private var mContext: Context
        private var mSnplPhotos: BGASortableNinePhotoLayout

        init {
            this.mContext = context
            this.mSnplPhotos = snplPhotos
        }

        /**
         * One image previews just that image. Several images preview them all, starting at the
         * tapped position. With zero items neither branch adds photos, and the builder is started
         * as it is.
         */
        override fun onClickNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout,
            view: View, position: Int, model: String, models: ArrayList<String>
        ) {
            val intent = BGAPhotoPreviewActivity.IntentBuilder(
                mContext
            ) // 保存图片的目录
                .saveImgDir(File(BaseSDPath.BASE_ALBUM_IMG_PATH))
            if (mSnplPhotos.itemCount == 1) {
                // 预览单张图片
                intent.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                // 预览多张图片
                intent.previewPhotos(mSnplPhotos.data).currentPosition(
                    position
                ) // 当前预览图片的索引
            }
            mContext.startActivity(intent.build())
        }

        /**
         * Adding, deleting and reordering are left empty because this grid only displays the
         * activity's images.
         */
        override fun onClickAddNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout,
            view: View, position: Int, models: ArrayList<String>
        ) {

        }

        override fun onClickDeleteNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout,
            view: View, position: Int, model: String, models: ArrayList<String>
        ) {

        }

        override fun onNinePhotoItemExchanged(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout,
            fromPosition: Int,
            toPosition: Int, models: ArrayList<String>
        ) {

        }
    }

    /**
     * TODO: 获取活动id
     */
    private fun getActId(): Int {
        // Reads the int extra "id", falling back to 0. All requests and both child screens use
        // this value as the activity id.
        return intent.getIntExtra("id", 0)
    }
}
