/*
 * Shows the current weather, a forecast and life-index rows for one city, chosen first from the
 * device location and then, if the user wants, from a province–city picker. On start, initData
 * requests the region tree and, once location permission is held, starts a location lookup. The
 * located or picked city name, with 省 and 市 removed, is posted to the weather endpoint by
 * loadWeatherAction. The response goes to setWeatherInfo, which fills the header views and hands
 * rows to the two adapters. getZoneListAction fills the region lists asynchronously and shares
 * them with the picker, which is built on the first tap of the address bar and reused after that.
 */
package com.wt.friends.ui.home.act

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.location.BDLocation
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.BasePickerView
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.wt.friends.R
import com.wt.friends.bean.AddressInfoPO
import com.wt.friends.bean.PCACodePO
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.home.adapter.WeatherAdapter
import com.wt.friends.ui.home.adapter.WeatherLifeAdapter
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.TimeUtils
import com.wt.friends.utils.UtilBlueEye
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.helper.LocationHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in instance fields: the two adapters, the lazily built picker, and the region
 * lists with the ids of the last selection.
 */
class WeatherAct : ProAct() {
    /**
     * Null until showOptionsDialog builds the picker for the first time; later taps on the address
     * bar show this same instance again.
     */
    var pvCityPickerView: OptionsPickerView<*>?=null
    var mAdapter: WeatherAdapter? = null
    var mLifeAdapter: WeatherLifeAdapter? = null
    private val permissionsGroups = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Parallel to LIFE_ICON_ARRAY and to the index-to-key mapping in setWeatherInfo, so index 0
     * pairs the first title, the first icon and the "chuanyi" object. All three must keep the same
     * order and length.
     */
    val LIFE_ARRAY=ArrayList<String>(listOf("穿衣指数：","洗车指数：","感冒指数：","过敏："))
    val LIFE_ICON_ARRAY=ArrayList<Int>(listOf(R.mipmap.pic_weather_chuanyi_icon,R.mipmap.pic_weather_xiche_icon,R.mipmap.pic_weather_ganmao_icon,R.mipmap.pic_weather_guomin_icon))



    override fun getLayoutId(): Int {
        return R.layout.act_weather
    }

    override fun initView() {
        // The toolbar is hidden and the title bar sits under the status bar, so top padding equal
        // to the status bar height pushes its content below it.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        setToolBarVisible(false)
        initRecyclerView()
        initLifeRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.linear_address).setOnClickListener {
            // show() returns Unit, which is not null, so the elvis branch runs only while no
            // picker has been built yet.
            pvCityPickerView?.run {
                show()
            }?:showOptionsDialog(provinceItems, cityItems, areaItems)
        }
    }
    
    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = WeatherAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    fun initLifeRecyclerView() {
        findViewById<RecyclerView>(R.id.rvLife).layoutManager = LinearLayoutManager(context)
        mLifeAdapter = WeatherLifeAdapter(findViewById<RecyclerView>(R.id.rvLife))
        mLifeAdapter!!.setOnItemChildClickListener { parent, childView, position ->
        }
        findViewById<RecyclerView>(R.id.rvLife).adapter = mLifeAdapter
    }


    /**
     * The zone list request starts before location so the picker data is loading while the user is
     * still answering the permission prompt.
     */
    override fun initData() {
        getZoneListAction()
        if (isHasPermissions(permissionsGroups)) {
            startBDLocation()
        } else {
            hasRequestPermissions(permissionsGroups)
        }
    }


    /**
     * Location starts here only when it was not already allowed in initData.
     */
    override fun onGranted(permissions: List<String?>?, all: Boolean) {
        super.onGranted(permissions, all)
        startBDLocation()

    }

    /**
     * On denial, a dialog lets the user open system settings. Only the confirm button leads to the
     * settings page.
     */
    override fun onDenied(permissions: List<String?>?, never: Boolean) {
        super.onDenied(permissions, never)
        var permissionDialog= TipsDialog(context, object :TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id== R.id.tv_confirm){
                    PermissionPageManagement.goToSetting(this@WeatherAct)
                }
            }
        })
        permissionDialog.show()
        permissionDialog.setTipsTitle("温馨提示")
        permissionDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启位置权限，否则可能会影响功能体验")
        permissionDialog.setConfirmText("去设置",Color.parseColor("#2679C5"))
        permissionDialog.setCancelText("取消",Color.parseColor("#131313"))
    }


