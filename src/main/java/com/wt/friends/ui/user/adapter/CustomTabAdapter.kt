/*
 * Binds JSON tab models to a row of tabs: a tab whose "isSelect" is true gets dark text and a
 * visible cursor, and every other tab gets grey text and a hidden cursor. Tapping a tab rewrites
 * the "isSelect" flags in the shared model list, redraws all rows, then reports the tap to the
 * optional listener.
 */
package com.wt.friends.ui.user.adapter

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R

import org.json.JSONObject

class CustomTabAdapter constructor(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_custom_tab) {


    /**
     * Stays null until set; the tap handler checks for null, so tabs still switch when no listener
     * is set.
     */
    var mItemClickListener: IItemClickListener? = null


    interface IItemClickListener {
        fun onItemChildClick(view: View, position: Int)
    }

    fun setOnItemChildListener(listener: IItemClickListener) {
        mItemClickListener = listener
    }


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.layoutTab)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textView = helper.getTextView(R.id.text_title)
        textView.text = model.optString("title")
        if (model.optBoolean("isSelect", false)) {
            textView.setTextColor(Color.parseColor("#1A1D2C"))
            helper.setVisibility(R.id.v_cursor, View.VISIBLE)
        } else {
            textView.setTextColor(Color.parseColor("#8D8F9C"))
            helper.setVisibility(R.id.v_cursor, View.INVISIBLE)
        }

        var layoutTab = helper.getView(R.id.layoutTab) as RelativeLayout
        layoutTab.setOnClickListener {
            // Select this tab and clear the selection of every other tab
            model.put("isSelect", true)
            // Tabs are matched by optInt("id"), and a missing id reads as 0; any other tab sharing
            // the tapped tab's id keeps its current flag instead of being cleared.
            mData.forEach {
                if (it.optInt("id") == model.optInt("id")) {
                } else {
                    it.put("isSelect", false)
                }
            }
            // Rebinds every row so the previously selected tab also loses its colour and cursor.
            notifyDataSetChanged()
            if (mItemClickListener != null) {
                mItemClickListener!!.onItemChildClick(layoutTab, position)
            }
        }
    }
}
