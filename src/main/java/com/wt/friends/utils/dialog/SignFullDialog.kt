/*
 * A centered dialog with a close image and an open image, which touches outside it cannot dismiss.
 * Close only dismisses; open calls OnClick with the view and then dismisses.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog

class SignFullDialog : ProDialog {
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
        // The width comes from Apps.getPhoneWidth(). The later setCanceledOnTouchOutside(false)
        // means touches outside the window do not close the dialog.
        p.width = Apps.getPhoneWidth()
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(false)
    }

    override fun initLayoutId(): Int = R.layout.dialog_sign_full

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setOnClickListener(R.id.image_close)
        setOnClickListener(R.id.image_open)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.image_close -> {
                dismiss()
            }
            R.id.image_open -> {
                // The callback runs before dismiss and is skipped when no listener has been set.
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
