/*
 * Binds each live-room JSONObject to an item_live row, showing its image, name, popularity and a
 * status icon with a label. Rows are recycled, so every bind sets the status views in each branch.
 */
package com.wt.friends.ui.live.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import org.json.JSONObject

class LiveAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_live) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Taps on btnLike are reported through the adapter's item-child click listener instead of
        // being handled in this class.
        helper.setItemChildClickListener(R.id.btnLike)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val image = helper.getImageView(R.id.img)
        ImageUtil.getInstance().loadImage(mContext,image,model.optString("image"))
        helper.setText(R.id.textTitle,model.optString("name"))
        // optString returns an empty string for a missing key, so a room without popularity shows
        // only the prefix.
        helper.setText(R.id.textView,"当前人气"+model.optString("popularity"))
        // optInt gives 0 when status is missing; only 1 (live) and 2 (away) show a status icon
        // and label.
        val status = model.optInt("status")
        val imgStatus = helper.getImageView(R.id.imgStatus)
        if(status == 1){
            imgStatus.setImageResource(R.mipmap.pic_live_ing_icon)
            helper.setText(R.id.textStatus,"直播中")
        }else if(status == 2){
            imgStatus.setImageResource(R.mipmap.pic_live_end_icon)
            helper.setText(R.id.textStatus,"离开")
        }else{
            // Clearing the icon and label stops a recycled row from keeping the previous room's
            // status when this room has neither status 1 nor 2.
            imgStatus.setImageDrawable(null)
            helper.setText(R.id.textStatus,"")
        }
    }

}
