/*
 * Collects a recipient name, mobile number, street address and a province/city/county choice, then
 * posts them to one of two exchange endpoints chosen by an intent extra. On start the confirm
 * button is disabled and the zone list is requested; the response fills three parallel lists
 * (provinces, cities per province, counties per city) indexed the same way the picker reports
 * positions. Tapping the city field builds a three-level picker once and reuses it later, and it
 * does nothing until the zone list has arrived. Each text change and each picker close re-runs the
 * check that enables confirm only when all three fields are non-empty and all three ids are set. A
 * successful exchange shows the server message, then finishes with a result code.
 */
package com.wt.friends.ui.home.act

import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.BasePickerView
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.bean.AddressInfoPO
import com.wt.friends.bean.PCACodePO
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import org.json.JSONObject

class ExchangeAddressAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_exchange_address;
    }

    override fun initView() {
        setTitle("填写收货地址")
        setBackText("返回")
        setToolBarColor(Color.parseColor("#F2F3F5"))
    }

    override fun initListener() {
        // Nothing opens while provinceItems is empty. The first tap after loading builds the
        // picker through showOptionsDialog, and later taps reopen the same instance, so the wheels
        // keep the last positions.
        findViewById<MediumTextView>(R.id.text_city).setOnClickListener {
            if (provinceItems.isEmpty()) {
                return@setOnClickListener
            }
            if (pvCityPickerView == null) {
                showOptionsDialog(provinceItems, cityItems, areaItems)
            } else {
                pvCityPickerView!!.show()
            }
        }
        // Each field gets its own watcher, and every edit calls onCheckConfirmStatus, so the
        // button state follows typing.
        findViewById<MediumEditView>(R.id.edit_name).addTextChangedListener(mTextWather(this@ExchangeAddressAct))
        findViewById<MediumEditView>(R.id.edit_mobile).addTextChangedListener(mTextWather(this@ExchangeAddressAct))
        findViewById<MediumEditView>(R.id.edit_address).addTextChangedListener(mTextWather(this@ExchangeAddressAct))
        findViewById<MediumButton>(R.id.text_confirm).setOnClickListener {
            // Only length is checked: a trimmed number of 10 characters is rejected with a toast,
            // while 11 or more characters go on to the request unchanged.
            if (getEditMobile().length < 11) {
                showToast("手机号码有误，请重新输入！")
                return@setOnClickListener
            }
            showLoading("")
            onExchangeAction()
        }
    }

    override fun initData() {
        // This runs before any data exists, and all ids start at -1, so the button starts disabled
        // with the grey background.
        onCheckConfirmStatus()
        getZoneListAction()
    }

    private fun onCheckConfirmStatus() {
        if (isClick()) {
            findViewById<MediumButton>(R.id.text_confirm).isEnabled = true
            findViewById<MediumButton>(R.id.text_confirm).setBackgroundResource(R.drawable.base_radius_fill_2971ff_10)
        } else {
            findViewById<MediumButton>(R.id.text_confirm).isEnabled = false
            findViewById<MediumButton>(R.id.text_confirm).setBackgroundResource(R.drawable.base_radius_fill_eaeaea_11)
        }
    }

    private fun isClick(): Boolean {
        // -1 marks an unset id. The fields are trimmed, so text that is only whitespace counts as
        // empty.
        return (getEditName().isNotEmpty() && getEditMobile().isNotEmpty() && getEditAddress().isNotEmpty() && mProvinceId != -1 && mCityId != -1 && mCountyId != -1);
    }

    private fun getGoodsId(): String {
        // If the extras or the key are missing, the result is "", and that empty value is still
        // sent as the product or prize id.
        return intent.extras?.getString("goodsId", "") ?: ""
    }

    private fun getReceiveType(): Int {
        // Defaults to 1, which selects the score exchange in onExchangeAction; any other value
        // selects the sign exchange.
        return intent.extras?.getInt("receiveType", 1) ?: 1
    }

    private fun getEditName(): String {
        return findViewById<MediumEditView>(R.id.edit_name).text.toString().trim()
    }

    private fun getEditMobile(): String {
        return findViewById<MediumEditView>(R.id.edit_mobile).text.toString().trim()
    }

    private fun getEditAddress(): String {
        return findViewById<MediumEditView>(R.id.edit_address).text.toString().trim()
    }


    /**
     * Created on the first city tap and kept afterwards; the layout click handlers inside the
     * picker dereference it.
     */
    var pvCityPickerView: OptionsPickerView<*>? = null

    /**
     * Parallel lists: provinceItems[i] is province i, cityItems[i][j] is its city j, and
     * areaItems[i][j][k] is county k of that city, so picker positions index them directly.
     */
    var provinceItems: MutableList<AddressInfoPO> = ArrayList()
    var mProvinceId: Int = -1

    var cityItems: MutableList<List<AddressInfoPO>> = ArrayList()
    var mCityId = -1

    var areaItems: MutableList<List<List<AddressInfoPO>>> = ArrayList()
    var mCountyId = -1

    /**
     * 显示三级联动选择地址。
     */
    private fun showOptionsDialog(
        provinceItems: MutableList<AddressInfoPO>,
        cityItems: MutableList<List<AddressInfoPO>>,
        areaItems: MutableList<List<List<AddressInfoPO>>>
    ) {
        // isDialog(true) makes the picker live in its own dialog, which showDateDialog then
        // positions at the bottom of the screen.
        val view = OptionsPickerBuilder(context,
            OnOptionsSelectListener { options1, option2, options3, v ->
                //返回的分别是三个级别的选中位置
                mProvinceId = -1
                // All ids are reset before reading positions, so no earlier selection survives; a
                // level whose list is empty stays -1 and keeps confirm disabled.
                mCityId = -1
                mCountyId = -1
                var mArea = ""
                if (provinceItems.size > 0) {
                    mProvinceId = provinceItems[options1].id
                    mArea +=  provinceItems[options1].name
                }
                // For a province with no cities, the city id stays -1 and the text shows only the
                // province.
                if (cityItems[options1].size > 0) {
                    mCityId = cityItems[options1][option2].id
                    mArea = mArea+" "+ cityItems[options1][option2].name
                }
                // Checks both the city position and the county list; e.g. positions (0,2,1) with
                // areaItems[0] of size 2 leave the county at -1, and the text shows only the
                // province and city.
                if (areaItems[options1].size > option2 && areaItems[options1][option2].isNotEmpty()) {
                    mCountyId = areaItems[options1][option2][options3].id
                    mArea = mArea+" "+areaItems[options1][option2][options3].name
                }
                // Names are joined by single spaces, in order: province, city, county.
                findViewById<MediumTextView>(R.id.text_city).text = mArea
            })
            .setLayoutRes(R.layout.pickerview_custom_options) { v ->
                v.findViewById<TextView>(R.id.text_title).text = "更改所在城市"
                // Closing here skips returnData, so the select listener does not run and the
                // previous ids and text stay.
                v.findViewById<TextView>(R.id.pickerview_content).setOnClickListener{
                    pvCityPickerView!!.dismiss()
                    onCheckConfirmStatus()
                }
                v.findViewById<TextView>(R.id.pickerview_bottom_right_tv).setOnClickListener{ //确定
                    // returnData fires the OnOptionsSelectListener above with the current wheel
                    // positions, updating ids and text before the enable check runs.
                    pvCityPickerView!!.returnData()
                    pvCityPickerView!!.dismiss()
                    onCheckConfirmStatus()
                }
            }
            .isDialog(true)
            .setOutSideCancelable(false)
            .setContentTextSize(25) //设置滚轮文字大小
            .setLineSpacingMultiplier(2.5f) //设置两横线之间的间隔
            .setTextXOffset(40, 40, 40)
            .isCenterLabel(false)
            .setTextColorCenter(Color.parseColor("#2679C5"))  //中心的字体颜色
            .setTextColorOut(Color.parseColor("#999999"))     //两处文字颜色
            .isAlphaGradient(true) //设置两侧字体是否显示渐变
            .setItemVisibleCount(5)
            .setDividerColor(ContextCompat.getColor(mContext, R.color.transparent))
            .build<AddressInfoPO>()
        // Stored before showing, because the click handlers set up in setLayoutRes reach the
        // picker through this field.
        pvCityPickerView = view
        showDateDialog(view)
        // The wheels are filled from the same three lists the select listener indexes, keeping
        // positions and ids aligned.
        view.setPicker(provinceItems, cityItems, areaItems)
    }

    /**
     * 以底部弹出的方式显示滚轮选择器对话框
     */
    private fun showDateDialog(pvCityPickerView: BasePickerView) {
        val dialog = pvCityPickerView.dialog
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply {
                this.gravity = (Gravity.BOTTOM)
                this.leftMargin = 0
                this.rightMargin = 0
            }
        // The content is stretched to full width with no side margins and pinned to the bottom of
        // the dialog.
        pvCityPickerView.dialogContainerLayout.layoutParams = layoutParams
        dialog.window?.apply {
            this.setWindowAnimations(R.style.picker_view_slide_anim)
            this.setGravity(Gravity.BOTTOM)
            // The slide animation, bottom gravity and a 30% dim behind the sheet.
            this.setDimAmount(0.3f)
        }
        pvCityPickerView.show()
    }

    /**
     * 获取地址方法。
     */
    private fun getZoneListAction() {
        // No uid or token is sent; the zone list is requested with empty params.
        onPostRequestAction(
            HttpUrls.ZONE_LIST_URL,
            HttpParams(),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    val gson = Gson()
                    // "data" holds a JSON array string of provinces; each has two_list cities, and
                    // each city has three_list counties.
                    val arr = gson.fromJson<MutableList<PCACodePO>>(
                        resObj!!.getString("data"),
                        object : TypeToken<MutableList<PCACodePO>>() {}.type
                    )
                    //添加Json里面的地址数据。
                    arr.forEach { po ->
                        val shortCityList = mutableListOf<AddressInfoPO>()
                        // Per province, the city list and the per-city county lists are built in
                        // the same loop, so city j always lines up with county list j.
                        val shortCountyList = mutableListOf<List<AddressInfoPO>>()
                        po.two_list.forEach { medium ->
                            shortCityList.add(
                                AddressInfoPO(
                                    medium.id,
                                    medium.shortname,
                                    medium.name,
                                    medium.mergename
                                )
                            )
                            val cityList = mutableListOf<AddressInfoPO>()
                            medium.three_list.forEach {
                                cityList.add(it)
                            }
                            shortCountyList.add(cityList)
                        }
                        // Appends to the shared lists; the request is issued only from initData,
                        // once per activity start.
                        provinceItems.add(AddressInfoPO(po.id, po.shortname, po.name, po.mergename))
                        cityItems.add(shortCityList)
                        areaItems.add(shortCountyList)
                    }
                }

                // Error and finish callbacks are empty, so on failure the lists stay empty and the
                // city field never opens.
                override fun onRequestError(resObj: JSONObject?) {
                }

                override fun onRequestFinish() {
                }
            }
        )
    }

    private fun onExchangeAction() {
        // uid and token come from the base activity; the ids are sent as the ints chosen in the
        // picker.
        val httpParams = HttpParams().apply {
            this.put("uid", getUid())
            this.put("token", getToken())
            this.put("name", getEditName())
            this.put("mobile", getEditMobile())
            this.put("province_id", mProvinceId)
            this.put("city_id", mCityId)
            this.put("area_id", mCountyId)
            this.put("address", getEditAddress())
        }
        val url: String
        // The goods id goes under a different key for each endpoint: score_product_id for type 1,
        // prize_id otherwise.
        if (getReceiveType() == 1) {
            url = HttpUrls.SCORE_EXCHANGE_URL
            httpParams.put("score_product_id", getGoodsId())
        } else {
            url = HttpUrls.SIGN_EXCHANGE_URL
            httpParams.put("prize_id", getGoodsId())
        }
        onPostRequestAction(
            url,
            httpParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    showToast(msg)
                    // The toast is shown first; 500 ms later the activity sets result code 7777
                    // for the caller and closes.
                    Handler().postDelayed({
                        setResult(7777)
                        finish()
                    }, 500)
                }

                override fun onRequestError(response: JSONObject?) {
                }

                override fun onRequestFinish() {
                }
            }
        )
    }

    /**
     * Holds the activity so that afterTextChanged can call its private check; the other two
     * callbacks do nothing.
     */
    class mTextWather(act: ExchangeAddressAct) : TextWatcher {

        var mAct: ExchangeAddressAct =
            act

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            mAct.onCheckConfirmStatus()
        }

    }
}
