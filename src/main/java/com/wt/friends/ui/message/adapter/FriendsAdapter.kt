/*
 * Binds a friend list of MessageBean rows, showing each friend's avatar from head_icon and a
 * display name; only the whole row is registered for clicks.
 */
package com.wt.friends.ui.message.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.bean.MessageBean

class FriendsAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<MessageBean>(recyclerView, R.layout.item_friends) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageBean) {
        val image_head = helper.getImageView(R.id.image_head)
        ImageUtil.getInstance().loadImage(mContext, image_head, model.head_icon)
        val textNickName = helper.getTextView(R.id.text_nickname)
        // A remark wins over the nickname, and an empty remark falls back to the nickname.
        if (model.remarks == "") {
            textNickName.text = model.nickname
        } else {
            textNickName.text = model.remarks
        }
    }
}
