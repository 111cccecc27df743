/*
 * Binds one user search result: the avatar, plus a display name built from the remark, or the
 * nickname when the remark is empty. FindUtil.findSearch receives a red color, the display name
 * and the row's keywords, and its result becomes the name text. Only taps on the name are
 * registered, for the host's item-child listener.
 */
package com.wt.friends.ui.home.adapter

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.utils.FindUtil

import org.json.JSONObject

/**
 * 描述：搜索用户
 */
class SearchUserAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_friends_search) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_user_name)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val tvName = helper.getTextView(R.id.text_user_name)
        val imgHead = helper.getImageView(R.id.headImage)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("head_icon"))
        val remarks = model.optString("remarks")
        tvName.text = FindUtil.findSearch(Color.parseColor("#E63A3A"),
                if(remarks.isEmpty()) model.optString("nickname") else remarks,
                model.optString("keywords")
        )
    }
}
