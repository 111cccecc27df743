/*
 * Binds the conversation list from MessageBean rows, showing the partner avatar from to_icon, a
 * display name, the message content, its time and a count badge. Both the whole row and del_btn
 * report clicks, so the host can handle each separately.
 */
package com.wt.friends.ui.message.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.bean.MessageBean

class FriendsChatAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<MessageBean>(recyclerView, R.layout.item_friends_msg) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
        helper.setItemChildClickListener(R.id.del_btn)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageBean) {
        val imgUrl = helper.getImageView(R.id.image_head)
        val textNickName = helper.getTextView(R.id.text_nickname)
        // A non-empty remark is shown in place of to_nickname.
        if (model.remarks == "") {
            var nickname = model.to_nickname
            textNickName.text = nickname
        } else {
            textNickName.text = model.remarks
        }
        val textContent = helper.getTextView(R.id.text_content)
        textContent.text = model.content
        val textTime = helper.getTextView(R.id.text_time)
        textTime.text = model.time
        ImageUtil.getInstance().loadImage(mContext, imgUrl, model.to_icon)
        val textNumber = helper.getTextView(R.id.text_number)
        // The badge appears only for a positive count; for example, a count of 3 shows "3", while
        // zero or a negative value hides it.
        if (model.count > 0) {
            textNumber.text = model.count.toString()
            textNumber.visibility = View.VISIBLE
        } else {
            textNumber.visibility = View.GONE
        }
    }
}
