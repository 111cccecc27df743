/*
 * Shows a paged list of circles in two modes: recommended (mark 1) and nearby (mark 2, which also
 * sends a "city,district" address). The tab listeners switch the mode. Nearby needs a city name,
 * which comes from the user profile or, failing that, from a location fix taken after the location
 * permissions are granted. Every load posts the current page and mode. The callback keeps the page
 * and mode it was sent with, so it can drop late replies and roll back a failed load-more. Page 1
 * replaces the adapter data and later pages append to it. Row clicks expand a dynamic, open
 * details, or join the circle.
 */
package com.wt.friends.ui.circle.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.location.BDLocation
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNSemiBoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.adapter.CircleAdapter
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.helper.LocationHelper
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import org.json.JSONObject

class CircleRecommendAct : ProAct() {
    /**
     * Created in initRecyclerView, so it must not be used before initView has run.
     */
    var mAdapter: CircleAdapter? = null
    /**
     * One-based page number sent as "page". Refresh and tab switches reset it to 1, and load-more
     * increments it before the request is sent.
     */
    var mPage = 1
    /**
     * Mode sent as "mark": 1 is recommended and 2 is nearby.
     */
    var mType = 1
    /**
     * Holds "city,district", for example "A,B". Empty means no location is known yet, which makes
     * the nearby tab locate first.
     */
    var mCityName = ""
    override fun getLayoutId(): Int {
        return R.layout.act_nearby
    }

