/*
 * A centered, full-width confirm dialog with a title, a message and two buttons. Setters change
 * the text, colour and message gravity, looking up each view by id on every call, and initView
 * installs the default labels. Either button calls OnClick with the tapped view and then
 * dismisses, so the caller tells confirm from cancel by view.id.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import androidx.annotation.ColorInt
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.pro.ProDialog

class TipsDialog : ProDialog {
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
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        p.width = -1
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.CENTER)
    }

    override fun initLayoutId(): Int = R.layout.dialog_tips

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // These are the defaults. Labels set before initView runs are overwritten here, so custom
        // text must be set after it.
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.tv_confirm)
        setOnClickListener(R.id.tv_cancel)
    }


    fun setTipsTitle(title:String?){
        findViewById<BoldTextView>(R.id.text_tip_title).text = title
    }
    /**
     * 提示内容
     * @param tips String 内容
     */
    fun setTips(tips: String?) {
        findViewById<MediumTextView>(R.id.tv_tips).text = tips
    }
    /**
     * 提示内容
     * @param tips String 内容
     */
    fun setTips(tips: String?,gravity:Int) {
        // gravity takes android.view.Gravity flags, such as Gravity.START or Gravity.CENTER.
        findViewById<MediumTextView>(R.id.tv_tips).text = tips
        findViewById<MediumTextView>(R.id.tv_tips).gravity = gravity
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
        // color is a resolved ARGB value, as @ColorInt marks it, not a colour resource id.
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
                // With no listener set, a tap only dismisses.
                onClick?.click(v)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    /**
     * Declared as a fun interface, so Kotlin callers can pass a lambda instead of an object.
     */
    fun interface OnClick {
        fun click(view: View?)
    }
}
