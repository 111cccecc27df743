/*
 * Renders user search results as JSONObject rows, each with an avatar, a nickname formatted
 * against the search keywords and an action label chosen by friendship state. Both the row and the
 * action label report clicks, so the host can handle each separately.
 */
package com.wt.friends.ui.message.adapter

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.utils.FindUtil

import org.json.JSONObject

class FriendsAddAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_friends_add) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
        helper.setItemChildClickListener(R.id.text_add_friends)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val keywords = model.optString("keywords")
        val nickname = model.optString("nickname")
        val textNickName = helper.getTextView(R.id.text_search_name)
        val imgAvatar = helper.getImageView(R.id.image_head)
        ImageUtil.getInstance().loadImage(mContext, imgAvatar, model.optString("head_icon"))
        // FindUtil.findSearch receives a fixed color, the nickname and the keywords carried on the
        // item itself, and its result becomes the name text.
        textNickName.text = FindUtil.findSearch(Color.parseColor("#408BCE"), nickname, keywords)
        val textAddType = helper.getTextView(R.id.text_add_friends)
        val isFriends = model.optInt("is_friends")
        // An is_friends value of 1 shows the view-info label. Any other value, including a missing
        // field read as 0, shows the add-friend label.
        if (isFriends == 1) {
            textAddType.text = "查看信息"
        } else {
            textAddType.text = "+加好友"
        }
    }

}