    override fun initView() {
        setTitle("推荐圈子")
        setLineVisible(View.GONE)
        setBackText("返回")
        setToolBarColor(Color.parseColor("#f2f3f5"))
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_tuijian).setOnClickListener { showRecommendCircleViews() }
        // If a city name is already known, the nearby tab switches at once. Otherwise it locates
        // directly when both permissions are held, or requests them and continues in onGranted or
        // onDenied.
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_nearby).setOnClickListener {
            if (mCityName.isNotEmpty()) {
                showNearbyCircle()
            } else {
                if (isHasPermissions(permissionsGroups)) {
                    startBDLocation()
                } else {
                    hasRequestPermissions(permissionsGroups)
                }
            }
        }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        // The first page loads before the city name is read, because the first load is always in
        // recommended mode and sends no address.
        loadCicleListAction()
        val obj = Apps.getInstance().getUserInfoObj()
        val cityName = obj.optString("city_name")
        val areaName = obj.optString("area_name")
        // The city name is set only when both parts are non-empty, so a profile with a city but no
        // district leaves it empty.
        if (cityName.isNotEmpty() && areaName.isNotEmpty()) {
            mCityName = "$cityName,$areaName"
        }
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code used for every CircleDetailsAct launch. On return, the first
        // page of the current mode reloads whatever the result code is.
        if (requestCode == 8888) {
            mPage = 1
            loadCicleListAction()
        }
    }

    /**
     * 显示推荐圈子视图
     */
    private fun showRecommendCircleViews() {
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_tuijian).setBackgroundResource(R.drawable.base_circle_fill_157de4)
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_tuijian).setTextColor(Color.parseColor("#ffffff"))
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_nearby).setBackgroundResource(R.drawable.base_circle_fill_white)
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_nearby).setTextColor(Color.parseColor("#333333"))
        // Page and mode change before loading. Any reply still in flight for the nearby mode then
        // fails the page/type check in the callback and is discarded.
        mPage = 1
        mType = 1
        loadCicleListAction()
    }

    /**
     * 显示附近圈子视图
     */
    private fun showNearbyCircleViews() {
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_nearby).setBackgroundResource(R.drawable.base_circle_fill_157de4)
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_nearby).setTextColor(Color.parseColor("#ffffff"))
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_tuijian).setBackgroundResource(R.drawable.base_circle_fill_white)
        findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_tuijian).setTextColor(Color.parseColor("#333333"))
    }

    /**
     * 申请权限
     */
    private val permissionsGroups = arrayOf(
        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"
    )

    override fun onGranted(
        permissions: MutableList<String>, all: Boolean
    ) {
        super.onGranted(permissions, all)
        // Location starts even when only some permissions were granted, since the all flag is not
        // checked.
        startBDLocation()
    }

    override fun onDenied(
        permissions: MutableList<String>, never: Boolean
    ) {
        super.onDenied(permissions, never)
        // Offers a shortcut to the app settings page, because the permission request alone cannot
        // grant location after a denial.
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only a tap on confirm opens the app settings; any other click just dismisses
                // without action.
                if (view!!.id == R.id.tv_confirm) {
                    PermissionPageManagement.goToSetting(this@CircleRecommendAct)
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启位置权限，否则可能会影响功能体验")
        dialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }


    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadCicleListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is raised before the request. If the request fails, onRequestError lowers
            // it again, so the next load-more asks for the same page.
            mPage++
            loadCicleListAction()
        }

    }

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                0, 0, Apps.dp2px(10f), Apps.dp2px(10f)
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(
            LinearLayoutManager(
                getContext()
            )
        )
        mAdapter = CircleAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        // The row's JSON is taken by adapter position, and changes made to it in place show up on
        // the next rebind.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val obj = mAdapter!!.getItem(position)
            if (view.id == R.id.linear_status) {
                val dynamicObj = obj.optJSONObject("dynamic")
                // Flips the dynamic's "isOpen" flag, treating a missing flag as false, and then
                // redraws only this row.
                dynamicObj.put("isOpen", !dynamicObj.optBoolean("isOpen", false))
                mAdapter!!.notifyItemChanged(position)
            } else if (view.id == R.id.image_head_quan) {
                val bundle = Bundle()
                bundle.putString("circleId", obj.optString("id"))
                onIntentForResult(
                    CircleDetailsAct::class.java, bundle, 8888
                )
            } else if (view.id == R.id.text_to_circle) {
                // An is_sign of 0 means not joined, so the tap sends a join request. Any other
                // value opens the circle details instead.
                if (obj.optInt("is_sign") == 0) {
                    //加入圈子
                    joinCircleAction(position)
                } else {
                    val bundle = Bundle()
                    bundle.putString("circleId", obj.optString("id"))
                    onIntentForResult(
                        CircleDetailsAct::class.java, bundle, 8888
                    )
                }
            } else if (view.id == R.id.linear_dynamic_all) {
                val dynamicObj = obj.optJSONObject("dynamic")
                val mBundle = Bundle()
                mBundle.putString("id", dynamicObj.optString("dynamic_id"))
                // Opened without a request code, so coming back from the dynamic does not reload
                // the list.
                onIntent(DynamicDetailsAct::class.java, mBundle)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter)
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无圈子"
    }

    /**
     * 展示附近圈子
     */
    private fun showNearbyCircle() {
        showNearbyCircleViews()
        mPage = 1
        mType = 2
        loadCicleListAction()
    }

    /**
     * Each call builds a new LocationHelper. The loading dialog shown here is not closed in this
     * method.
     */
    private fun startBDLocation() {
        showLoading("定位中")
        val action = LocationHelper(this)
        action.setListener { result: BDLocation ->
            HHLog.e("定位结果>>>>>>>>>")
            HHLog.e("获取详细地址信息>>>>>>>>>" + result.addrStr)
            HHLog.e("获取国家>>>>>>>>>" + result.country)
            HHLog.e("获取省份>>>>>>>>>" + result.province)
            val cityName = result.city //获取城市
            HHLog.e("获取城市>>>>>>>>>$cityName")
            val areaName = result.district //获取区县
            HHLog.e("获取区县>>>>>>>>>$areaName")
            HHLog.e("获取街道信息>>>>>>>>>" + result.street)
            HHLog.e("获取adcode>>>>>>>>>" + result.adCode)
            HHLog.e("获取乡镇信息>>>>>>>>>" + result.town)
            // Without both a city and a district, the previous value (possibly empty) is kept, and
            // the nearby list still loads using it.
            if (!cityName.isNullOrEmpty() && !areaName.isNullOrEmpty()) mCityName = "$cityName,$areaName"
            showNearbyCircle()
        }
        action.startClient()
    }

    /**
     * An empty page marks the footer as having no more data on any page. For example, if page 3 is
     * empty, nothing is appended and load-more stops.
     */
    private fun setCircleList(circleList: List<JSONObject>) {
        if (circleList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the data and switches between the list and the empty view; later pages
        // only append.
        if (mPage == 1) {
            mAdapter!!.setData(circleList)
            if (circleList.isEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.VISIBLE)
            } else {
                findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.GONE)
                findViewById<RecyclerView>(R.id.recyclerView).setVisibility(View.VISIBLE)
            }
        } else {
            mAdapter!!.addMoreData(circleList)
        }
    }

    /**
     * 加载推荐圈子
     */
    private fun loadCicleListAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("num", 20)
        params.put("mark", mType)
        if (mType == 2) params.put("address", mCityName)
        // The page and mode are captured when the request is sent, so the callback can tell
        // whether the user has moved on since.
        val page = mPage
        val type = mType
        onPostRequestAction(HttpUrls.INDEX_QUAN_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(
                msg: String?, jsonObject: JSONObject?
            ) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                // A stale reply is ignored after the refresh indicator stops. For example, if the
                // user is waiting on recommended page 2 and switches to nearby (page 1, mode 2),
                // the late reply for page 2, mode 1 is discarded.
                if (page != mPage || type != mType) return
                // A reply without data.circle is handled like an error, so the page rollback also
                // applies.
                val array = jsonObject!!.optJSONObject("data")?.optJSONArray("circle") ?: return onRequestError(jsonObject)
                val list: MutableList<JSONObject> = ArrayList()
                for (i in 0 until array.length()) list.add(array.optJSONObject(i))
                setCircleList(list)
            }

            // Ends both the refresh and the load-more animations, since the callback does not
            // track which of the two started the request.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Rolls back only a load-more that is still current. For example, if page 3 fails
                // while still on mode 1, mPage returns to 2, while a failed page 1 stays at 1.
                if (page > 1 && page == mPage && type == mType) mPage--
            }
        })
    }

    /**
     * 加入圈子
     */
    private fun joinCircleAction(position: Int) {
        // The row is read at tap time, and the same object is updated in place when the join
        // succeeds.
        val obj = mAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("circle_id", obj.optString("id"))
        onPostRequestAction(HttpUrls.CIRCLE_JOIN_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(
                msg: String?, jsonObject: JSONObject?
            ) {
                showToast(msg)
                // Marking the row as joined makes the next tap on its button open details instead
                // of joining again. The broadcast lets other screens refresh.
                obj.put("is_sign", 1)
                mAdapter!!.notifyItemChangedWrapper(position)
                sendRefreshCircleBroadcast()
            }

            // A failed join leaves the row unchanged, so the user can tap again.
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
