package com.wt.friends.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * 键盘显隐监听工具类
 */
class KeyBoardUtil(activity: Activity) {

    interface keyboardVisibilityListener {
        operator fun invoke(isVisibility:Boolean)
    }

    companion object {
        /**
         * 隐藏键盘
         */
        fun hideKeyboard(context: Activity?) {
            // context must be non-null: a null from the safe call fails the non-null cast to
            // InputMethodManager.
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(context.window.decorView.windowToken, 0)
        }
    }

    private val contentView: View

    var isVisibility: Boolean = false

    var mListener :keyboardVisibilityListener ?= null

    var height: Int = 0

    init {
        contentView = activity.window.decorView
        // Starts from the current state: keyboard counts as shown when the visible frame is
        // shorter than the display by more than a quarter of the display height, so system bars
        // alone do not count. The listener is not told of this first value.
        isVisibility = isKeyboardShown(activity)
        // Fires on every layout pass, so the listener is called repeatedly even when nothing
        // changed. Set a listener before the first layout, because mListener is dereferenced with
        // !!.
        contentView.viewTreeObserver.addOnGlobalLayoutListener {
            if (isKeyboardShown(activity)) {
                mListener!!.invoke(true)
                isVisibility = true
            } else {
                mListener!!.invoke(false)
                isVisibility = false
            }
        }
    }

    fun setKeyboardVisibilityListener(listener: keyboardVisibilityListener) {
        this.mListener = listener
    }

    private fun isKeyboardShown(activity: Activity): Boolean {
        val screenHeight = getScreenHeight(activity)
        return screenHeight - getWindowContentHeight(activity) > screenHeight / 4
    }

    /**
     * 获取屏幕高度
     */
    private fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * 计算内容布局的高度
     */
    private fun getWindowContentHeight(activity: Activity?): Int {
        // A null activity gives 0, so any positive screen height reads as keyboard shown.
        if (activity == null) {
            return 0
        }
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        return frame.height()
    }
}
