/*
 * A full-width input dialog anchored to the bottom of the screen that hands trimmed, non-empty
 * text to the OnClick callback given at construction. Text is sent either by tapping the send
 * image or by the keyboard's send action. Both paths read the text through getSendMsg and skip
 * blank input, so whitespace-only text is never delivered. A text watcher swaps the send icon
 * between its normal and selected images as the trimmed text becomes empty or not.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.valtavia.library.utils.dialog.BaseDialog
import com.wt.friends.R

import kotlinx.android.synthetic.main.dialog_input.*

class InputDialog(context: Context, onClick: OnClick) : BaseDialog(context, R.style.InputDialogTheme) {

    private var onClick: OnClick? = onClick

    // A MATCH_PARENT width with a WRAP_CONTENT height and bottom gravity turns the dialog into a
    // strip along the lower edge of the screen, only as tall as its content.
    override fun initWindow() {
        val window = window!!
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initData() {

    }

    override fun initView() {
        imgSend.setOnClickListener(this)
        editMsg.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // This checks the trimmed text, so typing only spaces keeps the normal icon.
                if (getSendMsg().isEmpty()) {
                    imgSend.setImageResource(R.mipmap.pic_send_normal)
                } else {
                    imgSend.setImageResource(R.mipmap.pic_send_select)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        editMsg.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false for other actions, or for blank text, leaves the action
                // unconsumed. Returning true marks the send as handled.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    val sendMsg = getSendMsg()
                    if (sendMsg.isEmpty()) {
                        return false
                    } else {
                        onClick?.click(sendMsg)
                        return true
                    }
                }
                return false
            }

        })
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.imgSend -> {
                val sendMsg = getSendMsg()
                if (sendMsg.isEmpty()) {
                    return
                }
                onClick?.click(sendMsg)
            }
        }

    }

    // The text is trimmed, so leading and trailing whitespace is neither sent nor counted when
    // deciding whether the message is empty.
    private fun getSendMsg(): String {
        return editMsg.text.toString().trim()
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_input
    }

    fun getEditView(): EditText {
        return editMsg
    }

    // This moves the cursor to the end of the preset text so typing continues after it. It is
    // skipped for an empty string, where there is nothing to move past.
    fun setDefaultMsg(msg: String) {
        editMsg.setText(msg)
        if (msg.isNotEmpty()) {
            editMsg.setSelection(msg.length)
        }
    }

    interface OnClick {
        fun click(msg: String)
    }
}
