/*
 * Shows one circle's details screen: a header row built from the circle-details response, followed
 * by a paged list of activities and posts for the circle id taken from the launching intent's
 * "circleId" extra. initData registers RefreshCircleRecevier and calls loadCircleDetailsAction.
 * That call clears the adapter, fetches the header and, on success, resets mPage to 1 and fetches
 * the first content page. Pull-to-refresh repeats that whole chain, while load-more only fetches
 * the next page. A successful join or leave calls sendRefreshCircleBroadcast, and the receiver
 * reloads the page when it sees the "refreshCircleRecevier" action.
 */
package com.wt.friends.ui.circle.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lzy.okgo.model.HttpParams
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
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.adapter.CircleDetailsAdapter
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import com.valtavia.library.utils.log.HHLog

import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

/**
 *
 *    desc   : 圈子详情
 */
class CircleDetailsAct : ProAct() {
    /**
     * Holds every row, header and content alike; it is created in initRecyclerView, and each later
     * !! access relies on that having run.
     */
    private var mAdapter: CircleDetailsAdapter? = null
    /**
     * Kept so onDestroy can unregister the same instance that registerRefreshReciver registered;
     * it stays null if registration never ran.
     */
    private var mRecevier: RefreshCircleRecevier? = null
    /**
     * One-based page index sent as "page". It is reset to 1 whenever the header loads and
     * incremented by load-more. A failed content request decrements it, but only while it is above
     * 1.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_circle_details
    }

    override fun initView() {
        // Top padding equal to statusBarHeight pushes the title bar content below the status bar.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, statusBarHeight, 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.share_layout)
            .setOnClickListener {
                // Each entry is "id,title". The id picks the action in showForwardDialog (1
                // WeChat, 2 QQ), and 0 matches neither branch, so choosing it triggers no share.
                val pullList = arrayListOf(
                        "1,转发给微信好友",
                        "2,转发给QQ好友",
                        "0,取消"
                )
                val list: MutableList<TypeBean> = ArrayList()
                for (s in pullList) {
                    val bean = TypeBean()
                    // For "2,转发给QQ好友" this yields id 2L and the text after the comma; a title that
                    // itself contained a comma would be cut at that comma.
                    val values = s.split(",")
                    bean.id = values[0].toLong()
                    bean.title = values[1]
                    list.add(bean)
                }
                showForwardDialog(list)
            }
    }

    override fun initData() {
        // The receiver is registered once here and released in onDestroy.
        registerRefreshReciver()
        showLoading("")
        loadCircleDetailsAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Refresh reruns the full chain: loadCircleDetailsAction clears the adapter, reloads the
        // header and then page 1 of the content.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { loadCircleDetailsAction() }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page number advances before the request is sent and is rolled back if the
            // server answers with an error.
            mPage++
            loadCircleActivityAndDynamicAction()
        }
    }

    private fun initRecyclerView() {

        // 12dp converted to pixels, passed as the last argument of LinearSpacingItemDecoration
        // with the other three set to 0.
        val dp2px = Apps.dp2px(12f)

        findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(
                LinearSpacingItemDecoration(
                    0,
                    0,
                    0,
                    dp2px
                )
            )
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = CircleDetailsAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Routes child clicks by view id. The item is the JSONObject at position i, so the keys
        // read below depend on whether the row is the header (itemType 1) or a content row (2 or
        // 3).
        mAdapter!!.setOnItemChildClickListener { group, view, i ->
            val item = mAdapter!!.getItem(i)
            when (view.id) {
                R.id.btn_manage -> {
                    val isEstablish = item.optInt("establish")
                    val isManage = item.optInt("is_manage")
                    // Creators (establish 1) and managers (is_manage 1) open CircleManageAct.
                    // Other users leave after confirmation if already joined, or join directly.
                    // For example, establish 0, is_manage 0 and is_join 1 shows the leave dialog.
                    if (isEstablish == 1 || isManage == 1) {
                        val bundle = Bundle()
                        bundle.putString("circleId", item.optString("id"))
                        onIntent(CircleManageAct::class.java, bundle)
                    } else {
                        val isJoin = item.optInt("is_join")
                        if (isJoin == 1) {
                            showCircleOutDialog(i)
                        } else {
                            joinCircleAction(HttpUrls.CIRCLE_JOIN_URL, item.optString("id"))
                        }
                    }
                }

                R.id.btn_join -> {
                    joinCircleAction(HttpUrls.CIRCLE_JOIN_URL, item.optString("id"))
                }

                R.id.sign_layout -> {
                    val bundle = Bundle()
                    // Uses the intent's circleId, not the clicked row's id.
                    bundle.putString("circleId", circleId)
                    onIntent(CircleSignAct::class.java, bundle)
                }

                R.id.task_layout -> {
                    val bundle = Bundle()
                    bundle.putString("circleId", circleId)
                    onIntent(CircleSignAct::class.java, bundle)
                }

                R.id.btn_dynamic -> {
                    val bundle = Bundle()
                    // The whole row is handed over as a JSON string under "circleItem".
                    bundle.putString("circleItem", item.toString())
                    onIntent(DynamicReleaseAct::class.java, bundle)
                }

                R.id.item_layout -> {
                    // itemType was set locally. Header rows (1) do nothing. Rows whose server type
                    // is not 1 got 2 and open ActivitysDetailAct. Type 1 rows got 3 and open
                    // DynamicDetailsAct with both the circle id and the row id.
                    when (item.optInt("itemType")) {
                        1 -> {}// 圈子详情
                        2 -> {
                            val intent = Intent(context, ActivitysDetailAct::class.java)
                            // Passed as an Int extra, whereas the other screens here receive ids
                            // as strings.
                            intent.putExtra("id", item.optInt("id"))
                            startActivity(intent)
                        }

                        else -> {
                            val bundle = Bundle()
                            bundle.putString("circleId", circleId)
                            bundle.putString("id", item.optString("id"))
                            onIntent(DynamicDetailsAct::class.java, bundle)
                        }
                    }
                }

                R.id.friend_info_layout -> {
                    val userInfo = item.optJSONObject("userInfo")
                    // A user with is_look 0 hides their page from strangers, so a toast replaces
                    // the navigation.
                    if (userInfo.optInt("is_look") == 0) {
                        showToast("该用户禁止陌生人查看主页！")
                        return@setOnItemChildClickListener
                    }
                    val bundle = Bundle()
                    bundle.putString("friendId", userInfo.optString("id"))
                    onIntent(CircleFriendInfoAct::class.java, bundle)
                }
            }
        }

    }

    /**
     * 从intent获取提交的参数 "circleId"
     */
    private val circleId: String
        get() {
            // The value is read from the intent on every access. getString returns "" when the key
            // is absent, but the activity must be started with extras because !! throws otherwise.
            val bundle = intent.extras
            return bundle!!.getString("circleId", "")
        }

