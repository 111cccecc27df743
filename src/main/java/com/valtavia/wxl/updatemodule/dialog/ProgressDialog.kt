/*
 * Update dialog that shows a title, version text and a progress bar, centered at four fifths of
 * the screen width. Callers fill the texts, then call setMaxProgress before repeated setProgress
 * calls as the download advances. Touching outside cancels it, and any cancel listener passes
 * straight to the superclass.
 */
package com.valtavia.wxl.updatemodule.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.wxl.updatemodule.R

class ProgressDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, click: OnClick?) : this(context) {
        onClick = click
    }


    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_update
    }

    override fun initView() {

    }

    override fun initWindow() {
        val params = window!!.attributes
        // Integer division runs first, so a 1080-pixel width gives 1080 / 5 = 216, then 216 * 4 =
        // 864.
        params.width = getPhoneWidth() / 5 * 4
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = params
        window!!.setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(true)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    fun setTitleColor(title: String,color:Int){
        findViewById<BoldTextView>(R.id.text_title).text = title
        // A color of 0 keeps the title's current color and changes only the text.
        if (color!=0){
            findViewById<BoldTextView>(R.id.text_title).setTextColor(color)
        }
    }

    fun setVision(vision: String){
        findViewById<BoldTextView>(R.id.text_vision).text = vision
    }

    /**
     * ProgressBar clamps progress to the range 0 to max, so set max first: with max 100,
     * setProgress(150) shows a full bar.
     */
    fun setMaxProgress(progress:Int){
        findViewById<ProgressBar>(R.id.progressView).max = progress
    }

    fun setProgress(progress:Int){
        findViewById<ProgressBar>(R.id.progressView).progress = progress
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        val id = v.id
        when (id) {
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }


    interface OnClick {
        fun click(view: View)
    }


}
