/*
 * Keeps at most one dialog per context in a WeakHashMap: the entry can go once the context is
 * collected, and the dialog itself is held only through a WeakReference. show builds the dialog on
 * first use, a dark rounded box with a spinner and a tagged text view, then on each call updates
 * the dim, message and cancel options and shows it if it is hidden. dismiss removes the entry, so
 * the next show builds a new dialog.
 */
package com.valtavia.library.weight.loading

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** A loading indicator, one per context: show replaces the message, dismiss hides it. */
object LoadingDialog {

    private val dialogs = WeakHashMap<Context, WeakReference<Dialog>>()

    @JvmStatic
    @JvmOverloads
    fun show(context: Context, msg: String, isTouchOut: Boolean, isCancel: Boolean, isTransparent: Boolean = false) {
        // A finishing or destroyed activity cannot host a new window, so nothing is shown.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        var dialog = dialogs[context]?.get()
        if (dialog == null) {
            dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val box = LinearLayout(context)
            box.orientation = LinearLayout.VERTICAL
            box.gravity = Gravity.CENTER
            val density = context.resources.displayMetrics.density
            val pad = (20 * density).toInt()
            box.setPadding(pad, pad, pad, pad)
            val background = GradientDrawable()
            background.setColor(Color.parseColor("#CC000000"))
            background.cornerRadius = 8 * density
            box.background = background
            box.addView(ProgressBar(context))
            val text = TextView(context)
            text.setTextColor(Color.WHITE)
            text.tag = "loading_text"
            box.addView(text)
            dialog.setContentView(box)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogs[context] = WeakReference(dialog)
        }
        if (isTransparent) dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) else dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The text is found again by its tag, because a reused dialog keeps no other reference to
        // it.
        val text = dialog.window!!.decorView.findViewWithTag<TextView>("loading_text")
        text.text = msg
        // An empty message hides the text and leaves only the spinner.
        text.visibility = if (msg.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        dialog.setCanceledOnTouchOutside(isTouchOut)
        dialog.setCancelable(isCancel)
        if (!dialog.isShowing) dialog.show()
    }

    @JvmStatic
    fun dismiss(context: Context) {
        // If the weak reference has been cleared, there is nothing to dismiss.
        val dialog = dialogs.remove(context)?.get() ?: return
        if (dialog.isShowing) dialog.dismiss()
    }
}
