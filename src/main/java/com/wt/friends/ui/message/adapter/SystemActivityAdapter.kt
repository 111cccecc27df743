/*
 * Renders activity reminder rows for the system message list. Every row gets the same fixed
 * activity icon, title and reminder text, whichever MessageBean it is bound to. Only the row
 * container reports clicks, so the host identifies the tapped row by its position.
 */
package com.wt.friends.ui.message.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R
import com.wt.friends.bean.MessageBean

class SystemActivityAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<MessageBean>(recyclerView, R.layout.item_system_msg) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageBean) {
        val image_icon = helper.getImageView(R.id.image_icon)
        image_icon.setImageResource(R.drawable.system_activity)
        val textTitle = helper.getTextView(R.id.text_title)
        textTitle.text = "活动提醒"
        val textMsg = helper.getTextView(R.id.text_content)
        textMsg.text = "您参与的活动“沙坪公园中老年人乒乓球切磋活动”还有1小时开始，请注意活动开始时间，提前到达活动现场。"
    }
}
