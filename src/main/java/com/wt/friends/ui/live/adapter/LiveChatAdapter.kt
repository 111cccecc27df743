/*
 * Renders live-room chat lines, where each model carries its message body as a JSON string under
 * "msg" plus the sender's nickName. The decoded msgType, matched against LiveMessageType values,
 * picks the text format, and sender names are coloured #98BBFF.
 */
package com.wt.friends.ui.live.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.friends.R
import com.wt.friends.ui.live.room.im.LiveMessageType
import com.wt.friends.utils.StringUtils
import org.json.JSONObject

class LiveChatAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_live_chat) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Taps on btnLike are reported through the item-child click listener.
        helper.setItemChildClickListener(R.id.btnLike)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textMsg = helper.getTextView(R.id.textMsg)
        // The inner JSON is parsed again on every bind, and the JSONObject constructor throws
        // JSONException when the string is not valid JSON.
        val jsonObj = JSONObject(model.optString("msg"))
        when (jsonObj.optInt("msgType")) {
            LiveMessageType.LIVE_ROOM_WELCOME -> {
                textMsg.text = jsonObj.optString("txt")
            }
            LiveMessageType.LIVE_ROOM_TXT -> {
                // The full-width colon is part of name, so the text passed to findSearch as the
                // part to colour includes it.
                val name = "${model.optString("nickName")}："
                val match = name + jsonObj.optString("txt")
                val string = StringUtils.findSearch(Color.parseColor("#98BBFF"), match, name)
                textMsg.text = string
            }
            LiveMessageType.LIVE_ROOM_JOIN -> {
                val name = " [${jsonObj.optString("audienceName")}] "
                val msg = "欢迎" + name + "进入直播间"
                val sp = SpannableString(msg)
                // The span runs from index 2 to length minus 5, which skips the two-character
                // prefix and the five-character suffix. For audienceName "Tom", msg has 14
                // characters and span 2..9 colours " [Tom] ".
                sp.setSpan(ForegroundColorSpan(Color.parseColor("#98BBFF")), 2, msg.length - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textMsg.text = sp
            }
            LiveMessageType.LIVE_ROOM_PRAISE -> {
                val name = model.optString("nickName")
                val msg = "$name 为主播点赞了"
                val string = StringUtils.findSearch(Color.parseColor("#98BBFF"), msg, name)
                textMsg.text = string
            }
            LiveMessageType.LIVE_ROOM_PRAISE_COUNT -> {

            }
            LiveMessageType.LIVE_ROOM_SECKILL_GOODS -> {

            }
            else -> {
                // Any other type, such as 6 or 7, shows the raw model JSON.
                textMsg.text = model.toString()
            }
        }
    }

}