/**
 * Starts a location client whose callback sets the city label and loads the weather. A loading
 * indicator is shown first.
 */
private fun startBDLocation() {
    showLoading("定位中")
    val locationHelper = LocationHelper(this)
    locationHelper.setListener { location: BDLocation ->
        HHLog.e("定位结果>>>>>>>>>")
        HHLog.e("获取详细地址信息>>>>>>>>>" + location.addrStr)
        HHLog.e("获取国家>>>>>>>>>" + location.country)
        HHLog.e("获取省份>>>>>>>>>" + location.province)
        val city = location.city
        HHLog.e("获取城市>>>>>>>>>$city")
        HHLog.e("获取区县>>>>>>>>>" + location.district)
        HHLog.e("获取街道信息>>>>>>>>>" + location.street)
        HHLog.e("获取adcode>>>>>>>>>" + location.adCode)
        HHLog.e("获取乡镇信息>>>>>>>>>" + location.town)
        // With no city from the location result, Beijing is used. For example, "杭州市" has no 省 and
        // becomes "杭州" once every 市 is removed below. replace drops every occurrence, not only a
        // trailing one.
        val s = if (city == null || city.isEmpty()) "北京" else city
        var s1 = if (s.contains("省")) s.replace("省", "") else s
        if (s1.contains("市")) s1 = s1.replace("市", "")
        findViewById<MediumTextView>(R.id.text_city).setText(s1)
        loadWeatherAction(s1)
    }
    locationHelper.startClient()
}

/**
 * Filled only by getZoneListAction, and always appended together: provinceItems[i] owns
 * cityItems[i], and cityItems[i][j] owns areaItems[i][j]. This index alignment is what lets the
 * picker's option indices address all three lists.
 */
var provinceItems: MutableList<AddressInfoPO> = ArrayList()
/**
 * -1 means nothing is picked. The picker callback resets all three ids to -1 before setting the
 * levels that exist.
 */
var mProvinceId: Int = -1
var cityItems: MutableList<MutableList<AddressInfoPO>> = ArrayList()
var mCityId: Int = -1
var areaItems: MutableList<MutableList<MutableList<AddressInfoPO>>> = ArrayList()
var mCountyId: Int = -1



private fun showOptionsDialog(
    provinceItems: MutableList<AddressInfoPO>,
    cityItems: MutableList<MutableList<AddressInfoPO>>,
    areaItems: MutableList<MutableList<MutableList<AddressInfoPO>>>
) {
    // The region lists stay empty until the zone list response arrives, so a tap before then only
    // shows a toast and builds no picker.
    if (provinceItems.size == 0) {
        showToast("请稍等...")
        return
    }
    val pvCityPickerView: OptionsPickerView<AddressInfoPO> = OptionsPickerBuilder(context) {
            options1: Int, options2: Int, option3: Int, v: View? ->
        mProvinceId = -1
        mCityId = -1
        mCountyId = -1
        var name: String = ""
        var countyName = ""
        // Each level is read only when the level above has entries. The size checks on cityItems
        // and areaItems keep a province without cities, or a city without areas, from indexing
        // past the end.
        if (provinceItems.size>0) {
            mProvinceId = provinceItems[options1].id
            name = provinceItems[options1].name
        }
        if (cityItems[options1].size>0) {
            mCityId = cityItems[options1].get(options2).id
            countyName=cityItems[options1].get(options2).name
            name = name + " " + cityItems[options1].get(options2).name
        }
        if (areaItems[options1].size>options2 && areaItems[options1][options2].size>0) {
            mCountyId = areaItems[options1][options2].get(option3).id
            name =
                name + " " + areaItems[options1][options2].get(option3).name
        }
        // countyName holds the city-level name, not a county. It is cleaned the same way as the
        // located city before the weather request, so both paths send names in the same form.
        if (countyName.contains("省")){
            countyName=countyName.replace("省","")
        }
        if (countyName.contains("市")){
            countyName=countyName.replace("市","")
        }
        findViewById<MediumTextView>(R.id.text_city).setText(countyName)
        loadWeatherAction(countyName)

    }
        .setLayoutRes(R.layout.pickerview_custom_options) { v -> //对自定义布局的处理
            val tvText = v.findViewById<TextView>(R.id.tv_text)
            tvText.setText("选择城市")
            val ivCancle = v.findViewById<TextView>(R.id.iv_cancel)
            // These handlers read the field, not the local, because the local does not exist yet
            // when this layout callback is declared. The field is assigned right after build(),
            // before any click can occur.
            ivCancle.setOnClickListener { this@WeatherAct.pvCityPickerView!!.dismiss() }
            val tvSubmit = v.findViewById<TextView>(R.id.tv_ok)
            tvSubmit.setOnClickListener {
                // returnData passes the wheels' current indices to the selection callback above.
                // dismiss then closes the picker.
                this@WeatherAct.pvCityPickerView!!.returnData()
                this@WeatherAct.pvCityPickerView!!.dismiss()
            }
        }
        .isDialog(true)
        .setOutSideCancelable(false)
        .setContentTextSize(25)
        .setLineSpacingMultiplier(2.5f)
        .setTextXOffset(40, 40, 40)
        .isCenterLabel(false)
        .setTextColorCenter(Color.parseColor("#2679C5"))
        .setTextColorOut(Color.parseColor("#999999"))
        .isAlphaGradient(true)
        .setItemVisibleCount(5)
        .setDividerColor(ContextCompat.getColor(mContext, R.color.transparent))
        .build<AddressInfoPO>()
    // The field is stored before the picker is shown, so the cancel and confirm handlers can reach
    // it.
    this.pvCityPickerView=pvCityPickerView
    showDateDialog(this.pvCityPickerView)
    // Only province and city columns are supplied, so the picker shows two levels. areaItems is
    // read only by the selection callback.
    pvCityPickerView.setPicker(provinceItems, cityItems)
}



