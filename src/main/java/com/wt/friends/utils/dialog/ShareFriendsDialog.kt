/*
 * A full-width dialog anchored to the bottom, offering three share rows and a cancel row. Every
 * share row calls the same OnClick.click with the tapped view, so the caller picks the target by
 * view.id; the dialog then dismisses. Cancel dismisses without any callback.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import com.wt.friends.R
import com.wt.friends.pro.ProDialog

class ShareFriendsDialog : ProDialog {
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
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the sheet spans the full screen width
        // along the bottom edge.
        p.width = -1
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.BOTTOM)
    }

    override fun initLayoutId(): Int = R.layout.dialog_share_friends

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setOnClickListener(R.id.linear_cancel)
        setOnClickListener(R.id.linear_wei)
        setOnClickListener(R.id.linear_qq)
        setOnClickListener(R.id.linear_mobile)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.linear_cancel -> {
                dismiss()
            }
            R.id.linear_wei,R.id.linear_qq,R.id.linear_mobile -> {
                // With no listener set, tapping a share row only dismisses.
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
