/*
 * A full-width filter popup that offers three choices, reported through ISelectClickListener as
 * the codes 0, 1 and 2. The first show call builds the EasyPopup, shows it and stores its content
 * view. Later calls reuse the stored popup and only anchor it again. Every click handler reads
 * mListener when the tap happens, so a listener set after the first show still receives the
 * choices.
 */
package com.wt.friends.utils.popupwindow

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.wt.friends.R
import com.wt.friends.app.Apps
import com.zyyoona7.popup.EasyPopup

class ActivitysTypePopupWindow(context: Context) {
    /**
     * mView is set only by showViewDown, together with mEasyPopup, and show uses it to tell
     * whether the popup already exists.
     */
    var mView: View? = null
    var mEasyPopup: EasyPopup? = null
    var mContext: Context = context
    /**
     * This may stay null; a tap then closes the popup without reporting a choice.
     */
    var mListener: ISelectClickListener? = null

    interface ISelectClickListener {
        /**
         * The type is 0 for text_all, 1 for text_ing and 2 for text_over.
         */
        fun onSelectItemListener(type: Int)
    }

    fun setSelectItemListener(listener: ISelectClickListener) {
        mListener = listener
    }

    /**
     * The dimView argument is used only on the first call; later calls keep the dim view the popup
     * was built with.
     */
    fun show(view: View, dimView: ViewGroup) {
        if (mView != null && mEasyPopup != null) {
            // below the anchor, horizontally centred
            mEasyPopup!!.showAtAnchorView(view, 2, 0, 0, 0)
        } else {
            showViewDown(view, dimView)
        }
    }

    /**
     * The popup is as wide as Apps.getPhoneWidth().
     */
    private fun showViewDown(view: View, dimView: ViewGroup) {
        mEasyPopup = EasyPopup(mContext)
                .setContentView(R.layout.popup_activitys_type)
                .setWidth(Apps.getPhoneWidth())
                .setAnimationStyle(R.style.easy_popup_anim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(false)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .setDimView(dimView)
        EasyPopup.create()
        mEasyPopup!!.showAtAnchorView(view, 2, 0, 0, 0)
        // The handlers are bound to the content view only after the first display, and that
        // happens once for each instance.
        mView = mEasyPopup!!.contentView
        mView!!.findViewById<TextView>(R.id.text_all).setOnClickListener {
            if (mListener != null) {
                mListener!!.onSelectItemListener(0)
            }
            mEasyPopup!!.onDismiss()
        }
        mView!!.findViewById<TextView>(R.id.text_ing).setOnClickListener {
            if (mListener != null) {
                mListener!!.onSelectItemListener(1)
            }
            mEasyPopup!!.onDismiss()
        }
        mView!!.findViewById<TextView>(R.id.text_over).setOnClickListener {
            if (mListener != null) {
                mListener!!.onSelectItemListener(2)
            }
            mEasyPopup!!.onDismiss()
        }
        mEasyPopup!!.setOnDismissListener {

        }
        // A tap on the popup_view container closes the popup without a selection.
        mView!!.findViewById<LinearLayout>(R.id.popup_view).setOnClickListener { mEasyPopup!!.onDismiss() }
    }
}
