/*
 * Shows the dialog_friends_add layout as a centred, full-width dialog with a text field. Tapping
 * either of the two registered views sends the typed text to OnClick and then dismisses the
 * dialog.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.valtavia.library.weight.font.MediumEditView
import com.wt.friends.R
import com.wt.friends.pro.ProDialog

class AddFriendsDialog : ProDialog {

    private var onClick: OnClick? = null

    /**
     * With no handler, the taps only dismiss the dialog until setOnClickListener supplies one.
     */
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, click: OnClick?) : super(context) {
        this.onClick = click
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_friends_add
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initWindow() {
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
        setOnClickListener(2131231964)
        setOnClickListener(R.id.text_complete)
    }

    override fun initData() {

    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // Both ids share one branch, so either view sends the text.
            2131231964,
            R.id.text_complete -> {
                // Reads the field before dismiss; an empty field yields "", and a null handler is
                // skipped but the dialog still closes.
                onClick?.click(v,findViewById<MediumEditView>(R.id.edit_content).text.toString())
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick{
        fun click(view:View?,str:String)
    }
}
