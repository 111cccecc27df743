/*
 * Binds one sign-in task row: title, points as "积分+N", an icon, and an action button. A finished
 * task (is_complete 1) shows a grey "已完成" button. Any other value gives an orange button whose
 * label is picked from complete_type.
 */
package com.wt.friends.ui.home.adapter

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R

import org.json.JSONObject

/**
 * 描述：签到任务
 */
class SignTaskAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_task) {
    /**
     * Only the action button is registered for the host's item-child listener.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_go_finash)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        helper.setText(R.id.text_title, model.optString("title"))
        helper.setText(R.id.text_profit, "积分+${model.optString("integral")}")
        val imgIcon = helper.getImageView(R.id.img_icon)
        ImageUtil.getInstance().loadImage(mContext, imgIcon, model.optString("icon"))
        val textGo = helper.getTextView(R.id.text_go_finash)
        if (model.optInt("is_complete") == 1) {
            //完成
            textGo.text = "已完成"
            textGo.setTextColor(Color.parseColor("#999999"))
            textGo.setBackgroundResource(R.drawable.base_circle_fill_d2d2d2)
        } else {
            textGo.setTextColor(Color.parseColor("#ff8400"))
            textGo.setBackgroundResource(R.drawable.base_circle_fill_ffe7ac)
            // Types 0, 6 and 7 share the generic label. Types 1 to 5 each have their own action
            // word.
            when (model.optInt("complete_type")) {
                0, 6, 7 -> {
                    //去完成
                    textGo.text = "去完成"
                }
                1 -> {
                    //发布
                    textGo.text = "去发布"
                }
                2 -> {
                    //分享
                    textGo.text = "去分享"
                }
                3 -> {
                    //邀请
                    textGo.text = "去邀请"
                }
                4 -> {
                    //参加
                    textGo.text = "去参加"
                }
                5 -> {
                    //创建
                    textGo.text = "去创建"
                }
            }
        }
    }
}
