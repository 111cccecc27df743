/*
 * Drives the home tab: it finds the user's city, from location when permission is held or a fixed
 * default city otherwise, fetches that city's weather, and builds a feed whose first row is the
 * weather object and whose later rows are paged recommended posts. Control runs from initData,
 * onGranted or pull-to-refresh into startBDLocation or straight into getWeather, then
 * setWeatherInfo, which resets the list and starts user-info and page-1 feed requests. mPage and
 * mCityName are shared across these request callbacks, and mAdapter must exist before any of them
 * runs. Row clicks open other screens, toggle like or collect through setStatus, or start a share
 * flow.
 */
package com.wt.friends.ui.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARVVerticalScrollHelper
import com.baidu.location.BDLocation
import com.lzy.okgo.model.HttpParams
import com.hjq.permissions.OnPermissionPageCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.tencent.connect.share.QQShare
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
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.circle.act.CircleRecommendAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.circle.act.DynamicReleaseAct
import com.wt.friends.ui.home.act.HelpListAct
import com.wt.friends.ui.home.act.SearchAct
import com.wt.friends.ui.home.act.SignAct
import com.wt.friends.ui.home.act.SignTaskAct
import com.wt.friends.ui.home.act.WeatherAct
import com.wt.friends.ui.home.adapter.MainDynamicAdapter
import com.wt.friends.ui.live.act.LiveListAct
import com.wt.friends.ui.mall.act.MallAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.helper.LocationHelper
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import org.json.JSONObject

/**
 * Overrides the ProFragment hooks for layout, view setup, listeners and data, and uses its login
 * state (isLogin, uid, token), loading dialog, permission checks and POST requests.
 */
class HomeFragment:ProFragment() {

    /**
     * Coarse and fine location are checked and requested as one group, so the banner shows
     * whenever isHasPermissions reports the group as not held.
     */
    val permissionsGroups = arrayOf<String>(
        Permission.ACCESS_COARSE_LOCATION,
        Permission.ACCESS_FINE_LOCATION
    )

    /**
     * City sent to the weather request. It is set from the location result, or to the default city
     * when permission is denied or the location has no city; getWeather strips suffixes from it in
     * place before sending.
     */
    private var mCityName = ""

