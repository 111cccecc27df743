/*
 * A centered dialog that collects a name and an ID card number and passes both to an OnClick
 * callback only after they pass checks. Cancel just closes it. Confirm reads both fields, rejects
 * empty ones and runs IDCardValidate before calling back and closing.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.friends.R
import com.wt.friends.pro.ProDialog
import com.wt.friends.utils.IDCardValidate
import kotlinx.android.synthetic.main.dialog_edit_card_id.*

class EditCardIdDialog : ProDialog {

    // Optional. When it is null, confirm closes the dialog without reading or checking the fields.
    private var onClick: OnClick? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initLayoutId(): Int = R.layout.dialog_edit_card_id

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
        // Only digits and the letter X can be typed into the card number field.
        edit_card_id.keyListener = DigitsKeyListener.getInstance("0123456789X")

        setCancelText("取消")
        setConfirmText("确定")

        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    fun setTipsTitle(title: String?) {
        text_tip_title.text = title
    }

    fun setEditNameHint(tips: String?) {
        edit_name.hint = tips
    }

    fun setEditNameText(text: String?) {
        edit_name.setText(text)
    }

    fun setEditCardIDHint(tips: String?) {
        edit_card_id.hint = tips
    }

    fun setEditCardIDText(text: String?) {
        edit_card_id.setText(text)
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
            R.id.tv_cancel -> dismiss()
            R.id.tv_confirm -> {
                if (onClick != null) {
                    val name = edit_name.text.toString()
                    val cardId = edit_card_id.text.toString()
                    // Each failed check shows a toast and returns before dismiss, so the dialog
                    // stays open for the user to correct the input.
                    if (name == "") {
                        showToast("姓名不能为空")
                        return
                    }
                    if (cardId == "") {
                        showToast("身份证号不能为空")
                        return
                    }

                    // The validator's result counts as a pass only when it equals the input
                    // string. Any other returned string is shown to the user as the message.
                    val validate = IDCardValidate.validate_effective(cardId)
                    if (cardId != validate) {
                        showToast(validate)
                        return
                    }

                    // Reached only with a non-empty name and a validated number, and dismiss
                    // follows right after.
                    onClick?.click(v, name, cardId)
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

    // Receives the confirm view plus the name and card number exactly as typed, with no trimming.
    interface OnClick {
        fun click(view: View?, name: String, cardId: String)
    }
}
