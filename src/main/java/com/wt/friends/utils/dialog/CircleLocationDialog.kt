/*
 * Lets the user pick a province and then a city without showing any list itself. Taps on the two
 * fields go to the OnClick callback, and the caller writes the choices back through
 * setProvinceText and setCityText. The current choices are held in mSelectProvince and
 * mSelectCity, and confirm passes both to clickConfirm. Changing the province clears the city, and
 * the city field responds only once a province is set.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.pro.ProDialog

class CircleLocationDialog: ProDialog {

    private var onClick:OnClick? = null
    private var mSelectProvince:TypeBean? = null
    private var mSelectCity:TypeBean? = null

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context,click: OnClick?) : super(context) {
        onClick = click
    }

    fun setOnClickListener(click: OnClick?){
        this.onClick = click
    }

    override fun initWindow() {
        val window = window!!
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        window.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.text_province)
        setOnClickListener(R.id.text_city)
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    fun setTipsTitle(title:String?){
        findViewById<BoldTextView>(R.id.text_tip_title).text = title
    }

    fun setProvinceText(typeBean: TypeBean?){
        // A null only blanks the label; the stored province and city are left as they were.
        if (typeBean == null){
            findViewById<MediumTextView>(R.id.text_province).text = ""
            return
        }
        // Selecting the same province id again does nothing and keeps the chosen city. A different
        // id, such as 6 after 5, first clears the city and then stores the new province.
        if (mSelectProvince != null && typeBean!!.id == mSelectProvince!!.id){
            return
        }
        setCityText(null)
        mSelectProvince = typeBean
        findViewById<MediumTextView>(R.id.text_province).text = typeBean?.title
    }

    fun setCityText(typeBean: TypeBean?){
        // The value is stored before the null check, so passing null clears the selection as well
        // as the label.
        mSelectCity = typeBean
        if (typeBean == null){
            findViewById<MediumTextView>(R.id.text_city).text = ""
            return
        }
        findViewById<MediumTextView>(R.id.text_city).text = typeBean.title
    }

    fun setCancelText(cancelText: String?){
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
    }

    fun setCancelText(cancelText: String?,color: Int){
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
        findViewById<MediumTextView>(R.id.tv_cancel).setTextColor(color)
    }

    fun setConfirmText(confirmText: String?){
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
    }

    fun setConfirmText(confirmText: String?,color: Int){
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
        findViewById<MediumTextView>(R.id.tv_confirm).setTextColor(color)
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        when(v.id){
            R.id.tv_cancel -> dismiss()
            // Either value may be null here, and the dialog stays open, so the listener decides
            // whether to dismiss it.
            R.id.tv_confirm ->onClick?.clickConfirm(mSelectProvince,mSelectCity)
            R.id.text_province -> onClick?.clickProvince()
            R.id.text_city -> {
                // The city choice depends on the province, so this tap is refused with a toast
                // until a province is set.
                if (mSelectProvince == null){
                    showToast("请选择省")
                    return
                }
                onClick?.clickCity(mSelectProvince!!)
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_circle_location
    }

    interface OnClick {
        fun clickProvince()
        fun clickCity(pBean:TypeBean)
        fun clickConfirm(pBean:TypeBean?,cBean:TypeBean?)
    }
}
