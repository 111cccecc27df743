/*
 * Draws a list of category titles in which the root view is itself the TextView. A title is
 * highlighted blue when its JSONObject has "isSelect" true and is grey otherwise.
 */
package com.wt.friends.ui.mall.adapter

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R

import org.json.JSONObject

class MallSortAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {
    override fun getItemViewType(position: Int): Int {
        return R.layout.iitem_mall_sort
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.root)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        val textTitle = helper!!.getTextView(R.id.root)
        textTitle.setText(model!!.optString("title"))
        // The selection lives in the data, so moving the highlight means changing "isSelect" on
        // the objects and rebinding; a missing flag reads as false.
        if (model.optBoolean("isSelect")) {
            textTitle.setTextColor(Color.parseColor("#2971FF"))
        } else {
            textTitle.setTextColor(Color.parseColor("#999999"))
        }
    }

}
