/*
 * Asks the user for a reason in a text field and passes it to the OnClick callback on confirm.
 * initView installs default button labels and registers the cancel and confirm views. The setters
 * then let callers change the title, hint, text and button labels. Confirm will not proceed with
 * an empty reason and shows the field's hint as a toast instead.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.pro.ProDialog

class CircleDissolutionDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, click: OnClick?) : super(context) {
        onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        onClick = click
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

    /**
     * The defaults are written here, so a caller who wants other labels or colours must call the
     * setters after this runs.
     */
    override fun initView() {
        setCancelText("取消")
        setConfirmText("确认")
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    /**
     * Each setter looks the view up again with findViewById, which only finds it once the layout
     * has been set as the dialog's content.
     */
    fun setTipsTitle(title: String?) {
        findViewById<BoldTextView>(R.id.text_tip_title).text = title
    }

    fun setEditHint(tips: String?) {
        findViewById<MediumEditView>(R.id.edit_reason).hint = tips
    }

    fun setEditText(text: String?) {
        findViewById<MediumEditView>(R.id.edit_reason).setText(text)
    }

    fun setCancelText(cancelText: String?) {
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
    }

    fun setCancelText(cancelText: String?, color: Int) {
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
        findViewById<MediumTextView>(R.id.tv_cancel).setTextColor(color)
    }

    fun setConfirmText(confirmText: String?) {
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
    }

    fun setConfirmText(confirmText: String?, color: Int) {
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
        findViewById<MediumTextView>(R.id.tv_confirm).setTextColor(color)
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.tv_cancel -> {
                dismiss()
            }
            R.id.tv_confirm -> {
                var reason = findViewById<MediumEditView>(R.id.edit_reason).text.toString()
                // Only an empty string is rejected; a reason made of spaces passes and is sent as
                // typed.
                if (reason.isEmpty()) {
                    showToast(findViewById<MediumEditView>(R.id.edit_reason).hint.toString())
                    // Returns without dismissing, so the user can still type a reason.
                    return
                }
                // The listener gets the confirm view and the reason before the dialog closes; with
                // no listener the dialog just closes.
                onClick?.click(v, reason)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_circle_dissolution
    }

    interface OnClick {
        fun click(view: View, reason: String)
    }
}
