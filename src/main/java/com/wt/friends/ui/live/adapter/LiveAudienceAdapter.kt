/*
 * Shows audience avatars from JSONObject entries in item_live_audience_header rows, capped at
 * three. Any entry without an avatar URL gets the default head image.
 */
package com.wt.friends.ui.live.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import org.json.JSONObject

class LiveAudienceAdapter(rv: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(rv, R.layout.item_live_audience_header) {
    // Show at most three audience avatars
    override fun getItemCount(): Int = if (super.getItemCount() > 3) 3 else super.getItemCount()


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Taps on an avatar are reported through the item-child click listener.
        helper.setItemChildClickListener(R.id.imgHeader)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // The empty default means a missing key and an empty value both take the default-avatar
        // branch.
        val imgHeader = model.optString("imgHeader", "")
        val img = helper.getImageView(R.id.imgHeader)
        if (imgHeader.isNotEmpty()) {
            ImageUtil.getInstance().loadImage(mContext, img, imgHeader)
        } else {
            // Setting the fallback explicitly stops a recycled view from still showing another
            // viewer's picture.
            img.setImageResource(R.drawable.default_head)
        }
    }

}