    /**
     * Feed page number, starting at 1. setWeatherInfo resets it to 1, load-more increments it, and
     * a failed request for a page above 1 steps it back so a retry asks for the same page.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.tab_home
    }

    override fun initView() {
        // Top padding is the status bar height plus 10dp, so the title bar sits below the status
        // bar.
        requireView().findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0,getStatusBarHeight()+ Apps.dp2px(10f),0,Apps.dp2px(10f))
        // mAdapter is created in initRecyclerView; the request callbacks started from initData
        // dereference it with !!, so it has to exist by then.
        initRefreshLayout()
        initRecyclerView()
        onCheckGuideImageView()
    }

    override fun initListener() { /* 搜索  */
        // Search requires login; when logged out only the login dialog appears. SearchAct receives
        // type 1 as an extra.
        requireView().findViewById<LinearLayout>(R.id.linear_search).setOnClickListener{ view: View? ->
            if (!isLogin) {
                showLoginDialog()
                return@setOnClickListener
            }
            val intent = Intent(getActivity(), SearchAct::class.java)
            intent.putExtra("type", 1)
            startActivity(intent)
        } /* 重新授权  */
        // The banner button requests the location group again.
        requireView().findViewById<MediumTextView>(R.id.btnOpenPermissions).setOnClickListener{ view: View? -> hasRequestPermissions(permissionsGroups) } /* 动态发布  */
        requireView().findViewById<ImageView>(R.id.image_dynamic).setOnClickListener{ view: View? ->
            if (!isLogin) {
                showLoginDialog()
                return@setOnClickListener
            }
            onIntent(DynamicReleaseAct::class.java)
        } /* 新手引导  */
        // The guide screen opens without a login check, unlike the other buttons here.
        requireView().findViewById<ImageView>(R.id.image_guide).setOnClickListener{ view: View? -> onIntent(HelpListAct::class.java) }
    }

    override fun initData() {
        // With permission, the banner hides and location starts, and the weather and feed follow
        // from the location callback. Without it, the banner shows and the weather is fetched for
        // the default city at once, so the feed still loads.
        if(isHasPermissions(permissionsGroups)){
            requireView().findViewById<LinearLayout>(R.id.locationLayout).setVisibility(View.GONE)
            showLoading("定位中")
            startBDLocation();
        } else {
            requireView().findViewById<LinearLayout>(R.id.locationLayout).setVisibility(View.VISIBLE)
            mCityName = "北京"
            getWeather()
        }
    }

    override fun onResume() {
        super.onResume()
        // User info is reloaded on every resume, so the nickname on the weather row follows a
        // login or logout done on another screen.
        loadUserInfoAction()
        // Banner visibility is checked again because the permission may have been changed in
        // system settings while the fragment was paused.
        if(isHasPermissions(permissionsGroups)){
            requireView().findViewById<LinearLayout>(R.id.locationLayout).setVisibility(View.GONE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.locationLayout).setVisibility(View.VISIBLE)
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    /**
     * After a grant, location restarts, which in turn reloads the weather and a fresh page 1 of
     * the feed.
     */
    override fun onGranted(permissions: List<String>, all: Boolean) {
        super.onGranted(permissions, all)
        /** 授权成功重新定位  */
        showLoading("定位中")
        startBDLocation()
    }

    /**
     * On denial the weather and feed still load for the default city; a dialog then offers to open
     * the system permission page, and a grant there restarts location.
     */
    override fun onDenied(permissions: List<String>, never: Boolean) {
        super.onDenied(permissions, never)
        mCityName = "北京"
        showLoading("")
        getWeather()
        // The host context must be a ProAct; the cast throws otherwise.
        val act = context as ProAct
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button opens the settings page; any other button does nothing
                // here.
                if (view!!.id == R.id.tv_confirm) {
                    XXPermissions.startPermissionActivity(act, permissionsGroups, object : OnPermissionPageCallback {
                        override fun onGranted() {
                            showLoading("定位中")
                            startBDLocation();
                        }
                        override fun onDenied() {}
                    })
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启位置权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * Created in initRecyclerView. After setWeatherInfo, row 0 holds the weather object and later
     * rows are feed items or a single end placeholder.
     */
    var mAdapter: MainDynamicAdapter? = null
    private fun initRefreshLayout() { /** 刷新  */
        // Pull-to-refresh turns load-more back on (an empty page turns it off) and restarts from
        // location, so one refresh reloads weather, user info and page 1.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener{ refreshLayout: RefreshLayout ->
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            startBDLocation()
        } /** 加载更多  */
        // mPage is advanced before the request; the error path in loadDynamicAction undoes the
        // increment.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { refreshLayout: RefreshLayout ->
            mPage++
            loadDynamicAction()
        }
    }

    fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(
            LinearLayoutManager(
                getContext()
            )
        )
        mAdapter = MainDynamicAdapter(requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter)
        // Clicks on child views inside a row are told apart by view id; i is the adapter position
        // and obj that row's JSON. Most targets show the login dialog instead when logged out.
        mAdapter!!.setOnItemChildClickListener { group: ViewGroup?, view: View, i: Int ->
            val obj = mAdapter!!.data[i]
            when (view.id) {
                R.id.shadowLayout -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    /* 动态详情  */
                    val bundle = Bundle()
                    // The detail screen receives the post id under the key id.
                    bundle.putString("id", obj.optString("id"))
                    onIntent(DynamicDetailsAct::class.java, bundle)
                }
                R.id.image_activity -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    /* 跳转活动  */
                    val act = activity as TabAct?
                    act!!.setCurrentItemIndex(2)
                }
                R.id.linear_weather -> {
                    onIntent(WeatherAct::class.java)
                }
                R.id.image_live -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    /* 直播  */
                    onIntent(LiveListAct::class.java)
                }
                R.id.image_sign -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    onIntent(SignAct::class.java)
                }
                R.id.image_mall -> { /* 跳转商城主页  */
                    onIntent(MallAct::class.java)
                }
                R.id.shareLayout -> { /* 动态分享  */
                    // Each option is written as id,title; the loop splits on the comma into a
                    // TypeBean, so the second entry yields id 2L and its title. Ids 1 and 2 pick
                    // WeChat and QQ, and 0 is the cancel entry.
                    val types = arrayListOf(
                        "1,分享给微信好友",
                        "2,分享给QQ好友",
                        "0,取消"
                    )
                    val dataList: MutableList<TypeBean> = ArrayList<TypeBean>()
                    for (type in types) {
                        val bean = TypeBean()
                        val arr = type.split(",").toTypedArray()
                        bean.id = arr[0].toLong()
                        bean.title = arr[1]
                        dataList.add(bean)
                    }
                    showShareDialog(dataList)
                }
                R.id.image_task -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    onIntent(SignTaskAct::class.java)
                }
                R.id.linear_zan -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    // Mark type 1 is a like; setStatus flips it locally only after the server
                    // confirms.
                    setStatus(i, 1)
                }
                R.id.linear_collection -> {
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    // Mark type 2 is a collect, handled the same way as a like.
                    setStatus(i, 2)
                }
                R.id.linear_recommend -> { /* 推荐圈子  */
                    if (!isLogin) {
                        showLoginDialog()
                        return@setOnItemChildClickListener
                    }
                    onIntent(CircleRecommendAct::class.java)
                }
            }
        }
    }

    /** 新手引导图标检测  */
    fun onCheckGuideImageView() {
        // The guide icon stays visible until the stored flag is true; the flag defaults to false
        // when nothing is stored.
        val isShow = SPUtils.get(
            Configs.BaseKey.isShowGuide(), false
        ) as Boolean
        if (isShow) {
            requireView().findViewById<ImageView>(R.id.image_guide).setVisibility(View.GONE)
        } else {
            requireView().findViewById<ImageView>(R.id.image_guide).setVisibility(View.VISIBLE)
        }
    }

    /** 展示分享弹框  */
    private fun showShareDialog(dataList: List<TypeBean>) {
        // Only ids 1 and 2 start a share; id 0 or a null id leads to no action.
        val dialog = ListDialog2(getContext(), object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                val id = typeBean.id
                if (id != null) {
                    if (id == 1L) {
                        shareToWeChat()
                    } else if (id == 2L) {
                        shareToQQ()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("请选择分享方式")
        dialog.setDataList(dataList)
    }

    /** 微信分享  */
    private fun shareToWeChat() {
        // Shares a link to the download page with a fixed title, empty text and share type 0.
        val shareParams: ShareParams = ShareParams()
        shareParams.setTitle("邀请您加入老友宝智能平台")
        shareParams.setLinkUrl(HttpUrls.SHARE_DOWNLOAD_URL)
        shareParams.setText("")
        shareParams.setShareType(0)
        WechatHelper.getInstance().shareWechat(shareParams, /** 分享结果  */
            object : SucceedAndFailedHandler {
                override fun onSuccess(o: Any) {
                    HHLog.e("微信对话分享成功")
                    // The share record is posted only when the WeChat helper reports success.
                    loadShareSuccessAction()
                }

                override fun onFailure(errCode: Int) {
                    HHLog.e("微信对话分享失败")
                }
            })
    }

    /** QQ分享  */
    private fun shareToQQ() {
        // The share record is posted before the QQ share is attempted, whatever its outcome.
        loadShareSuccessAction()
        val act = context as ProAct
        val bundle = Bundle()
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, "邀请您加入老友宝智能平台")
        bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "老友宝智能平台")
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, HttpUrls.SHARE_DOWNLOAD_URL)
        // The permission flag is set before createInstance, and a new instance is built on each
        // share from the configured app id and authority.
        Tencent.setIsPermissionGranted(true)
        val mTencent = Tencent.createInstance(
            Configs.BaseKey.getQQ_APPID(), Apps.getApp(),
            Configs.BaseKey.getQQ_APP_AUTHORITIES()
        )
        mTencent.shareToQQ(act, bundle, object : IUiListener {
            override fun onComplete(o: Any?) {
                HHLog.e("onComplete>>>>>>>>${o!!}")
            }

            override fun onError(uiError: UiError?) {
                HHLog.e("onError: " + uiError!!.errorMessage)
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            // Warning code -19 is the only one handled; the note beside it says the share file
            // lacks read permission. Other codes are ignored.
            override fun onWarning(i: Int) { /* -19: 缺少分享文件的读取权限 */
                if (i == -19) {
                    HHLog.e(
                        "onWarning: 请授权手Q访问分享的文件的读取权限!"
                    )
                }
            }
        })
    }

    /**
     * 重置天气信息
     */
    private fun setWeatherInfo(obj: JSONObject) {
        // Clearing first puts the weather row at position 0, which setUserInfo and
        // loadUserInfoAction rely on when they write the nickname into item 0.
        mAdapter!!.clear()
        // itemType 1 marks the weather row; setDynamicList uses 2 and 3 for the no-more and
        // no-data rows.
        obj.put("itemType", 1)
        mAdapter!!.addFirstItem(obj)
        /* 获取用户信息  */
        loadUserInfoAction()
        /* 获取动态列表  */
        mPage = 1
        // Every weather result, even the empty one from an error, restarts the feed at page 1.
        loadDynamicAction()
    }

    /**
     * 装载用户信息
     */
    private fun setUserInfo(obj: JSONObject) { //保存用户信息
        // The user object is stored app-wide before the nickname is shown in this fragment.
        Apps.getInstance().setUserInfoObj(obj)
        val name = obj.optString("nickname")
        setNickName(name)
        // The nickname is copied into row 0, the weather row, and rebound with the upload-data
        // payload for a partial update; an empty list is left as it is.
        if (mAdapter!!.data.size > 0) {
            mAdapter!!.getItem(0).put("nickname", name)
            mAdapter!!.notifyItemChanged(0, "upload-data")
        }
    }

    private fun setDynamicList(dynamicList: List<JSONObject>) {
        // An empty page ends paging: page 1 gets a no-data row (itemType 3), a later page a
        // no-more row (itemType 2), and load-more stays off until the next pull-to-refresh. For
        // example, page 3 returning no items appends itemType 2.
        if (dynamicList.isEmpty()) {
            if (mPage == 1) { /* 暂无数据  */
                val entity = JSONObject()
                entity.put("itemType", 3)
                mAdapter!!.addLastItem(entity)
            } else { /* 没有更多数据了  */
                val entity = JSONObject()
                entity.put("itemType", 2)
                mAdapter!!.addLastItem(entity)
            }
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            return
        }
        // Non-empty pages are appended after the existing rows; on page 1 the list then scrolls
        // smoothly back to the top.
        mAdapter!!.addMoreData(dynamicList)
        if (mPage == 1) {
            val helper: BGARVVerticalScrollHelper =
                BGARVVerticalScrollHelper.newInstance(requireView().findViewById<RecyclerView>(R.id.recyclerView))
            /* 滚动到第一个position  */
            helper.smoothScrollToPosition(0)
        }
    }


    /** 开始定位，拿到城市后获取天气  */
    fun startBDLocation() {
        // A new helper is created on each call; its listener receives the location and starts the
        // weather request.
        val helper = LocationHelper(getContext())
        helper.setListener { location: BDLocation ->
            HHLog.e("定位结果>>>>>>>>>")
            HHLog.e("获取详细地址信息>>>>>>>>>" + location.addrStr)
            HHLog.e("获取国家>>>>>>>>>" + location.country)
            HHLog.e("获取省份>>>>>>>>>" + location.province)
            val city = location.city //获取城市
            HHLog.e("获取城市>>>>>>>>>$city")
            HHLog.e("获取区县>>>>>>>>>" + location.district)
            HHLog.e("获取街道信息>>>>>>>>>" + location.street)
            HHLog.e("获取adcode>>>>>>>>>" + location.adCode)
            HHLog.e("获取乡镇信息>>>>>>>>>" + location.town)
            // A null or empty city falls back to the default city.
            mCityName = if ((city == null || city.length == 0)) "北京" else city
            showLoading("")
            getWeather()
        }
        helper.startClient()
    }

    /**
     * 获取天气
     */
    private fun getWeather() {
        // The province and city suffix characters are removed wherever they occur in the name, not
        // only at its end.
        if (mCityName.contains("省")) {
            mCityName = mCityName.replace("省", "")
        }
        if (mCityName.contains("市")) {
            mCityName = mCityName.replace("市", "")
        }
        val params = HttpParams()
        params.put("city", mCityName)
        onPostRequestAction(HttpUrls.GET_WEATHER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // On success, data.realtime from the response becomes the weather row.
                val data = jsonObject!!.optJSONObject("data")
                val realtime = data!!.optJSONObject("realtime")
                setWeatherInfo(realtime)
            }

            override fun onRequestFinish() {
                // Only the refresh spinner is stopped here; the feed request started afterwards
                // stops both spinners again.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            override fun onRequestError(response: JSONObject?) {
                // On error an empty JSON object becomes the weather row, so the feed still loads.
                setWeatherInfo(JSONObject())
            }
        })
    }

    /**
     * 获取用户信息
     */
    private fun loadUserInfoAction() {
        // When logged out, the nickname on row 0 is cleared and no request is sent.
        if (!isLogin) {
            if (mAdapter!!.data.size > 0) {
                mAdapter!!.getItem(0).put("nickname", "")
                mAdapter!!.notifyItemChanged(0, "upload-data")
            }
            return
        }
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(HttpUrls.USER_INDEX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data = jsonObject!!.getJSONObject("data")
                // The userinfo object under data is passed to setUserInfo.
                val userInfo = data.optJSONObject("userinfo")
                setUserInfo(userInfo)
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(response: JSONObject?) {
            }
        })
    }

    /** 获取动态列表  */
    fun loadDynamicAction() {
        showLoading("")
        val params = HttpParams()
        params.put("token", token)
        params.put("uid", uid)
        // Each page holds 10 items, and the page number comes from mPage.
        params.put("page", mPage)
        params.put("num", 10)
        onPostRequestAction(HttpUrls.INDEX_RECOMMEND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataList = jsonObject!!.optJSONArray("data")
                val dynamicList: MutableList<JSONObject> = ArrayList()
                var i = 0
                // Copies the JSON array into a list of objects, keeping order.
                val count = dataList.length()
                while (i < count) {
                    dynamicList.add(dataList.optJSONObject(i))
                    i++
                }
                setDynamicList(dynamicList)
            }

            override fun onRequestError(response: JSONObject?) {
                // Rolls back the load-more increment so the next attempt asks for the same page;
                // page 1 is never decremented.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both spinners are finished whatever the outcome.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * 对某条动态 点赞或者收藏
     * @param position 动态在列表中的位置
     * @param markType 标识赞或收藏
     */
    private fun setStatus(position: Int, markType: Int) {
        // The item is captured now and changed in the callback; position is reused to rebind the
        // row.
        val item = mAdapter!!.getItem(position)
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // type 3 is sent with every mark; other_id is the post id.
        params.put("type", 3)
        params.put("mark", markType) /* 参数mark(1点赞2收藏)  */
        params.put("other_id", item.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                val code = jsonObject!!.optInt("code") /* 200成功  */
                // Only code 200 flips the local flag and count; for example, a liked post with
                // fabulous_num 5 becomes unliked with 4.
                if (code == 200) {
                    if (markType == 1) {
                        val isZan = item.optInt("is_fabulous")
                        val isCount = item.optInt("fabulous_num")
                        if (isZan == 1) {
                            item.put("is_fabulous", 0)
                            item.put("fabulous_num", isCount - 1)
                        } else {
                            item.put("is_fabulous", 1)
                            item.put("fabulous_num", isCount + 1)
                        }
                    } else if (markType == 2) {
                        val isCollection = item.optInt("is_collection")
                        val isCount = item.optInt("collection_num")
                        if (isCollection == 1) {
                            item.put("is_collection", 0)
                            item.put("collection_num", isCount - 1)
                        } else {
                            item.put("is_collection", 1)
                            item.put("collection_num", isCount + 1)
                        }
                    }
                    // Rebinds only the changed row, with the upload-data payload.
                    mAdapter!!.notifyItemChanged(position, "upload-data")
                }
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 分享成功记录
     */
    private fun loadShareSuccessAction() {
        // Records a share on the server with uid and token only; the result is not used.
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(HttpUrls.DYNAMIC_SHARE_RECORD_URL, params, object : IRequestCallback {

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

            }
        })
    }


}
