/*
 * A centered, full-width dialog with one text field and confirm and cancel buttons. Callers set
 * the title, hint, text and button labels through setters that look up each view by id on every
 * call. Either button sends the field's current text to OnClick, and then the dialog dismisses
 * itself.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import androidx.annotation.ColorInt
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.pro.ProDialog

class NickNameDialog : ProDialog {
    constructor(context: Context?) : super(context){

    }

    constructor(context: Context?, click: OnClick?) : super(context){
        this.onClick = click
    }
    /**
     * Set by the second constructor or by setOnClickListener. When it is null, a button tap only
     * dismisses the dialog.
     */
    private var onClick: OnClick? = null

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }
    override fun initData() {
    }

    override fun initWindow() {
        val dialogWindow = window!!
        val p = dialogWindow.attributes
        // -1 and -2 are Android's MATCH_PARENT and WRAP_CONTENT, so the dialog spans the screen
        // width and its height fits the content.
        p.width = -1
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.CENTER)
    }

    override fun initLayoutId(): Int = R.layout.dialog_edit_nickname

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // These are the default labels. A label set before initView runs is overwritten here, so
        // custom labels must be set after it.
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.tv_confirm)
        setOnClickListener(R.id.tv_cancel)
    }


    fun setTipsTitle(title:String?){
        findViewById<BoldTextView>(R.id.text_tip_title).text = title
    }
    /**
     * 输入框提示
     * @param tips String 提示文字
     */
    fun setEditHint(tips: String?) {
        findViewById<MediumEditView>(R.id.edit_nickname).hint = tips
    }
    /**
     * 输入框内容
     * @param text String 内容
     */
    fun setEditText(text: String?) {
        findViewById<MediumEditView>(R.id.edit_nickname).setText(text)
        // text must be non-null, because the !! throws only after the field has already been set.
        // For "abc" the cursor moves to position 3, the end; an empty string skips setSelection.
        if (text!!.isNotEmpty()) {
            findViewById<MediumEditView>(R.id.edit_nickname).setSelection(text.length)
        }
    }


    /**
     * 取消按钮
     * @param cancelText String
     */
    fun setCancelText(cancelText: String?) {
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
    }

    /**
     * 取消按钮
     * @param cancelText String
     */
    fun setCancelText(cancelText: String?, @ColorInt color: Int) {
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
        findViewById<MediumTextView>(R.id.tv_cancel).setTextColor(color)
    }

    /**
     * 确定按钮
     * @param confirmText String
     */
    fun setConfirmText(confirmText: String?) {
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
    }

    /**
     * 确定按钮
     * @param confirmText String
     */
    fun setConfirmText(confirmText: String?, @ColorInt color: Int) {
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
        findViewById<MediumTextView>(R.id.tv_confirm).setTextColor(color)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.tv_confirm, R.id.tv_cancel -> {
                // Both buttons pass the field text, so the listener tells them apart by view.id.
                // For example, typing "Tom" and tapping cancel calls click(cancelView, "Tom"). The
                // dialog dismisses after the callback returns.
                onClick?.click(v,findViewById<MediumEditView>(R.id.edit_nickname).text.toString())
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }


    interface OnClick {
        fun click(view: View?, nickName:String)
    }
}
