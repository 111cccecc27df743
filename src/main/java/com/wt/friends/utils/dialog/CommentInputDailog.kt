/*
 * Bottom-sheet text input with a send button that is hidden while the field is empty and shown
 * once it has text. Each edit reports the current text to the listener, and send passes non-empty
 * text to the listener and then closes the sheet. The listener is nullable, so both callbacks are
 * skipped when it is null.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.wt.friends.R
import com.wt.friends.pro.ProBottomSheetDialog
import kotlinx.android.synthetic.main.include_edit_input.*

class CommentInputDailog(context: Context, private var mListener: OnClickListener?) :
    ProBottomSheetDialog(context, R.style.InputDialogTheme) {

    interface OnClickListener {
        fun onSendAction(content: String?)
        fun textChangeListener(content: String?)
    }

    override fun initData() {

    }


    override fun initWindow() {
        val lp = window!!.attributes
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT
        window!!.attributes = lp
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initLayoutId(): Int = R.layout.include_edit_input

    override fun initView() {
        // The button starts hidden because the field starts empty; afterTextChanged then toggles
        // it.
        btn_send.visibility = View.GONE
        setOnClickListener(R.id.btn_send)

        editText.addTextChangedListener(object : TextWatcher {
            // This also runs for text set through setEditText, since EditText.setText notifies
            // TextWatchers. That call therefore updates the button and calls textChangeListener as
            // well.
            override fun afterTextChanged(s: Editable?) {
                val content = getEditContent()
                if (content.isEmpty()) {
                    btn_send.visibility = View.GONE
                } else {
                    btn_send.visibility = View.VISIBLE
                }
                mListener?.textChangeListener(content)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        })
    }

    override fun onViewClick(v: View?) {
        // The view passed in must be non-null, or the !! throws.
        if (v!!.id == R.id.btn_send) {
            val content = getEditContent()
            // Empty text shows a toast and keeps the sheet open, without calling onSendAction.
            if (content.isEmpty()) {
                showToast("请输入内容")
                return
            }
            mListener?.onSendAction(content)
            dismiss()
        }
    }

    fun getEditContent() : String {
        return editText.text.toString()
    }

    fun setEditHint(hint: String) {
        editText.hint = hint
    }

    fun setEditText(text: String) {
        editText.setText(text)
    }
}
