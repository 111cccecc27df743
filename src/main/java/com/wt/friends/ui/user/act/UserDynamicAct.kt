/*
 * Shows a two-tab, paged list of posts fetched from one endpoint, with a pull-to-refresh and
 * load-more layout and a share chooser. The tab at position 0 is sent as type 1 and the tab at
 * position 1 as type 2. Tab clicks, refreshes, load-more and returning from the detail screen all
 * set mPage and then call loadDataAction. Its success path hands the array to setDataList, which
 * replaces the list on page 1 and appends on later pages. Row clicks open the detail screen, open
 * the share chooser, or flip like/collect flags once the server answers. mPage and mCurtType are
 * shared state that every list request reads.
 */
package com.wt.friends.ui.user.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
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
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.home.adapter.DynamicAdapter
import com.wt.friends.ui.user.adapter.CustomTabAdapter
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import kotlinx.android.synthetic.main.act_user_dynamic.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * 我的动态
 */
class UserDynamicAct : ProAct() {

    /**
     * Created in initTabLayout; initData dereferences it with !!, so initTabLayout (via initView)
     * must have run before initData.
     */
    private var mCustomTabAdapter: CustomTabAdapter? = null
    var mItemAdapter:DynamicAdapter?=null
    /**
     * Value sent as the request's "type": the tab position plus one, so 1 or 2.
     */
    var mCurtType:Int=1
    var mTabList= arrayListOf("我发布的","我点赞的")
    /**
     * 1-based page number: reset to 1 on refresh, tab switch and return from detail, raised by
     * load-more, and lowered again if a load-more request fails.
     */
    var mPage=1

    override fun getLayoutId(): Int {
        return R.layout.act_user_dynamic
    }

    override fun initView() {
        setTitle("我的动态")
        setBackText("返回",Color.parseColor("#1A1D2C"))
        initTabLayout()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }

    /**
     * Builds one tab object per title, with id equal to its index and only index 0 marked
     * selected, then loads type 1 starting from mPage, which is still at its initial 1.
     */
    override fun initData() {
        val tabData= arrayListOf<JSONObject>()
        for (j in mTabList.indices){
            val it=JSONObject()
            it.put("id",j)
            it.put("title",mTabList[j])
            it.put("isSelect",false)
            if (j==0){
                it.put("isSelect",true)
            }
            tabData.add(it)
        }
        mCustomTabAdapter!!.setData(tabData)
        mCurtType=1
        showLoading("")
        loadDataAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code used when opening DynamicDetailsAct. Any result code reloads
        // page 1, so changes made on the detail screen show up in the list.
        if (requestCode==8888){
            mPage=1
            loadDataAction()
        }
    }

