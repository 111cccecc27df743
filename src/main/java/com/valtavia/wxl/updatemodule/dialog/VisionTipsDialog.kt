/*
 * Update prompt dialog that shows a title, version, content text and two buttons, centered at four
 * fifths of the screen width. initView passes both button ids to the inherited
 * setOnClickListener(Int), and onViewClick then matches on them. The left button only dismisses.
 * The right button calls the OnClick callback given in the constructor or
 * setOnClickListener(OnClick?) and then dismisses. Callers set the texts after the views exist,
 * because every setter looks up its view with findViewById.
 */
package com.valtavia.wxl.updatemodule.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.wxl.updatemodule.R

class VisionTipsDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, click: OnClick?) : this(context) {
        onClick = click
    }


    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_update_tips
    }

    override fun initView() {

        // An Int argument selects the inherited overload, not this class's
        // setOnClickListener(OnClick?).
        setOnClickListener(R.id.text_later)
        setOnClickListener(R.id.text_update)

    }

    override fun initWindow() {
        val params = window!!.attributes
        // Integer division runs first: 1080 / 5 * 4 = 864 pixels wide.
        params.width = getPhoneWidth() / 5 * 4
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = params
        window!!.setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(true)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    fun setTitleColor(title: String,color: Int){
        findViewById<BoldTextView>(R.id.text_title).text = title
        if (color!=0){
            findViewById<BoldTextView>(R.id.text_title).setTextColor(color)
        }
    }

    fun setVision(vision: String){
        findViewById<BoldTextView>(R.id.text_vision).text = vision
    }

    fun setContent(content: String){
        findViewById<RegularTextView>(R.id.text_content).text = content
    }

    /**
     * An empty string hides the button and any other text shows it, so setLeftText("", 0) leaves
     * only the right button. A color of 0 keeps the current color.
     */
    fun setLeftText(content: String,color: Int){
        findViewById<BoldTextView>(R.id.text_later).text = content
        if (color!=0){
            findViewById<BoldTextView>(R.id.text_later).setTextColor(color)
        }
        if (content == ""){
            findViewById<BoldTextView>(R.id.text_later).visibility = View.GONE
        }else{
            findViewById<BoldTextView>(R.id.text_later).visibility = View.VISIBLE
        }
    }

    /**
     * Same rules as setLeftText: an empty string hides the update button, and a color of 0 keeps
     * its color.
     */
    fun setRightText(content: String,color: Int){
        findViewById<BoldTextView>(R.id.text_update).text = content
        if (color!=0){
            findViewById<BoldTextView>(R.id.text_update).setTextColor(color)
        }
        if (content == ""){
            findViewById<BoldTextView>(R.id.text_update).visibility = View.GONE
        }else{
            findViewById<BoldTextView>(R.id.text_update).visibility = View.VISIBLE
        }

    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        val id = v.id
        when (id) {
            R.id.text_later -> {
                dismiss()
            }
            R.id.text_update -> {
                // The callback runs before dismiss. A null onClick makes this button just close
                // the dialog.
                onClick?.click(v)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }


    interface OnClick {
        fun click(view: View)
    }


}
