/*
 * Binds one day of a sign-in strip. Each bind first resets the row to the default look, with a
 * "N天" counter where N is position + 1, because rows are recycled. It then applies overrides in a
 * fixed order: today, then gift day, then signed. Since the signed check runs last, a day that is
 * both a gift day and signed shows the signed background with the counter hidden.
 */
package com.wt.friends.ui.home.adapter

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R

import org.json.JSONObject

/**
 * 描述：签到date
 */
class SignAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_sign) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.headImage)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textConsecutive = helper.getTextView(R.id.text_consecutive)
        val relativeAll = helper.getView(R.id.relative_all) as RelativeLayout
        val imgCheck = helper.getImageView(R.id.image_check)
        textConsecutive.visibility = View.VISIBLE
        relativeAll.setBackgroundResource(R.drawable.sign_today)
        imgCheck.setImageResource(R.drawable.sign_not)
        textConsecutive.text = "${position + 1}天"
        textConsecutive.setTextColor(Color.parseColor("#FEA724"))
        // Dashes become dots, for example "05-12" shows as "05.12". The "今天" test runs on this
        // converted text.
        val name = model.optString("name").replace("-", ".")
        val textDate = helper.getTextView(R.id.text_date)
        textDate.text = name //对应日期
        if (name == "今天") {
            textConsecutive.setTextColor(Color.parseColor("#ffffff"))
            relativeAll.setBackgroundResource(R.drawable.sign_now)
            imgCheck.setImageResource(R.drawable.sign_check)
            textDate.setTextColor(Color.parseColor("#1A1D2C"))
        } else {
            textDate.setTextColor(Color.parseColor("#C4C4C4"))
        }
        // A gift day hides the counter and replaces the today or default background.
        if (model.optInt("is_end") == 1) {
            //表示是礼物
            textConsecutive.visibility = View.GONE
            relativeAll.setBackgroundResource(R.drawable.sign_gift)
        }
        if (model.optInt("is_sign") == 1) {
            //表示已签到
            textConsecutive.visibility = View.GONE
            relativeAll.setBackgroundResource(R.drawable.sign_yes)
        }
    }
}
