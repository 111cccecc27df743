/*
 * Shows a searchable, paged list of dynamic posts and lets the user like, collect, open or share
 * each one. The search text, the current page and the last mark type live in fields that the
 * search button, pull-to-refresh, load-more and item clicks all change before calling the list or
 * status requests. The list request either replaces the adapter data (page 1) or appends to it.
 * Like and collect responses flip flags and counts on the adapter's own item objects. Both share
 * paths also post a share record to the server.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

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
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.home.adapter.SearchDynamicAdapter1
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper

import org.json.JSONObject

class SearchDynamicAct : ProAct(){
    /**
     * Created in initRecyclerView, which initView calls, so it is non-null before any request
     * callback or item click uses it with !!.
     */
    var mAdapter : SearchDynamicAdapter1? = null
    /**
     * Set to 1 by the like view and 2 by the collect view just before setStatus. The success
     * callback reads the field again to decide whether the like or the collection fields get
     * toggled.
     */
    var mMarkType = 0
    /**
     * Index of the last clicked row, recorded on every child click.
     */
    var position = 0
    /**
     * Sent as the search keyword on every list request and copied onto each returned item under
     * "keywords".
     */
    var keyWords = ""
    /**
     * One-based page number. Load-more raises it before the request, and a failed or empty-shaped
     * response lowers it again.
     */
    var page = 1

    override fun getLayoutId(): Int {
        return R.layout.act_index_search
    }

    override fun initView() {
        // Pads the custom title bar by the status bar height so its contents sit below the status
        // bar.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0,statusBarHeight,0,0)
        setLineVisible(View.GONE)
        setToolBarVisible(false)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener { finish() }
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            keyWords = findViewById<MediumEditView>(R.id.edit_keyword).text.toString()
            // Only an exactly empty string is rejected. Text made of spaces is still searched.
            if (keyWords == ""){
                showToast("请输入搜索内容")
                return@setOnClickListener
            }
            // Resetting to page 1 makes getList replace the list instead of appending to it.
            page = 1
            getList()
        }
    }

    override fun initData() {
        // On a missing extra the keyword is left empty.
        keyWords = intent.getStringExtra("keyWords") ?: ""
        findViewById<MediumEditView>(R.id.edit_keyword).setText(keyWords)
        // This first request uses whatever keyword arrived, even an empty one, because the
        // button's empty check is not applied here.
        getList()
        findViewById<RecyclerView>(R.id.recyclerView).setBackgroundColor(Color.parseColor("#ffffff"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code used when opening DynamicDetailsAct. Any result code from that
        // screen reloads page 1, so like and collect changes made there show up here.
        if (requestCode == 8888){
            page = 1
            getList()
        }
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            getList()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is incremented before the request. If the request fails, getList steps it
            // back so the next load-more asks for the same page again.
            page ++
            getList()
        }
    }

    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = SearchDynamicAdapter1(findViewById<RecyclerView>(R.id.recyclerView))
        // The adapter passes the clicked row's index, which addresses mAdapter.data directly.
        mAdapter!!.setOnItemChildClickListener { view, childView, position ->
            val item = mAdapter!!.data[position]
            this.position = position
            when (childView.id) {
                R.id.linear_zan -> {
                    mMarkType = 1
                    setStatus(position)
                }
                R.id.linear_collection ->{
                    mMarkType = 2
                    setStatus(position)
                }
                // The content text, the shadow layout and the cover image all open the same
                // details screen, passing only the item's id.
                R.id.text_content ->{
                    val bundle = Bundle()
                    bundle.putString("id", item.optString("id"))
                    onIntentForResult(DynamicDetailsAct::class.java, bundle, 8888)
                }
                R.id.shadowLayout ->{
                    val bundle = Bundle()
                    bundle.putString("id", item.optString("id"))
                    onIntentForResult(DynamicDetailsAct::class.java, bundle, 8888)
                }
                R.id.imageView_imgCover ->{
                    val bundle = Bundle()
                    bundle.putString("id", item.optString("id"))
                    onIntentForResult(DynamicDetailsAct::class.java, bundle, 8888)
                }
                R.id.shareLayout ->{
                    showShareDialog()
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无动态"
    }

    private fun showShareDialog(){
        // Each entry is "id,title". Split on the comma, "2,..." becomes a TypeBean with id 2. Id 0
        // has no branch in the click handler, so choosing it does nothing.
        val list =  arrayListOf(
                "1,分享给微信好友",
                "2,分享给QQ好友",
                "0,取消"
        )

        val dataList = ArrayList<TypeBean>()
        for (str in list) {
            val typeBean = TypeBean()
            val strings = str.split(",")
            // toLong throws on a non-numeric prefix, so every entry must start with a number and a
            // comma.
            typeBean.id = strings[0].toLong()
            typeBean.title = strings[1]
            dataList.add(typeBean)
        }

        val shareDialog = ListDialog2(getContext() , object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                when (typeBean.id){
                    1L ->{
                        shareToWeChat()
                    }
                    2L ->{
                        shareToQQ()
                    }
                }
            }
        })
        shareDialog.show()
        shareDialog.setTipsTitle("请选择分享方式")
        shareDialog.setDataList(dataList)
    }

    private fun shareToWeChat(){
        val params = ShareParams()
        params.title = "邀请您加入老友宝智能平台"
        params.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        params.text = ""
        params.shareType = 0//分享给微信好友
        // A share record is posted only when the WeChat helper reports success. A failure is only
        // logged.
        WechatHelper.getInstance().shareWechat(params, object : SucceedAndFailedHandler{
            override fun onSuccess(obj: Any) {
                HHLog.e("微信对话分享成功")
                loadShareSuccessAction()
            }

            override fun onFailure(errorCode: Int) {
                HHLog.e("微信对话分享失败")
            }
        })
    }

    private fun shareToQQ(){
        // Here the share record is posted before the QQ share starts, whatever the QQ share's
        // outcome.
        loadShareSuccessAction()
        val act = getContext() as ProAct
        val bundle = Bundle()
        bundle.putString("title", "邀请您加入老友宝智能平台")
        bundle.putString("appName", "老友宝智能平台")
        bundle.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        Tencent.setIsPermissionGranted(true)
        // A new Tencent instance is created for each share, using the app id and authorities from
        // Configs.
        val mTencent = Tencent.createInstance(Configs.BaseKey.getQQ_APPID(), Apps.app
                , Configs.BaseKey.getQQ_APP_AUTHORITIES())
        mTencent.shareToQQ(act, bundle, object : IUiListener {
            override fun onComplete(o: Any) {
                HHLog.e("onComplete>>>>>>>>$o")
            }

            override fun onError(uiError: UiError) {
                HHLog.e("onError: " + uiError.errorMessage)
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            override fun onWarning(code: Int) {
                // Only warning code -19 is logged. Other warning codes pass silently.
                if (code == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    /**
     * 请求列表数据
     */
    fun getList() {
        showLoading("")
        val params = HttpParams()
        params.put("token",getToken())
        params.put("uid",getUid())
        params.put("page",page)
        // Ten items are requested per page, so the page number and this size together select the
        // slice.
        params.put("num",10)
        params.put("keyword",keyWords)
        params.put("type",4)//动态
        onPostRequestAction(HttpUrls.SEARCH_LIST_URL,params,object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {
                // The response must contain a "data" object holding a "dynamic_list" array; if
                // either is missing, the response is ignored.
                val dataObj = data?.optJSONObject("data")
                val dynamicArray = dataObj?.optJSONArray("dynamic_list")
                if (dynamicArray == null){
                    // This rolls back a load-more increment. For example, page 3 with no array
                    // returns to 2, and page 1 stays 1.
                    if (page > 1) page --
                    return
                }
                val dynamic_list = ArrayList<JSONObject>()
                for (index in 0 until dynamicArray.length()){
                    val obj = dynamicArray.optJSONObject(index)
                    // Each item object is changed in place before it is handed to the adapter, so
                    // every row can read the search keyword.
                    obj.put("keywords",keyWords)
                    dynamic_list.add(obj)
                }

                // An empty batch ends load-more on any page. On page 1 it also shows the empty
                // layout below.
                if (dynamic_list.size == 0){
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
                // Page 1 replaces the whole list and switches between the list and the empty
                // placeholder. Later pages only append and leave visibility unchanged.
                if (page == 1){
                    mAdapter!!.setData(dynamic_list)
                    if (dynamic_list.size == 0){
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                    }else{
                        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }else{
                    mAdapter!!.addMoreData(dynamic_list)
                }
            }
            override fun onRequestError(data: JSONObject?) {
                // This undoes the load-more increment so a later attempt retries the same page.
                // Page 1 is never lowered.
                if (page > 1) page --
            }
            // Both indicators are stopped on every outcome, because the same request serves both
            // refresh and load-more.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * 点赞，收藏
     */
    private fun setStatus(position: Int){
        // mData is the adapter's own JSONObject, so the puts below change the displayed row
        // directly, without building a new list.
        val mData = mAdapter!!.getItem(position)
        showLoading("")
        val params = HttpParams()
        params.put("uid",getUid())
        params.put("token",getToken())
        params.put("type",3)
        params.put("mark",mMarkType)
        params.put("other_id",mData.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL,params,object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {
                // The local flags change only when the response code is 200. Any other code leaves
                // the row as it was.
                if (data!!.optInt("code") == 200){
                    if (mMarkType == 1){
                        val is_fabulous = mData.optInt("is_fabulous")
                        val fabulousNum = mData.optInt("fabulous_num")
                        // This toggles the like locally. For example, is_fabulous 1 with
                        // fabulous_num 5 becomes 0 and 4, and is_fabulous 0 with 5 becomes 1 and
                        // 6.
                        if (is_fabulous == 1){
                            mData.put("is_fabulous",0)
                            mData.put("fabulous_num",fabulousNum - 1)
                        }else{
                            mData.put("is_fabulous",1)
                            mData.put("fabulous_num",fabulousNum + 1)
                        }
                    }else if (mMarkType == 2) {
                        val is_collection = mData.optInt("is_collection")
                        val collectionNum = mData.optInt("collection_num")
                        // This works the same way for collections: is_collection 1 with
                        // collection_num 3 becomes 0 and 2.
                        if (is_collection == 1){
                            mData.put("is_collection",0)
                            mData.put("collection_num",collectionNum - 1)
                        }else{
                            mData.put("is_collection",1)
                            mData.put("collection_num",collectionNum + 1)
                        }
                    }
                    // Only the clicked row is redrawn, using the index captured when setStatus was
                    // called.
                    mAdapter!!.notifyItemChanged(position)
                }
            }

            override fun onRequestError(data: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 分享成功
     */
    private fun loadShareSuccessAction(){
        // Only uid and token are sent, so the record names no particular post. All three callbacks
        // ignore the result.
        val httpParams = HttpParams()
        httpParams.put("uid",getUid())
        httpParams.put("token",getToken())
        onPostRequestAction(HttpUrls.DYNAMIC_SHARE_RECORD_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

            override fun onRequestError(data: JSONObject?) {

            }
        })

    }
}