    private fun initTabLayout() {
        rvTab.layoutManager = GridLayoutManager(context, 2)
        mCustomTabAdapter = CustomTabAdapter(rvTab)
        rvTab.adapter = mCustomTabAdapter!!
        rvTab.itemAnimator = DefaultItemAnimator()
        mCustomTabAdapter!!.setOnItemChildListener(object : CustomTabAdapter.IItemClickListener {
            override fun onItemChildClick(view: View, position: Int) {
                // Position 0 gives type 1 and position 1 gives type 2; the page resets so the new
                // tab starts from its first page.
                mCurtType=position+1
                mPage=1
                showLoading("")
                loadDataAction()
            }
        })
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage=1
            loadDataAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request is sent; onRequestError in loadDataAction
            // undoes this.
            mPage++
            loadDataAction()
        }
    }

    private fun initRecyclerView() {
        val hSpacing = Apps.dp2px(12f)
        val vSpacing=Apps.dp2px(12f)
        val topSpacing=Apps.dp2px(19f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(hSpacing, vSpacing,topSpacing,topSpacing))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mItemAdapter=DynamicAdapter(recyclerView)
        recyclerView.adapter =mItemAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mItemAdapter!!.setOnItemChildClickListener { group, view, i ->
            val it=mItemAdapter!!.getItem(i)
            // Both the content area and the shadow wrapper open the same detail screen, passing
            // the post's "id".
            if (view.id==R.id.item_content_ll||view.id==R.id.shadowLayout){
                val param=Bundle()
                param.putString("id",it!!.optString("id"))
                onIntentForResult(DynamicDetailsAct::class.java,param,8888)
            }else if (view.id==R.id.img_share){
                //分享
                showShareDialog()
            }else if (view.id==R.id.img_zan){
                onFabulousAction(i,1)
            }else if (view.id==R.id.img_cang){
                onFabulousAction(i,2)
            }

        }
    }

    private fun showShareDialog() {

        // Each entry is "id,title": splitting "2,分享给QQ好友" gives id 2L and its title. The cancel
        // entry has id 0, which no when branch handles, so picking it does nothing more.
        var dataList = arrayListOf<String>("1,分享给微信好友","2,分享给QQ好友","0,取消")
        var sharerTypeArray = arrayListOf<TypeBean>()
        for (i in dataList.indices) {
            var sharerTypeBean = TypeBean()
            val typeMember = dataList[i].split(",")
            sharerTypeBean.id=typeMember[0].toLong()
            sharerTypeBean.title=typeMember[1]
            sharerTypeArray.add(sharerTypeBean)
        }
        val dialog = ListDialog2(context, object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                val sharerType = typeBean.id
                if (sharerType != null) {
                    when (sharerType) {
                        1L -> {
                            shareToWeChat()
                        }
                        2L -> {
                            shareToQQ()
                        }
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("请选择分享方式")
        dialog.setDataList(sharerTypeArray)
    }

    private fun shareToWeChat() {
        val shareEntity = ShareParams().apply {
            title="邀请您加入老友宝智能平台"
            linkUrl=HttpUrls.SHARE_DOWNLOAD_URL
            text=""
            shareType=0
        }
        // The share is recorded with the server only from the success callback; a failure is just
        // logged.
        WechatHelper.getInstance().shareWechat(
            shareEntity,
            object : SucceedAndFailedHandler {
                override fun onSuccess(obj: Any) {
                    HHLog.e("微信对话分享成功")
                    loadShareSuccessAction()
                }

                override fun onFailure(errorCode: Int) {
                    HHLog.e("微信对话分享失败")
                }

            })
    }

    private fun shareToQQ() {
        // Here the share is recorded before the QQ share is started, whatever its outcome, unlike
        // the WeChat path.
        loadShareSuccessAction()
        val act = context as ProAct
        val params = Bundle()
        params.putString("title", "邀请您加入老友宝智能平台")
        params.putString("appName", "老友宝智能平台")
        params.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        Tencent.setIsPermissionGranted(true)
        // A new Tencent instance is created on every QQ share, using the configured app id and
        // authority.
        val mTencent = Tencent.createInstance(Configs.BaseKey.QQ_APPID, Apps.getApp(), Configs.BaseKey.QQ_APP_AUTHORITIES)
        mTencent.shareToQQ(act, params, object : IUiListener {
            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            override fun onComplete(response: Any?) {
                HHLog.e("onComplete>>>>>>>>${response!!}")
            }

            override fun onError(e: UiError?) {
                HHLog.e("onError>>>>>>: ${e!!.errorMessage}")

            }

            override fun onWarning(code: Int) {
                // Warning code -19 is the only one logged; all others are ignored.
                if (code == -19){
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    /**
     * Collects the array into a list. An empty page marks the layout as having no more data. A
     * non-empty first page clears that flag, so load-more works again after an earlier list ran
     * out.
     */
    private fun setDataList(dataArray: JSONArray) {
        val memberList = arrayListOf<JSONObject>()
        for (j in 0 until dataArray.length()) {
            memberList.add(dataArray.optJSONObject(j))
        }
        if (memberList.size <= 0) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        } else if (mPage == 1) {
            refreshLayout.setNoMoreData(false)
        }
        // Page 1 replaces the adapter data and shows the empty layout instead of the list when
        // nothing came back. Later pages append, so an empty page 3, for example, adds nothing and
        // only sets the no-more-data state.
        if (mPage == 1) {
            mItemAdapter!!.setData(memberList)
            if (mItemAdapter!!.data.size == 0) {
                base_empty_layout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        } else {
            mItemAdapter!!.addMoreData(memberList)
        }
    }

    /**
     * Requests page mPage of type mCurtType, with 20 items per page, for the current uid and
     * token.
     */
    private fun loadDataAction() {
        val params = HttpParams()
        params.put("type", mCurtType)
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.MY_DYNAMIC_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
                // Stepping back keeps mPage on the last loaded page, so the next load-more asks
                // for the same page again. Page 1 is never lowered.
                if (mPage > 1) mPage--

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataArr=jsonObject!!.optJSONArray("data")
                setDataList(dataArr)
            }

            override fun onRequestFinish() {
                // Both the load-more and the refresh indicators are finished, because the same
                // request serves either gesture.
                refreshLayout.finishLoadMore()
                refreshLayout.finishRefresh()
            }
        })
    }

    /**
     * type 1 is like and type 2 is collect. It is sent as "mark", with a fixed "type" of 3 and the
     * post id as "other_id". Positions with no item return before any request is sent.
     */
    private fun onFabulousAction(position:Int,type:Int) {
        val it=mItemAdapter!!.getItem(position)
        if (it==null){
            return
        }
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 3)
        params.put("mark", type)
        params.put("other_id", it.optString("id"))
        onPostRequestAction(com.wt.friends.http.HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // The flags change only after success. For example, is_fabulous 1 with
                // fabulous_num 5 becomes 0 and 4, and is_fabulous 0 with 5 becomes 1 and 6;
                // collect works the same way. On error the row is left as it was.
                if (type==1){
                    val isFabulous=it.optInt("is_fabulous")
                    val fabulousNum=it.optInt("fabulous_num")
                    if (isFabulous==1){
                        //取消点赞
                        it.put("is_fabulous",0)
                        it.put("fabulous_num",fabulousNum-1)
                    }else{
                        //点赞
                        it.put("is_fabulous",1)
                        it.put("fabulous_num",fabulousNum+1)
                    }
                }else if (type==2){
                    val isCollection=it.optInt("is_collection")
                    val collectionNum=it.optInt("collection_num")

                    if (isCollection==1){
                        //取消收藏
                        it.put("is_collection",0)
                        it.put("collection_num",collectionNum-1)
                    }else{
                        //收藏
                        it.put("is_collection",1)
                        it.put("collection_num",collectionNum+1)
                    }
                }
                // Only the changed position is rebound, so the rest of the list keeps its scroll
                // position and views.
                mItemAdapter!!.notifyItemChangedWrapper(position)
            }

            override fun onRequestFinish() {

            }
        })
    }


    /**
     * Posts only uid and token to record that a share happened; every response is ignored.
     */
    private fun loadShareSuccessAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(HttpUrls.DYNAMIC_SHARE_RECORD_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
            }

            override fun onRequestFinish() {

            }
        })
    }

}
