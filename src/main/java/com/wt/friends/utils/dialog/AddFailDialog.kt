/*
 * Shows the dialog_add_fail layout in a full-width dialog sized to its content and centred on
 * screen. Tapping the one registered view dismisses it.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.wt.friends.R
import com.wt.friends.pro.ProDialog

class AddFailDialog : ProDialog {

    private var onClick: OnClick? = null

    /**
     * Without a handler the dialog still opens and closes; setOnClickListener can supply one
     * later.
     */
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, click: OnClick?) : super(context) {
        this.onClick = click
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_add_fail
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initWindow() {
        // Throws if the dialog has no window.
        val window = this.window!!
        val params = window.attributes

        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT

        this.window!!.attributes = params
        this.window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // This id must match the branch in onViewClick or the tap does nothing.
        setOnClickListener(2131231964)
    }

    override fun initData() {

    }

    override fun onViewClick(v: View) {
        when (v.id) {
            2131231964 -> {
                dismiss()
            }
        }
    }

    /**
     * Only passes the listener to the base class.
     */
    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick{
        fun click(view:View?, order:String)
    }
}
