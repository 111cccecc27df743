/*
 * A centered dialog that shows a sign date, passed in as a ready-made string, with close and
 * change images; touches outside it do not close it. Close only dismisses; change calls OnClick
 * and then dismisses.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog

class SignSuccessDialog : ProDialog {
    constructor(context: Context?) : super(context){

    }

    constructor(context: Context?, click: OnClick?) : super(context){
        this.onClick = click
    }
    private var onClick: OnClick? = null

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }
    override fun initData() {
    }

    override fun initWindow() {
        val dialogWindow = window!!
        val p = dialogWindow.attributes
        // The width comes from Apps.getPhoneWidth() and the height wraps the content.
        // setCanceledOnTouchOutside(false) turns off closing by touches outside the window.
        p.width = Apps.getPhoneWidth()
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(false)
    }

    override fun initLayoutId(): Int = R.layout.dialog_sign_success

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setOnClickListener(R.id.image_close)
        setOnClickListener(R.id.image_change)
    }

    fun setSignData(dataStr:String){
        // Shows dataStr exactly as given, with no parsing or formatting; the view is looked up
        // again on every call.
        findViewById<MediumTextView>(R.id.text_sign_date).text = dataStr
    }
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.image_close -> {
                dismiss()
            }
            R.id.image_change -> {
                // Skipped when no listener is set; the dialog dismisses either way.
                onClick?.click(v)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(view: View?)
    }
}
