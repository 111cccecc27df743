/*
 * A centered dialog with one text field whose content goes to an OnClick callback when either
 * button is pressed, after which the dialog closes. The title, hint, initial text, and button
 * labels and colours are set through the public setters.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.friends.R
import com.wt.friends.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_edit.*

class EditDialog : ProDialog {

    // Optional. When it is null, both buttons just close the dialog.
    private var onClick: OnClick? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initLayoutId(): Int = R.layout.dialog_edit

    override fun initWindow() {
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT

        window!!.attributes = params
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // Default labels for the two buttons, which callers can replace later with the setters
        // below.
        setCancelText("取消")
        setConfirmText("确定")

        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    fun setTipsTitle(title: String?) {
        text_tip_title.text = title
    }

    fun setEditHint(tips: String?) {
        edit_content.hint = tips
    }

    fun setEditText(text: String?) {
        edit_content.setText(text)
    }

    fun setCancelText(cancelText: String?) {
        tv_cancel.text = cancelText
    }

    fun setCancelText(cancelText: String?, color: Int) {
        tv_cancel.text = cancelText
        tv_cancel.setTextColor(color)
    }

    fun setConfirmText(confirmText: String?) {
        tv_confirm.text = confirmText
    }

    fun setConfirmText(confirmText: String?, color: Int) {
        tv_confirm.text = confirmText
        tv_confirm.setTextColor(color)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // Cancel and confirm both report the field's text, so the callback must check view.id
            // to tell them apart. Either way the dialog then closes.
            R.id.tv_cancel, R.id.tv_confirm -> {
                if (onClick != null) {
                    // Empty input is passed on as an empty string, since nothing checks it here.
                    onClick?.click(v, edit_content.text.toString())
                }
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    override fun initData() {

    }

    interface OnClick {
        fun click(view: View?, text: String)
    }
}
