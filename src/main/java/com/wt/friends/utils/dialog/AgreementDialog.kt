/*
 * Shows a consent prompt whose text has two clickable ranges that open WebViewAct, and reports
 * agree or refuse through the OnClick callback. The ProDialog hooks size the window, register the
 * two buttons, build the spanned text and supply the layout. onViewClick forwards the choice and
 * then closes the dialog.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog
import com.wt.friends.ui.WebViewAct

class AgreementDialog : ProDialog {

    private var onClick: OnClick? = null
    val TIPS: String =
        "在使用前，请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供内容分析等服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在“手机设置”中查看、变更、删除个人信息并管理您的授权。您可仔细阅读《用户协议》和《隐私政策》了解详细信息。\n" +
                "\n" +
                "如您同意，请点击“同意”开始接受我们的服务。"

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
        // Integer division runs before the multiply, so the width is three quarter-widths rounded
        // down: a 1080 px screen gives 270 * 3 = 810, and so does 1081 px.
        params.width = (Apps.getPhoneWidth() / 4) * 3
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        window.setGravity(Gravity.CENTER)
    }

    override fun initView() {
        setOnClickListener(R.id.btnRefuse)
        setOnClickListener(R.id.btnAgrree)
    }

    override fun initData() {
        val spanText = SpannableString(TIPS)
        // Each span calls super first, which applies the link colour, then overwrites it with
        // #2C89F0 and removes the underline, so the transparent link colour set below does not
        // hide these ranges.
        spanText.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                // WebViewAct receives the int extra "type"; this span sends 1 and the second span
                // sends 2, which is the only difference between the two spans.
                bundle.putInt("type", 1)
                val intent = Intent(context, WebViewAct::class.java)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        }, 116, 122, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putInt("type", 2)
                val intent = Intent(context, WebViewAct::class.java)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        }, 123, 129, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // ClickableSpan.onClick only fires on taps in a TextView when a LinkMovementMethod is
        // installed.
        findViewById<MediumTextView>(R.id.textTips).movementMethod = LinkMovementMethod.getInstance()
        findViewById<MediumTextView>(R.id.textTips).setLinkTextColor(Color.parseColor("#00000000"))
        findViewById<MediumTextView>(R.id.textTips).text = spanText
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnAgrree -> {
                onClick?.onAgreeClick()
            }
            R.id.btnRefuse -> {
                onClick?.onRefuseClick()
            }
        }
        // Runs after the callback for either button, so the listener is called while the dialog is
        // still showing.
        dismiss()
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_agreement
    }

    interface OnClick {
        fun onAgreeClick()
        fun onRefuseClick()
    }
}
