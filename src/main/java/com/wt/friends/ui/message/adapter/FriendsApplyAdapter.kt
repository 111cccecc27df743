/*
 * Lists incoming friend requests from JSONObject rows, each showing an avatar, a display name, the
 * request message and a status area driven by the state field. The ignore button, the agree button
 * and the info area all report clicks, so the host can act on a request.
 */
package com.wt.friends.ui.message.adapter

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R

import org.json.JSONObject

class FriendsApplyAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_friends_apply) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_ignore)
        helper.setItemChildClickListener(R.id.text_agree)
        helper.setItemChildClickListener(R.id.info_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textNickName = helper.getTextView(R.id.text_nickname)
        val imgHead = helper.getImageView(R.id.image_head)
        val textStatus = helper.getTextView(R.id.text_status_content)
        val textContent = helper.getTextView(R.id.text_content)
        val linearStatus = helper.getView(R.id.linear_status) as LinearLayout
        val textStatusMsg = helper.getTextView(R.id.text_status_msg)
        textStatus.text = "请求添加你为好友"
        textContent.text = model.optString("content")
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("head_icon"))
        // A non-empty remark replaces the nickname; for example, remarks "" with nickname Tom
        // shows Tom.
        var nickname = model.optString("remarks")
        if (nickname.isEmpty()) {
            nickname = model.optString("nickname")
        }
        textNickName.text = nickname
        // Both status views are hidden first because rows are recycled. Each branch then reveals
        // only what its state needs, and a state outside 0 to 2 leaves both hidden.
        linearStatus.visibility = View.GONE
        textStatusMsg.visibility = View.GONE
        // State 0, which is also what a missing field reads as, shows the pending area. State 2
        // shows the ignored label and state 1 shows the agreed label, each in its own fixed color.
        when (model.optInt("state")) {
            0 -> {
                linearStatus.visibility = View.VISIBLE
            }
            2 -> {
                textStatusMsg.visibility = View.VISIBLE
                textStatusMsg.text = "已忽略"
                textStatusMsg.setTextColor(Color.parseColor("#999999"))
            }
            1 -> {
                textStatusMsg.visibility = View.VISIBLE
                textStatusMsg.text = "已同意"
                textStatusMsg.setTextColor(Color.parseColor("#2971FF"))
            }
        }
    }
}
