/*
 * Collects a report made of a type, picked elsewhere, and a typed reason. Tapping the type row
 * asks the listener to show a picker and passes it the current type id. The caller sends the
 * choice back through setSelectReportType, which stores it in mSelectType. Commit checks that
 * state and the reason, passes both to onConfirmClick and dismisses. setDefaultStatus clears
 * everything so the dialog can be reused.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.pro.ProDialog

class ReportDialog : ProDialog {

    /**
     * The chosen type. It is null until setSelectReportType runs, and null again after
     * setDefaultStatus.
     */
    private var mSelectType: TypeBean? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, click: OnClick?) : super(context) {
        this.onClick = click
    }

    private var onClick: OnClick? = null

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initData() {}

    override fun initWindow() {
        val dialogWindow = window!!
        val p = dialogWindow.attributes
        p.width = -1
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.CENTER)
    }

    override fun initLayoutId(): Int = R.layout.dialog_report

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setOnClickListener(R.id.type_layout)
        setOnClickListener(R.id.image_close)
        setOnClickListener(R.id.btn_commit)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.image_close -> {
                dismiss()
            }
            R.id.type_layout -> {
                if (onClick != null) {
                    // Passes 0 when no type is chosen; otherwise it passes the Long id narrowed to
                    // Int, so 3L becomes 3. A chosen type's id must be non-null.
                    onClick?.onCheckTypeClick(if(mSelectType == null){ 0 }else{ mSelectType!!.id!!.toInt()
                    })
                }
            }
            R.id.btn_commit -> {
                // Each failed check shows a toast and returns, which leaves the dialog open with
                // the input kept. Only an exactly empty reason is rejected.
                if (mSelectType == null) {
                    showToast("请选择举报类型")
                    return
                }
                val reason = findViewById<MediumEditView>(R.id.edit_reason).text.toString()
                if (reason == "") {
                    showToast("请填写举报原因")
                    return
                }
                onClick?.onConfirmClick(mSelectType!!.id!!.toInt(), reason)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    /**
     * select report type
     */
    fun setSelectReportType(reportType: TypeBean) {
        mSelectType = reportType
        findViewById<MediumTextView>(R.id.text_type).text = reportType.title
        // Picking the type whose id is 7 clears the reason field; other types keep what was typed.
        if (reportType.id == 7L) {
            findViewById<MediumEditView>(R.id.edit_reason).setText("")
        }
    }

    /**
     * reset status
     */
    fun setDefaultStatus() {
        findViewById<MediumTextView>(R.id.text_type).text = ""
        mSelectType = null
        findViewById<MediumEditView>(R.id.edit_reason).setText("")
    }

    interface OnClick {

        /**
         * type row clicked
         * @param typeId Int id of the selected type, 0 if none
         */
        fun onCheckTypeClick(typeId: Int)

        /**
         * onConfirmClick
         * @param type Int
         * @param reason String
         */
        fun onConfirmClick(type: Int, reason: String)
    }
}
