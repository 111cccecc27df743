/*
 * Screen for entering a delivery address (recipient name, phone, three-level region and street
 * address), which it posts to the mall address endpoint. When the intent carries an "addressInfo"
 * JSON string, it prefills the form from it and sends that address's id, so the same screen edits
 * an existing address. initData loads the region list in the background, and tapping the region
 * row opens the three-stage picker, fetching the list first if it is still empty. The picker
 * callback, the default toggles and a shared text watcher all call checkSubmitAction to keep the
 * submit button's enabled state current.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import cn.bingoogolapple.badgeview.BGABadgeImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.CityThreeStageDialog
import org.json.JSONObject

/**
 * 添加收货地址
 */
class UserAddressAddAct : ProAct() {

    /**
     * Region tree from the city endpoint. It is created empty in initView and refilled on each
     * successful load, so an empty list means no data has arrived yet.
     */
    private var mCityList: ArrayList<JSONObject>? = null
    /**
     * Each selection holds at least "name" and "id". Both places that assign them (the picker
     * callback and initData) set all three together, so a non-null province means city and area
     * are set too.
     */
    private var mSelectProvinceObj: JSONObject? = null
    private var mSelectCityObj: JSONObject? = null
    private var mSelectAreaObj: JSONObject? = null

    /**
     * 1 marks the address as default and 0 does not. A new address starts as default; when
     * editing, this is overwritten from the "default" field and sent unchanged on submit.
     */
    private var isDefault = 1
    private var mCityDialog: CityThreeStageDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.act_user_address_add
    }

    override fun initView() {
        setTitle("添加收货地址")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#F8F8F9"), true)

        // The region click handler and the load callback dereference this list with !!, so it must
        // exist before either runs.
        mCityList = ArrayList()
    }

    override fun initListener() {
        this.findViewById<LinearLayout>(R.id.rvClickAddress).setOnClickListener {
            // An empty list means the silent load from initData has not filled it. Loading again
            // with isShow true opens the picker once the response arrives.
            if (mCityList!!.size == 0) {
                loadCityListAction(true)
            } else {
                showCityDialog()
            }
        }

        this.findViewById<LinearLayout>(R.id.layoutCheckAddr).setOnClickListener {
            isDefault = 1
            checkDefaultAddress()
        }

        this.findViewById<LinearLayout>(R.id.layoutNoCheckAddr).setOnClickListener {
            isDefault = 0
            checkDefaultAddress()
        }

        // One watcher serves all three fields, so an edit in any of them re-evaluates the submit
        // button.
        this.findViewById<MediumEditView>(R.id.editName).addTextChangedListener(ITextChangedListener)
        this.findViewById<MediumEditView>(R.id.editMobile).addTextChangedListener(ITextChangedListener)
        this.findViewById<MediumEditView>(R.id.editAddress).addTextChangedListener(ITextChangedListener)

        // These checks repeat checkSubmitAction's conditions in the same order and stop at the
        // first missing value with a toast naming it.
        this.findViewById<BoldTextView>(R.id.btvSubmit).setOnClickListener {

            if (this.findViewById<MediumEditView>(R.id.editName).text.toString().isEmpty()) {
                showToast("请输入收货人姓名")
                return@setOnClickListener
            }

            if (this.findViewById<MediumEditView>(R.id.editMobile).text.toString().isEmpty()) {
                showToast("请输入联系电话")
                return@setOnClickListener
            }

            if (mSelectProvinceObj == null) {
                showToast("点击选择所在地区")
                return@setOnClickListener
            }

            if (this.findViewById<MediumEditView>(R.id.editAddress).text.toString().isEmpty()) {
                showToast("请输入详细地址")
                return@setOnClickListener
            }

            onSubmitAction()
        }
    }

    override fun initData() {
        // getAddressInfo parses the extra again on each call; a non-null result means edit mode.
        if (getAddressInfo() != null) {
            val addressInfo = getAddressInfo()
            this.findViewById<MediumEditView>(R.id.editName).setText(addressInfo!!.optString("name"))
            this.findViewById<MediumEditView>(R.id.editMobile).setText(addressInfo.optString("mobile"))
            this.findViewById<MediumTextView>(R.id.mtvAddrText).text = addressInfo.optString("region")
            this.findViewById<MediumEditView>(R.id.editAddress).setText(addressInfo.optString("address"))

            // The selections are rebuilt with only "name" and "id", the keys onSubmitAction reads.
            // An edit that skips the picker therefore resubmits the stored region ids.
            mSelectProvinceObj = JSONObject()
            mSelectProvinceObj!!.put("name", addressInfo.optString("province_text"))
            mSelectProvinceObj!!.put("id", addressInfo.optString("province"))

            mSelectCityObj = JSONObject()
            mSelectCityObj!!.put("name", addressInfo.optString("city_text"))
            mSelectCityObj!!.put("id", addressInfo.optString("city"))

            mSelectAreaObj = JSONObject()
            mSelectAreaObj!!.put("name", addressInfo.optString("area_text"))
            mSelectAreaObj!!.put("id", addressInfo.optString("area"))

            // optInt yields 0 when "default" is missing, so such an address shows as not default.
            isDefault = addressInfo.optInt("default")
        }

        // This runs in both modes so the toggle images and the button state match isDefault and
        // any prefilled text.
        checkDefaultAddress()

        // With isShow false the list fills silently, so a later tap on the region row opens the
        // picker at once.
        loadCityListAction(false)
    }

    /**
     * Only one toggle image shows the checked resource at a time. The button is then rechecked,
     * although isDefault is not one of its conditions.
     */
    private fun checkDefaultAddress() {
        if (isDefault == 1) {
            this.findViewById<BGABadgeImageView>(R.id.imgAddrCheck).setImageResource(R.mipmap.mall_addr_default_check)
            this.findViewById<BGABadgeImageView>(R.id.imgAddrNoCheck).setImageResource(R.mipmap.mall_addr_default)
        } else {
            this.findViewById<BGABadgeImageView>(R.id.imgAddrCheck).setImageResource(R.mipmap.mall_addr_default)
            this.findViewById<BGABadgeImageView>(R.id.imgAddrNoCheck).setImageResource(R.mipmap.mall_addr_default_check)
        }
        checkSubmitAction()
    }

    fun showCityDialog() {
        // The dialog is built once, and setDataList runs only here, after show. Later taps just
        // reshow it with its earlier state.
        if (mCityDialog == null) {
            mCityDialog = CityThreeStageDialog(this, object : CityThreeStageDialog.OnClick {
                override fun onConfirmClick(oneObj: JSONObject, twoObj: JSONObject, threeObj: JSONObject) {

                    mSelectProvinceObj = oneObj
                    mSelectCityObj = twoObj
                    mSelectAreaObj = threeObj

                    // Names are joined with no separator; for example, province "A", city "B" and
                    // area "C" display as "ABC".
                    this@UserAddressAddAct.findViewById<MediumTextView>(R.id.mtvAddrText).text = oneObj.optString("name") + twoObj.optString("name") + threeObj.optString("name")
                    this@UserAddressAddAct.findViewById<MediumTextView>(R.id.mtvAddrText).setTextColor(Color.parseColor("#000000"))

                    checkSubmitAction()
                }
            })
            mCityDialog!!.show()
            mCityDialog!!.setTipsTitle("所在地区")
            mCityDialog!!.setDataList(mCityList!!, 0)
        } else {
            mCityDialog!!.show()
        }
    }

    /**
     * 检查提交按钮是否可用
     */
    fun checkSubmitAction() {
        // Enabled only when name, mobile and address are non-empty and a province is selected. The
        // background drawable switches between the blue and grey fills to match.
        if (this.findViewById<MediumEditView>(R.id.editName).text.toString().isNotEmpty()
            && this.findViewById<MediumEditView>(R.id.editMobile).text.toString().isNotEmpty()
            && mSelectProvinceObj != null
            && this.findViewById<MediumEditView>(R.id.editAddress).text.toString().isNotEmpty()) {
            this.findViewById<BoldTextView>(R.id.btvSubmit).setBackgroundResource(R.drawable.base_radius_fill_2971ff_10)
            this.findViewById<BoldTextView>(R.id.btvSubmit).isEnabled = true
        }  else {
            this.findViewById<BoldTextView>(R.id.btvSubmit).setBackgroundResource(R.drawable.base_radius_fill_dbdbdb_10)
            this.findViewById<BoldTextView>(R.id.btvSubmit).isEnabled = false
        }
    }

    private fun getAddressInfo(): JSONObject? {
        // Returns null only when the intent has no extras at all; otherwise it parses the
        // "addressInfo" string.
        val bundle = this.intent.extras ?: return null
        return JSONObject(bundle.getString("addressInfo"))
    }

    /**
     * 获取省市区接口
     */
    private fun loadCityListAction(isShow: Boolean) {
        val params = HttpParams()
        this.onPostRequestAction(HttpUrls.GET_CITY_URL, params, object : IRequestCallback {
            override fun onRequestError(resObj: JSONObject?) {
            }

            // The response's "data" array replaces the list contents entirely, so repeated loads
            // do not duplicate entries.
            override fun onRequestSuccess(msg: String, resObj: JSONObject?) {
                val dataArray = resObj!!.optJSONArray("data")
                mCityList!!.clear()
                for (index in 0 until dataArray.length()) {
                    mCityList!!.add(dataArray.optJSONObject(index))
                }

                if (isShow) {
                    showCityDialog()
                }
            }
            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 添加收货地址接口
     */
    private fun onSubmitAction() {
        val params = HttpParams()
        params.put("uid", this.getUid())
        params.put("token", this.getToken())
        params.put("name", this@UserAddressAddAct.findViewById<MediumEditView>(R.id.editName).text.toString())
        params.put("mobile", this@UserAddressAddAct.findViewById<MediumEditView>(R.id.editMobile).text.toString())
        // Only the region ids are sent, never the display names.
        params.put("province", mSelectProvinceObj!!.optString("id"))
        params.put("city", mSelectCityObj!!.optString("id"))
        params.put("area", mSelectAreaObj!!.optString("id"))
        params.put("address", this@UserAddressAddAct.findViewById<MediumEditView>(R.id.editAddress).text.toString())
        params.put("default", isDefault)

        // The stored "id" is the only request field that separates editing an existing address
        // from adding a new one.
        if (getAddressInfo() != null) {
            params.put("id", getAddressInfo()!!.optString("id"))
        }

        this.onPostRequestAction(HttpUrls.GET_MALL_INSERT_ADDRESS, params, object : IRequestCallback {
            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String, resObj: JSONObject?) {
                showToast(msg)
                // After the server message is shown, result code 7777 is set and the screen
                // finishes 500 ms later.
                Handler().postDelayed({
                    this@UserAddressAddAct.setResult(7777)
                    this@UserAddressAddAct.finish()
                }, 500)
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * As a property initializer, this watcher exists from construction, before initListener
     * attaches it.
     */
    private val ITextChangedListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            this@UserAddressAddAct.checkSubmitAction()
        }
    }
}
