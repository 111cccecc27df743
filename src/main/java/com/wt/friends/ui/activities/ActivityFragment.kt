/*
 * Shows a paged list of activities with "all" and "joined" tabs and a status filter, and lets each
 * row be liked, collected, opened in a detail screen or shared. Tab taps, the filter popup,
 * pull-to-refresh, load-more and returning from the detail screen all change mPage, mShowType or
 * mStatus and then call loadActivityDataListAction, which builds its request from those fields.
 * Its callback either replaces the adapter data on page 1 or appends on later pages. When a
 * request fails, onListLoadFailed rolls back the page counter. Like and collect requests toggle
 * the row's flags locally once the server answers with code 200.
 */
package com.wt.friends.ui.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.bean.ActivitysBean
import com.wt.friends.bean.TypeBean
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.activities.adapter.ActivitysAdapter
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.popupwindow.ActivitysTypePopupWindow
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper

import kotlinx.android.synthetic.main.tab_activity.*

import org.json.JSONObject

class ActivityFragment : ProFragment() {

    var mShowType = 0         //显示类型 0-全部 1-参与
    /**
     * Created in initRecyclerView; checkView and the request callbacks dereference it with !!, so
     * they must run after it is set.
     */
    var mAdapter: ActivitysAdapter? = null
    /**
     * One-based page number sent with every list request; load-more raises it before the request,
     * and onListLoadFailed lowers it again if that page fails.
     */
    var mPage = 1
    /**
     * Sent to the server only when non-zero; the filter popup sets it.
     */
    var mStatus = 0        // 0-全部 1-活动中 2-已结束
    /**
     * Which kind of mark the last row tap asked for, 1 for like or 2 for collect;
     * onCheckStatusAction reads it when building its request.
     */
    var mMarkType = 0
    /**
     * Built on first use in initActivitysTypePopupwindow and reused afterwards, so its listener is
     * attached only once.
     */
    var mTypePopup: ActivitysTypePopupWindow? = null

    override fun getLayoutId(): Int {
        return R.layout.tab_activity
    }

    override fun initView() {
        setTitle("活动")
        setBackBtnVisible(false)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        text_screen.setOnClickListener { initActivitysTypePopupwindow() }
        text_all.setOnClickListener {
            mShowType = 0
            checkView()
        }
        text_join.setOnClickListener {
            mShowType = 1
            checkView()
        }
    }