/**
 * Styles the picker as a bottom sheet and then shows it. The layout params span the full width,
 * are anchored at the bottom, and have no side margins.
 */
private fun showDateDialog(pvCityPickerView: BasePickerView?) {
    val mDialog = pvCityPickerView!!.dialog
    val params: FrameLayout.LayoutParams? = mDialog?.run {
        FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
    }
    params!!.leftMargin = 0
    params.rightMargin = 0
    pvCityPickerView.dialogContainerLayout.layoutParams = params
    mDialog?.run {
        val window: Window? = getWindow()
        if (window != null) {
            // When the eye-protection setting is on, the window gets a tinted foreground. When it
            // is off, color stays 0, and a ColorDrawable of 0 is fully transparent.
            val isOpen= SPUtils.get(Configs.BaseKey.IS_OPEN_EYE,false) as Boolean
            var color=0
            if (isOpen){
                color=UtilBlueEye().calculateFilterColor(30)
            }
            window.decorView.foreground= ColorDrawable(color)
            window.setBackgroundDrawableResource(R.color.transparent)
            window.setWindowAnimations(R.style.picker_view_slide_anim)
            window.setGravity(Gravity.BOTTOM)
            // Dims the activity behind the sheet to 30 percent.
            window.setDimAmount(0.3.toFloat())
        }
    }
    pvCityPickerView.show()
}

/**
 * Fills the screen from the weather response's data object. The city label is replaced with the
 * server's city name, and the date line uses the device clock, not a value from the response.
 */
