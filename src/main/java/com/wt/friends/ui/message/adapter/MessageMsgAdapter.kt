/*
 * Shows message categories from MessageBean rows, each with a title, content, a time, a count
 * badge and an icon picked by the type field. Only the row container reports clicks.
 */
package com.wt.friends.ui.message.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R
import com.wt.friends.bean.MessageBean

class MessageMsgAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<MessageBean>(recyclerView, R.layout.item_message) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageBean) {
        val image_icon = helper.getImageView(R.id.image_icon)
        val textTitle = helper.getTextView(R.id.text_title)
        val textContent = helper.getTextView(R.id.text_content)
        val textTime = helper.getTextView(R.id.text_time)
        val textNumber = helper.getTextView(R.id.text_number)
        textTitle.text = model.title
        textContent.text = model.content
        textTime.text = model.time
        // Types 1 to 5 and 7 to 9 each map to a bundled drawable. Any other type, such as 6,
        // leaves the image view as it was.
        when (model.type) {
            1 -> {
                image_icon.setImageResource(R.drawable.system_msg)
            }
            2 -> {
                image_icon.setImageResource(R.drawable.system_activity)
            }
            3 -> {
                image_icon.setImageResource(R.drawable.system_follow)
            }
            4 -> {
                image_icon.setImageResource(R.drawable.system_zan)
            }
            5 -> {
                image_icon.setImageResource(R.drawable.system_comment)
            }
            7 -> {
                image_icon.setImageResource(R.drawable.system_quan)
            }
            8 -> {
                image_icon.setImageResource(R.drawable.system_zhuan)
            }
            9 -> {
                image_icon.setImageResource(R.drawable.system_order)
            }
        }
        // The count text is always written, but the badge is visible only when count is above
        // zero; for example, 0 hides it while 12 shows "12".
        textNumber.text = model.count.toString()
        if (model.count > 0) {
            textNumber.visibility = View.VISIBLE
        } else {
            textNumber.visibility = View.GONE
        }
    }
}