    /**
     * Starting on the "all" tab, checkView styles the tabs and triggers the first page load.
     */
    override fun initData() {
        mShowType = 0
        checkView()
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code the detail screen is opened with in the row click handler. Any
        // return from it, whatever the result code, reloads page 1 so changes made there show in
        // the list.
        if (requestCode == 8888) {
            mPage = 1
            loadActivityDataListAction()
        }
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // A pull resets to page 1, so the response replaces the adapter data rather than
        // appending.
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadActivityDataListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request; if it fails, onListLoadFailed steps it back
            // so the next pull retries the same page.
            mPage++
            loadActivityDataListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.setBackgroundColor(Color.parseColor("#ffffff"))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ActivitysAdapter(recyclerView)
        // Clicks on child views inside each row are routed here; position indexes the adapter's
        // current data.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val bean = mAdapter!!.data[position]
            when {
                // Like and collect share one request path and differ only in the mMarkType set
                // just before the call.
                view.id == R.id.linear_zan -> {
                    mMarkType = 1
                    onCheckStatusAction(position)
                }
                view.id == R.id.linear_cang -> {
                    mMarkType = 2
                    onCheckStatusAction(position)
                }
                view.id == R.id.text_apply -> { //活动详情
                    val intent = Intent(context, ActivitysDetailAct::class.java)
                    intent.putExtra("id", bean.id)
                    startActivityForResult(intent, 8888)
                }
                view.id == R.id.textShare -> { //分享
                    // Each entry is "id,title": for example, "2,分享给QQ好友" splits into id 2 and the
                    // title after the comma. The click handler in showShareDialog switches on
                    // these ids, so the cancel entry's id 0 triggers no share.
                    val list1 = arrayListOf(
                        "1,分享给微信好友",
                        "2,分享给QQ好友",
                        "0,取消"
                    )
                    val list2 = ArrayList<TypeBean>()
                    list1.forEach {s ->
                        val bean = TypeBean()
                        val list = s.split(",")
                        bean.id = list[0].toLong()
                        bean.title = list[1]
                        list2.add(bean)
                    }
                    showShareDialog(list2)
                }
            }
        }
        recyclerView.adapter = mAdapter
    }

    /**
     * Resets both tabs to the unselected look (grey text, sp_18 size, hidden indicator), then
     * highlights the one matching mShowType; a value other than 0 or 1 leaves both unselected.
     */
    fun checkView() {
        text_all.setTextColor(Color.parseColor("#545764"))
        view_all.visibility = View.INVISIBLE
        text_all.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_18))
        text_join.setTextColor(Color.parseColor("#545764"))
        view_join.visibility = View.INVISIBLE
        text_join.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_18))
        when (mShowType) {
            0 -> {
                text_all.setTextColor(Color.parseColor("#000000"))
                view_all.visibility = View.VISIBLE
                text_all.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_20))
            }
            1 -> {
                text_join.setTextColor(Color.parseColor("#000000"))
                view_join.visibility = View.VISIBLE
                text_join.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_20))
            }
        }
        // Switching tabs discards the current rows and restarts paging from page 1 before
        // requesting, so rows from the other tab never mix with the new ones.
        showLoading("")
        mPage = 1
        mAdapter!!.clear()
        loadActivityDataListAction()
    }

    //===============================================================================================================================================分享

    //分享
    private fun showShareDialog(list: List<TypeBean>) {
        val listDialog = ListDialog2(
            context,
            object : ListDialog2.OnClick {
                override fun click(typeBean: TypeBean) {
                    when (typeBean.id) { //1-微信 2-qq
                        1L -> { shareToWeChat() }
                        2L -> { shareToQQ() }
                    }
                }
            }
        )
        listDialog.show()
        listDialog.setTipsTitle("请选择分享方式")
        listDialog.setDataList(list)
    }

    // 微信
    private fun shareToWeChat() {
        // The WeChat share carries a title and the download link with empty body text; both
        // callbacks only log the outcome.
        val contentStr = ""
        val title = "邀请您加入老友宝智能平台"
        val params =
            ShareParams()
        params.title = title
        params.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        params.text = contentStr
        params.shareType = 0
        val helper: WechatHelper =
            WechatHelper.getInstance()
        helper.shareWechat(params, object :
            SucceedAndFailedHandler {
            override fun onSuccess(obj: Any) {
                HHLog.e("微信对话分享成功")
            }

            override fun onFailure(errorCode: Int) {
                HHLog.e("微信对话分享失败")
            }
        })
    }

    // QQ
    private fun shareToQQ() {
        // Requires the hosting activity to be a ProAct, since the cast throws ClassCastException
        // otherwise. The share bundle holds a title, an app name and the download link as the
        // target.
        val act = context as ProAct
        val bundle = Bundle()
        val title = "邀请您加入老友宝智能平台"
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, "$title")
        bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "老友宝智能平台")
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, HttpUrls.SHARE_DOWNLOAD_URL)
        // The permission flag is set before createInstance, and a fresh instance is created for
        // each share from the configured app id and authority.
        com.tencent.tauth.Tencent.setIsPermissionGranted(true)
        val createInstance: com.tencent.tauth.Tencent =
            com.tencent.tauth.Tencent.createInstance(
                Configs.BaseKey.QQ_APPID,
                Apps.app,
                Configs.BaseKey.QQ_APP_AUTHORITIES
            )
        createInstance.shareToQQ(
            act,
            bundle,
            object : IUiListener {
                // The listener only logs, so the user gets no feedback on completion, error or
                // cancel.
                override fun onComplete(response: Any) {
                    HHLog.e("onComplete>>>>>>>>$response")
                }

                override fun onError(e: UiError) {
                    HHLog.e("onError: " + e.errorMessage)
                }

                override fun onCancel() {
                    HHLog.e("onCancel>>>>>>>>")
                }

                override fun onWarning(code: Int) {
                    if (code == -19) {
                        HHLog.e("onWarning: " + "请授权手Q访问分享的文件的读取权限!")
                    }
                }
            }
        )
    }

    //===============================================================================================================================================加载数据

    /**
     * 活动列表
     */
    private fun loadActivityDataListAction() {
        // Example: on the joined tab with the ended filter on page 3, the request carries uid,
        // token, num=20, page=3, status=2 and mark=1. On the all tab with no filter, it carries
        // only uid, token, num and page.
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)                  //token
        params.put("num", 20)                          //每页条数
        params.put("page", mPage)                 //当前页码
        if (mStatus != 0) params.put("status", mStatus)            //类型 0和不传 全部 1-活动中 2-已结束
        if (mShowType == 1) params.put("mark", mShowType)        //0-全部 1-参与
        onPostRequestAction(
            HttpUrls.ACTIVITY_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    refreshLayout.finishRefresh()
                    // Only code 200 counts as success; any other code goes through
                    // onListLoadFailed, the same as a transport error.
                    val state = jsonObject!!.optInt("code")
                    if (state == 200) {
                        // The data field is parsed as a JSON array of ActivitysBean through a
                        // TypeToken, then cast to the concrete list type the adapter takes.
                        val data = jsonObject.getString("data")
                        val list =
                            Gson().fromJson<Any>(
                                data,
                                object :
                                    TypeToken<ArrayList<ActivitysBean?>?>() {}.type
                            ) as ArrayList<ActivitysBean>
                        // Page 1 replaces all rows and shows either the list or the empty layout,
                        // depending on whether any rows came back.
                        if (mPage == 1) {
                            mAdapter!!.setData(list)
                            base_empty_text.text = "暂无参与活动"
                            if (list.size == 0) {
                                recyclerView.visibility = View.GONE
                                base_empty_layout.visibility = View.VISIBLE
                            } else {
                                base_empty_layout.visibility =
                                    View.GONE
                                recyclerView.visibility = View.VISIBLE
                            }
                        } else {
                            // An empty later page marks the list as exhausted, so the refresh
                            // layout stops offering load-more; otherwise the load-more spinner is
                            // just closed before the rows are appended.
                            if (list.size == 0) {
                                refreshLayout.finishLoadMoreWithNoMoreData()
                            } else {
                                refreshLayout.finishLoadMore()
                            }
                            mAdapter!!.addMoreData(list)
                        }
                    } else {
                        onListLoadFailed()
                    }
                }

                override fun onRequestError(jsonObject: JSONObject?) {
                    onListLoadFailed()
                }
                override fun onRequestFinish() {}
            })
    }

    /**
     * Closes both refresh and load-more as failed. Example: if page 3 fails, mPage goes back to 2,
     * so the next load-more asks for page 3 again; a page 1 failure rolls nothing back.
     */
    private fun onListLoadFailed() {
        refreshLayout.finishRefresh(false)
        if (mPage > 1) {
            mPage--
            refreshLayout.finishLoadMore(false)
        }
    }

    /**
     * 设置活动点赞收藏状态
     */
    private fun onCheckStatusAction(position: Int) {
        // The row object and mark type are captured now, so the toggle applied when the response
        // arrives matches the request even if another row is tapped meanwhile.
        val data = mAdapter!!.getItem(position)
        val markType = mMarkType
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 1)                       //1-活动
        params.put("mark", mMarkType)              //1-点赞 2-收藏
        params.put("other_id", data.id)            //关联ID
        onPostRequestAction(
            HttpUrls.SET_STATUS_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                    refreshLayout.finishRefresh()
                    // The flag and counter are flipped locally instead of reloading the list.
                    // Example: a row with is_fabulous 1 and fabulous_num 5 becomes 0 and 4 after a
                    // successful like request; collect works the same way with is_collection and
                    // collection_num.
                    if (response!!.optInt("code") == 200) {
                        if (markType == 1) {
                            if (data.is_fabulous == 1) {
                                data.is_fabulous = 0
                                data.fabulous_num--
                            } else {
                                data.is_fabulous = 1
                                data.fabulous_num++
                            }
                        } else if (markType == 2) {
                            if (data.is_collection == 1) {
                                data.is_collection = 0
                                data.collection_num--
                            } else {
                                data.is_collection = 1
                                data.collection_num++
                            }
                        }
                        // Only the tapped row is redrawn, through the adapter's wrapper around the
                        // item-changed notification.
                        mAdapter!!.notifyItemChangedWrapper(position)
                    }
                }

                override fun onRequestError(response: JSONObject?) {}
                override fun onRequestFinish() {}
            })
    }

    /**
     * 分类
     */
    private fun initActivitysTypePopupwindow() {
        if (mTypePopup == null) {
            mTypePopup = ActivitysTypePopupWindow(requireContext())
            mTypePopup!!.setSelectItemListener(object :
                ActivitysTypePopupWindow.ISelectClickListener {
                // Any type other than 0 or 1 is labelled as ended. mStatus takes the raw type
                // value, which the list request sends as status when it is non-zero.
                override fun onSelectItemListener(type: Int) {
                    mStatus = type
                    when (type) {
                        0 -> {
                            text_screen.text = "全部"
                        }
                        1 -> {
                            text_screen.text = "活动中"
                            mStatus = 1
                        }
                        else -> {
                            text_screen.text = "已结束"
                        }
                    }
                    // Unlike checkView, this path does not clear the adapter; the page-1 response
                    // replaces the rows through setData.
                    showLoading("")
                    mPage = 1
                    loadActivityDataListAction()
                }
            })
        }
        // The popup is anchored to the filter label, with the refresh layout also passed in.
        mTypePopup!!.show(
            text_screen,
            refreshLayout
        )
    }

}