@Throws(JSONException::class)
fun setWeatherInfo(dataObj: JSONObject) {
    findViewById<MediumTextView>(R.id.text_city).text = dataObj.optString("city")
    val realtimeObj = dataObj.optJSONObject("realtime")
    findViewById<MediumTextView>(R.id.text_time).text =
        TimeUtils.longTimeToString(
            System.currentTimeMillis() / 1000,
            "yyyy-MM-dd"
        ) + " " + TimeUtils.getWeekByDateStr(
            TimeUtils.longTimeToString(
                System.currentTimeMillis() / 1000,
                "yyyy-MM-dd"
            )
        )
    findViewById<SourceHanSerifCNBoldTextView>(R.id.text_temperature).setText(
        realtimeObj.optString("temperature") + "°"
    )
    findViewById<MediumTextView>(R.id.text_weather).setText(realtimeObj.optString("info"))
    val futureArray = dataObj.optJSONArray("future")
    val datasList = ArrayList<JSONObject>()
    var temperatureObj:JSONObject?=null
    // Every future entry becomes an adapter row. The first one also supplies today's high and low.
    for (i in 0 until futureArray.length()) {
        datasList.add(futureArray.optJSONObject(i))
        if (i==0){
            temperatureObj=futureArray.optJSONObject(i)
        }
    }
    mAdapter!!.setData(datasList)
    var temperature=temperatureObj!!.optString("temperature")
    // Expects "low/high". For example, "12/20" shows 最高20 and 最低12℃. The format needs at least one
    // future entry and a slash in its temperature.
    findViewById<MediumTextView>(R.id.text_weather_range).setText("最高${temperature.split("/")[1]}\t\t\t最低${temperature.split("/")[0]}℃")
    val lifeObj = dataObj.optJSONObject("life")
    // Without a life object, the forecast and header stay filled and the life list keeps its
    // previous rows.
    if (lifeObj==null){
        return
    }
    val infoList=ArrayList<JSONObject>()
    for (i in 0 until LIFE_ARRAY.size) {
        var itemObj=JSONObject()
            itemObj.put("resId",LIFE_ICON_ARRAY[i])
            itemObj.put("typeTitle",LIFE_ARRAY[i])
        var childInfoObj:JSONObject?=null
        when(i){
            0-> childInfoObj=lifeObj.optJSONObject("chuanyi")
            1-> childInfoObj=lifeObj.optJSONObject("xiche")
            2-> childInfoObj=lifeObj.optJSONObject("ganmao")
            3-> childInfoObj=lifeObj.optJSONObject("guomin")
        }
        // Each row carries the icon resource, the title, and the index value ("v") and description
        // ("des") copied from the matching life sub-object.
        itemObj.put("v",childInfoObj!!.optString("v"))
        itemObj.put("des",childInfoObj!!.optString("des"))
        infoList.add(itemObj)
    }
    mLifeAdapter!!.setData(infoList)
}



/**
 * Posts the city name to the weather endpoint. On success the data object goes to setWeatherInfo.
 * Error and finish callbacks do nothing, so a failed request leaves the screen unchanged.
 */
private fun loadWeatherAction(city: String) {
    val params = HttpParams()
    params.put("city", city)
    onPostRequestAction(HttpUrls.GET_WEATHER_URL, params, object : IRequestCallback {
        override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
            val dataObj = resObj!!.optJSONObject("data")
            setWeatherInfo(dataObj)
        }

        override fun onRequestError(resObj: JSONObject?) {}
        override fun onRequestFinish() {}
    })
}


/**
 * Fetches the full region tree once and flattens it into the three aligned picker lists. Lists are
 * only appended to and never cleared, so each call adds another full copy.
 */
private fun getZoneListAction() {
    // 处理省市县区数据
    val params = HttpParams()
    onPostRequestAction(HttpUrls.ZONE_LIST_URL, params, object : IRequestCallback {
        override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
            val pcaCodeList: List<PCACodePO> = Gson().fromJson<List<PCACodePO>>(
                resObj!!.getString("data"),
                object : TypeToken<List<PCACodePO>>() {}.type
            )
            // For each province, content collects its cities and cc collects one area list per
            // city, in the same order, so cc[j] holds the areas of content[j].
            for (pcaGroupByProvince in pcaCodeList) {
                val content: MutableList<AddressInfoPO> = ArrayList()
                val ccList = pcaGroupByProvince.two_list
                val cc: MutableList<MutableList<AddressInfoPO>> = ArrayList()
                for (ccGroupByProvince in ccList) {
                    content.add(
                        AddressInfoPO(
                            ccGroupByProvince.id,
                            ccGroupByProvince.shortname,
                            ccGroupByProvince.name,
                            ccGroupByProvince.mergename
                        )
                    )

                    val acList = ccGroupByProvince.three_list
                    val ac: MutableList<AddressInfoPO> = ArrayList()
                    for (ac0 in acList) {
                        ac.add(ac0)
                    }
                    cc.add(ac)
                }
                // The province is appended together with its city and area lists, which keeps
                // index i the same across provinceItems, cityItems and areaItems.
                provinceItems.add(
                    AddressInfoPO(
                        pcaGroupByProvince.id,
                        pcaGroupByProvince.shortname,
                        pcaGroupByProvince.name,
                        pcaGroupByProvince.mergename
                    )
                )
                cityItems.add(content)
                areaItems.add(cc)
            }
        }

        override fun onRequestError(resObj: JSONObject?) {}
        override fun onRequestFinish() {}
    })
}
}