    /**
     * 显示转发方式弹窗
     * @param list
     */
    private fun showForwardDialog(list: List<TypeBean>) {
        val dialog = ListDialog2(context, object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                val id = typeBean.id
                // Ids 1 and 2 come from the list built in initListener; any other id, including 0,
                // does nothing.
                if (id != null && id == 1L) {//转发给微信好友
                    shareToWeChat()
                } else if (id != null && id == 2L) {//转发给QQ好友
                    shareToQQ()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("请选择转发方式")
        dialog.setDataList(list)
    }

    /**
     * 显示退出圈子弹窗
     * @param positiont
     */
    private fun showCircleOutDialog(positiont: Int) {
        // The row is captured when the dialog opens, so confirming uses that row's id.
        val item = mAdapter!!.getItem(positiont)
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button sends the leave request, through joinCircleAction with
                // CIRCLE_OUT_URL; any other view does nothing here.
                if (view!!.id == R.id.tv_confirm) {
                    joinCircleAction(HttpUrls.CIRCLE_OUT_URL, item.optString("id"))
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要退出当前圈子吗？", Gravity.CENTER)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确定", Color.parseColor("#2971FF"))
    }

    /**
     * 分享到微信
     */
    private fun shareToWeChat() {
        //分享到对话
        val params = ShareParams()
        params.title = "邀请您加入老友宝智能平台"
        params.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        params.text = ""
        params.shareType = 0
        // The result is only logged; this screen shows the user nothing.
        WechatHelper.getInstance().shareWechat(
            params,
            object : SucceedAndFailedHandler {
                override fun onSuccess(obj: Any) {
                    HHLog.e("微信对话分享成功")
                }

                override fun onFailure(errorCode: Int) {
                    HHLog.e("微信对话分享失败")
                }
            })
    }

    /**
     * 分享到QQ
     */
    private fun shareToQQ() {
        val bundle = Bundle()
        bundle.putString("title", "邀请您加入老友宝智能平台")
        bundle.putString("appName", "老友宝智能平台")
        bundle.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        // The SDK's permission flag is set before an instance is created.
        Tencent.setIsPermissionGranted(true)
        // A new Tencent instance is created for each share, built from the application object and
        // the configured app id and authorities.
        val mTencent: Tencent = Tencent.createInstance(Configs.BaseKey.QQ_APPID, Apps.getApp(), Configs.BaseKey.QQ_APP_AUTHORITIES)
        // Every callback only logs; nothing on screen changes.
        mTencent.shareToQQ(this, bundle, object : IUiListener {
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
                if (code == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    /**
     * 设置圈子信息
     */
    private fun setCircleDataList(dataObj: JSONObject) {
        // Marks the response as the header row. The "upgrade" value is written over whatever the
        // server sent.
        dataObj.put("itemType", 1)
        dataObj.put("upgrade", 520)
        // The adapter was cleared in loadCircleDetailsAction, so the header sits first and content
        // pages are appended after it.
        mAdapter!!.addFirstItem(dataObj)

        // 获取活动和动态内容
        mPage = 1
        loadCircleActivityAndDynamicAction()
    }

    /**
     * 设置活动动态内容
     */
    private fun setContentList(dataList: List<JSONObject>) {
        // New rows are appended after existing ones. A page with zero rows marks the list as
        // exhausted, so load-more stops offering further pages.
        mAdapter!!.addMoreData(dataList)
        if (dataList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }

    }

    private fun setDynamicList(dataObj: JSONObject) {
        val list: MutableList<JSONObject> = ArrayList()
        val nextInt = Random().nextInt(20)
        for (i in 0..nextInt) {
            val obj = JSONObject()
            obj.put("itemType", 3)
            obj.put("headerUrl", "https://t7.baidu.com/it/u=1719622660,1701090280&fm=193&f=GIF")
            obj.put("name", "测试用户")
            obj.put("createTime", "2022-10-10")
            obj.put("dynamicType", "原创作品")
            obj.put("content", "足不出户第16天，每天力量训练80分钟，终于今天体脂秤告诉我是运动不足型")
            val array = JSONArray()
            val nextInt1 = Random().nextInt(8)
            for (k in 0..nextInt1) {
                array.put("https://t7.baidu.com/it/u=4100449257,1502828373&fm=193&f=GIF")
            }
            obj.put("imgArray", array)
            list.add(obj)
        }
        mAdapter!!.addMoreData(list)
        if (mAdapter!!.data.size == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }

    }

    /**
     * Holds the activity so it can call loadCircleDetailsAction; the action check ignores any
     * other intent delivered to it.
     */
    class RefreshCircleRecevier(var act: CircleDetailsAct) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("refreshCircleRecevier" == intent.action) {
                act.loadCircleDetailsAction()
            }
        }
    }

    private fun registerRefreshReciver() {
        mRecevier = RefreshCircleRecevier(this)
        val filter = IntentFilter()
        filter.addAction("refreshCircleRecevier")
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mRecevier, filter)
    }

    /********************************* 接口请求 *****************************************/
    /**
     * 获取圈子详情
     */
    private fun loadCircleDetailsAction() {
        // Clearing happens before the request, and onRequestError does nothing, so a failed
        // request leaves the list empty.
        mAdapter!!.clear()

        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("id", circleId)
        onPostRequestAction(
                HttpUrls.CIRCLE_DETAILS_URL,
                params,
                object : IRequestCallback {
                    override fun onRequestSuccess(
                            msg: String?,
                            jsonObject: JSONObject?
                    ) {
                        // The data object becomes the header; setCircleDataList changes it and
                        // then starts the first content request.
                        val dataObj = jsonObject!!.optJSONObject("data")
                        setCircleDataList(dataObj)
                    }

                    override fun onRequestError(response: JSONObject?) {}
                    override fun onRequestFinish() {
                        // Stops the refresh indicator here, so a pull-to-refresh ends when the
                        // header request finishes rather than after the content request.
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                    }
                })
    }

    /**
     * 获取圈子动态和活动内容
     */
    private fun loadCircleActivityAndDynamicAction() {

        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("id", circleId)
        params.put("page", mPage)
        // 15 rows per page, with page taken from mPage.
        params.put("num", 15)
        onPostRequestAction(HttpUrls.CIRCLE_DETAILS_CONTENT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONArray("data")
                val list: MutableList<JSONObject> = ArrayList()
                if (data != null) {
                    for (i in 0 until data.length()) {
                        val obj = data.optJSONObject(i)
                        // Server type 1 becomes itemType 3 and every other type becomes 2,
                        // matching the branches in the item click handler; for example, type 2
                        // becomes itemType 2 and opens ActivitysDetailAct.
                        if (obj.optInt("type") == 1) { // 1:动态
                            obj.put("itemType", 3);
                        } else {
                            obj.put("itemType", 2);
                        }
                        list.add(obj)
                    }
                }
                setContentList(list)
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the increment made by load-more. The guard keeps mPage at 1 or above, so
                // a failed page-1 request leaves it at 1.
                if (mPage > 1) {
                    mPage--
                }
            }
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * 加入圈子
     * @param httpUrl
     * @param circleId
     */
    private fun joinCircleAction(httpUrl: String, circleId: String) {
        // Serves both joining and leaving, since the caller chooses CIRCLE_JOIN_URL or
        // CIRCLE_OUT_URL. The id is sent as circle_id rather than id.
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("circle_id", circleId)
        onPostRequestAction(httpUrl, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // On success the server message is toasted and sendRefreshCircleBroadcast is
                // called; errors produce no feedback.
                showToast(msg)
                sendRefreshCircleBroadcast()
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    override fun onDestroy() {
        // The guard covers the case where registerRefreshReciver never ran.
        if (mRecevier != null) {
            unregisterReceiver(mRecevier)
        }
        super.onDestroy()
    }

}
