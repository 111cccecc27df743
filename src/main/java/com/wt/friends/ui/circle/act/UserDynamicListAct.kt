/*
 * Shows a paged list of another user's dynamic posts, chosen by the friendId extra, and lets the
 * viewer open, like, collect or share them. Loading starts in initData and is repeated by the
 * refresh layout's pull-to-refresh and load-more listeners. All three go through
 * loadDynamicListAction, which posts mPage and hands the parsed array to setDynamicList. mPage is
 * the shared paging state: it is reset to 1 for a fresh load, raised before a load-more and
 * lowered back on error. Row child clicks lead to the detail screen, the share dialog or
 * onFabulousAction, which edits the row's JSON after the server accepts the change.
 */
package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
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
import com.wt.friends.ui.home.adapter.DynamicAdapter
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import org.json.JSONObject

class UserDynamicListAct : ProAct() {


    /**
     * Page number sent as "page"; page 1 replaces the list instead of appending to it.
     */
    var mPage = 1

    /**
     * Set in initRecyclerView; later code dereferences it with !!, so it must be assigned before
     * any load result or click is handled.
     */
    var mAdapter: DynamicAdapter? = null


    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {

        setTitle("动态列表")
        setBackText("返回", Color.parseColor("#1A1D2C"))

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        // Shows the loading indicator and restarts paging from the first page before the first
        // request.
        showLoading("")
        mPage = 1
        loadDynamicListAction()
    }


    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Pull-to-refresh restarts from page 1, so setDynamicList replaces the adapter data.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadDynamicListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is raised before the request and lowered again in onRequestError. After a
            // failed load of page 3, mPage returns to 2 and the next load-more asks for page 3
            // again.
            mPage++
            loadDynamicListAction()
        }
    }

    fun initRecyclerView() {
        val hotInfoDecoration = LinearSpacingItemDecoration(Apps.dp2px(12f), Apps.dp2px(12f), Apps.dp2px(19f), Apps.dp2px(19f))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(hotInfoDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = DynamicAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        // One listener handles every child click in a row by the clicked view's id; ids that match
        // no branch do nothing.
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mAdapter!!.getItem(position)
            if (view.id == R.id.img_cover || view.id == R.id.shadowLayout) {
                //跳转动态详情
                val bundle = Bundle()
                bundle.putString("id", item.optString("id"))
                // The post id goes in the "id" extra, and the screen is opened with request code
                // 8888.
                onIntentForResult(DynamicDetailsAct::class.java, bundle,8888)
            } else if (view.id == R.id.img_share) {
                showShareDialog()
            } else if (view.id == R.id.img_zan) {
                //动态点赞
                onFabulousAction(position, 1)
            } else if (view.id == R.id.img_cang) {
                //收藏动态
                onFabulousAction(position, 2)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // Text for the empty layout that setDynamicList shows when page 1 comes back empty.
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无动态"
    }

    private fun getFriendId():String{
        // The starting intent must carry extras or !! throws; a missing friendId key yields an
        // empty string, which is still sent as other_uid.
        return this.intent.extras!!.getString("friendId","")
    }

    /**
     * 展示分享弹框
     */
    private fun showShareDialog() {
        // Each entry is "id,title": the part before the comma becomes TypeBean.id as a Long and
        // the rest becomes the title, so "2,分享给QQ好友" gives id 2.
        val shareArray = arrayListOf<String>("1,分享给微信好友", "2,分享给QQ好友", "0,取消")
        val mList = ArrayList<TypeBean>()
        for (ite in shareArray) {
            val splits = ite.split(",")
            val bean = TypeBean()
            bean.id = splits[0].toLong()
            bean.title = splits[1]
            mList.add(bean)
        }
        val dialog2 = ListDialog2(this.context, object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                // Only ids 1 and 2 start a share; the cancel entry with id 0 matches neither
                // branch, so choosing it shares nothing.
                if (typeBean.id == 1L) {
                    //分享给微信
                    shareToWeChat()
                } else if (typeBean.id == 2L) {
                    //分享给QQ
                    shareToQQ()
                }
            }
        })
        dialog2.show()
        dialog2.setTipsTitle("请选择分享方式")
        dialog2.setDataList(mList)
    }

    //分享到微信
    private fun shareToWeChat() {
        val params = ShareParams()
        params.title = "邀请您加入老友宝智能平台"
        params.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        params.text = ""
        params.shareType = 0
        // The share record request is sent only from onSuccess, so a failed WeChat share is only
        // logged.
        WechatHelper.getInstance().shareWechat(params, object : SucceedAndFailedHandler {
            override fun onSuccess(obj: Any) {
                HHLog.e("微信对话分享成功")
                //分享次数增加接口
                loadShareSuccessAction()
            }

            override fun onFailure(errorCode: Int) {
                HHLog.e("微信对话分享失败")
            }
        })
    }


    //分享到QQ
    private fun shareToQQ() {
        // Unlike the WeChat path, the share record request is sent before the QQ share starts,
        // whatever its outcome.
        loadShareSuccessAction()
        val bundle = Bundle()
        bundle.putString("title", "邀请您加入老友宝智能平台")
        bundle.putString("appName", "老友宝智能平台")
        bundle.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        Tencent.setIsPermissionGranted(true)
        // A new Tencent instance is created on each QQ share from the configured app id and
        // authority and the application object.
        val mTencent = Tencent.createInstance(Configs.BaseKey.QQ_APPID, Apps.getApp(), Configs.BaseKey.QQ_APP_AUTHORITIES)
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

            override fun onWarning(code: Int) {
                // Only warning code -19 is logged; other warning codes are ignored.
                if (code == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    /**
     * 设置动态数据
     */
    private fun setDynamicList(list: List<JSONObject>) {
        // An empty page marks the refresh layout as having no more data, and this also happens
        // when page 1 is empty.
        if (list.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the adapter contents and switches between the list and the empty layout.
        // Later pages are appended and never change visibility.
        if (mPage == 1) {
            mAdapter!!.setData(list)
            if (list.isEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }


    /**
     * 动态列表
     */
    private fun loadDynamicListAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        // Asks for 20 posts per page, belonging to the user from getFriendId.
        params.put("num", 20)
        params.put("other_uid", getFriendId())
        onPostRequestAction(HttpUrls.DYNAMIC_LIST_OTHER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Expects a non-null response with a "data" array; each element is taken with
                // optJSONObject and the list is passed to setDynamicList.
                val jsonArray = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.optJSONObject(i))
                }
                setDynamicList(list)
            }

            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestFinish() {
                // Both finish calls are made, so the indicator stops whether the request came from
                // refresh or load-more.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }


    /**
     * 操作动态点赞
     * type 1=点赞 2=收藏
     */
    private fun onFabulousAction(position: Int, type: Int) {
        // Reads the row's JSON; a null item ends the action before any loading indicator or
        // request.
        val jsonObject = mAdapter!!.getItem(position)
        if (jsonObject == null) {
            return
        }
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // type is fixed at 3, while mark carries the caller's 1 or 2.
        params.put("type", 3)
        params.put("mark", type) //1=点赞 2=收藏
        params.put("other_id", jsonObject.optString("id")) //动态ID
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject1: JSONObject?) {
                showToast(msg)
                // The response body is not read; the local flag is flipped and the count moved by
                // one. For example, is_fabulous 0 with fabulous_num 5 becomes 1 and 6, and a
                // second successful tap brings it back to 0 and 5.
                if (type == 1) {
                    val fabulousCount = jsonObject.optInt("is_fabulous")
                    val count2 = jsonObject.optInt("fabulous_num")
                    //点赞增加
                    if (fabulousCount == 1) {
                        jsonObject.put("is_fabulous", 0)
                        jsonObject.put("fabulous_num", count2 - 1)
                    } else {
                        jsonObject.put("is_fabulous", 1)
                        jsonObject.put("fabulous_num", count2 + 1)
                    }

                } else if (type == 2) {
                    // Same toggle for collection: is_collection 1 with collection_num 4 becomes 0
                    // and 3.
                    val fabulousCount = jsonObject.optInt("is_collection")
                    val count2 = jsonObject.optInt("collection_num")
                    //收藏增加
                    if (fabulousCount == 1) {
                        jsonObject.put("is_collection", 0)
                        jsonObject.put("collection_num", count2 - 1)
                    } else {
                        jsonObject.put("is_collection", 1)
                        jsonObject.put("collection_num", count2 + 1)
                    }

                }
                // Redraws only the tapped row after the fields of the object from getItem have
                // been written.
                mAdapter!!.notifyItemChangedWrapper(position)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }


    /**
     * 分享动态到其他平台后调用接口
     */
    private fun loadShareSuccessAction() {
        // Sends only uid and token, with no post id, and its callbacks ignore both the response
        // and errors.
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(HttpUrls.DYNAMIC_SHARE_RECORD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

}
