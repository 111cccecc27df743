/*
 * Binds vote-entry JSON objects into item_works rows. Each row shows the author avatar and name, a
 * follow button, the vote count and vote button, the text, the first image, and comment and like
 * counters. The vote area's look depends on mStatus, which is set once for the whole adapter,
 * together with each row's is_ticket flag. Taps on the eight registered child ids, including the
 * follow, vote and delete views and both images, go to the host's item-child listener.
 */
package com.wt.friends.ui.activities.adapter

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.pro.ProAct

import org.json.JSONObject

class WorksAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_works) {

    /**
     * Computed at construction, so mContext must be a ProAct whose uid parses as an Int, otherwise
     * building the adapter throws. It is compared with user_info's id to hide the follow button on
     * the viewer's own entries.
     */
    val mUId = (mContext as ProAct).getUid().toInt()
    /**
     * Only 1 enables voting; -1 and any other value render every row as ended. A change shows only
     * in rows bound after it.
     */
    var mStatus = -1

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper!!.setItemChildClickListener(R.id.linear_reply)
        helper!!.setItemChildClickListener(R.id.linear_zhuan)
        helper!!.setItemChildClickListener(R.id.linear_zan)
        helper!!.setItemChildClickListener(R.id.text_follow)
        helper!!.setItemChildClickListener(R.id.image_icon)
        helper!!.setItemChildClickListener(R.id.text_ticket_status)
        helper!!.setItemChildClickListener(R.id.text_delete)
        helper!!.setItemChildClickListener(R.id.image_icon2)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // user_info is required: when it is absent optJSONObject returns null and the !! below
        // throws.
        var userInfo = model!!.optJSONObject("user_info")
        val imgHead = helper!!.getImageView(R.id.image_icon2)
        val tvNick = helper!!.getTextView(R.id.text_nickname)
        ImageUtil.getInstance().loadImage(mContext, imgHead, userInfo!!.optString("head_icon"))
        val remarks = userInfo!!.optString("remarks")
        // Empty or missing remarks fall back to nickname.
        tvNick.text = if(remarks.length == 0)userInfo!!.optString("nickname") else remarks
        helper!!.getTextView(R.id.text_date).text = model!!.optString("create_time")

        val tvGuanZhu = helper!!.getTextView(R.id.text_follow)
        if(model!!.optInt("is_follow") == 1){
            tvGuanZhu.text = "已关注"
        } else {
            tvGuanZhu.text = "+关注"
        }
        if(mUId == userInfo!!.optInt("id")){
            tvGuanZhu.visibility =  View.GONE
        } else {
            tvGuanZhu.visibility =  View.VISIBLE
        }

        val ticketLayout = helper!!.getView(R.id.ticket_layout) as LinearLayout
        val tvTicketNum = helper!!.getTextView(R.id.text_ticket_num)
        val tvStatus = helper!!.getTextView(R.id.text_ticket_status)
        // ticket is shown as text, for example 12 becomes 获得：12票. A missing key gives 获得：票 because
        // optString returns an empty string.
        tvTicketNum.text = "获得：" + model!!.optString("ticket") + "票"
        // Three states result. Voting open and already voted shows a gray fill with black text.
        // Voting open and not voted shows a blue outline with 立即投票. Voting closed shows a gray
        // fill with 活动已结束, whatever is_ticket says.
        if(mStatus == 1){
            if(model!!.optInt("is_ticket") == 1){//已投票
                ticketLayout.setBackgroundResource(R.drawable.base_radius_fill_f2f3f5_8)
                tvTicketNum.setTextColor(Color.parseColor("#000000"))
                tvStatus.text = "已投票"
                tvStatus.setTextColor(Color.parseColor("#000000"))

            } else {
                ticketLayout.setBackgroundResource(R.drawable.base_radius_frame_2971ff_6)
                tvTicketNum.setTextColor(Color.parseColor("#2971FF"))
                tvStatus.text = "立即投票"
                tvStatus.setTextColor(Color.parseColor("#2971FF"))
            }
        } else {
            ticketLayout.setBackgroundResource(R.drawable.base_radius_fill_f2f3f5_8)
            tvTicketNum.setTextColor(Color.parseColor("#000000"))
            tvStatus.text = "活动已结束"
            tvStatus.setTextColor(Color.parseColor("#999999"))
        }

        helper!!.setText(R.id.text_content, model!!.optString("content"))

        val imgShequ = helper!!.getImageView(R.id.image_icon)
        val jsonArray = model!!.optJSONArray("img")
        // The img array must be present. Only its first entry's imgurl is loaded into image_icon.
        if(jsonArray.length() > 0){
            imgShequ!!.visibility = View.VISIBLE
            var jsonImg = jsonArray.optJSONObject(0)
            ImageUtil.getInstance().loadImage(mContext, imgShequ, jsonImg.optString("imgurl"))
        } else {
            imgShequ!!.visibility = View.GONE
        }

        val pingCount = model!!.optInt("comment_num")
        val tvPingCount = helper!!.getTextView(R.id.text_comment_count)
        // A zero or missing count shows the label 评论 instead of 0; the like counter below does the
        // same with 点赞.
        if(pingCount > 0){
            tvPingCount.text = pingCount.toString()
        } else {
            tvPingCount.text = "评论"
        }

        val tvZanCount = helper!!.getTextView(R.id.text_zan_count)
        val zanCount = model!!.optInt("fabulous_num")
        if(zanCount > 0){
            tvZanCount.text = zanCount.toString()
        } else {
            tvZanCount.text = "点赞"
        }
        val imgZan = helper!!.getImageView(R.id.image_zan)
        // is_fabulous 0 or a missing key shows the unliked icon; any other value counts as liked.
        if(model!!.optInt("is_fabulous") == 0){
            imgZan!!.setImageResource(R.drawable.zan_not)
            tvZanCount.setTextColor(Color.parseColor("#999999"))
        } else {
            imgZan!!.setImageResource(R.drawable.zan_yes)
            tvZanCount.setTextColor(Color.parseColor("#E63A3A"))
        }
    }

}
