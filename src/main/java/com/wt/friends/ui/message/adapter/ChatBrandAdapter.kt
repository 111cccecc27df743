/*
 * Shows a chat history grouped into blocks, where each outer JSONObject carries a show_time label
 * and a son_list array of messages. For every block, fillData builds a nested vertical list driven
 * by a new ChatAdapter, wires up its child clicks and fills it with that block's messages. Clicks
 * open a friend profile, a circle's details or a full-screen photo preview, all started from
 * mContext, which must be a ProAct for the first two. getChatItemCount gives callers the total
 * number of messages across all blocks.
 */
package com.wt.friends.ui.message.adapter

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.wt.friends.R
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct

import org.json.JSONObject

class ChatBrandAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_msg_brand) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        helper.setText(R.id.text_time, model.optString("show_time"))
        val rv_msg = helper.getView(R.id.rv_msg) as RecyclerView
        rv_msg.layoutManager = LinearLayoutManager(mContext)
        val msgAdapter = ChatAdapter(rv_msg)
        // Here position is the index inside this block's son_list, not the position of the outer
        // block.
        msgAdapter.setOnItemChildClickListener { parent, childView, position ->
            val item = msgAdapter.getItem(position)
            val id = childView.id
            when (id) {
                R.id.img_head -> {
                    val from = item.optString("from")
                    val act = mContext as ProAct
                    val is_look = item.optInt("is_look")
                    // A missing is_look reads as 0, so the profile stays closed unless the field
                    // is present and non-zero.
                    if (is_look == 0) {
                        act.showToast("该用户禁止陌生人查看主页！")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("friendId", from)
                        act.onIntent(CircleFriendInfoAct::class.java, bundle)
                    }
                }
                R.id.shadowLayout -> {
                    val act = mContext as ProAct
                    val data = item.optJSONObject("data")
                    // Taps on a link card that has no data object do nothing.
                    if (data != null) {
                        val bundle = Bundle()
                        bundle.putString("circleId", data.optString("id"))
                        act.onIntent(CircleDetailsAct::class.java, bundle)
                    }
                }
                R.id.img_msg -> {
                    val content = item.optString("content")
                    showPreview(content)
                }
            }
        }
        rv_msg.adapter = msgAdapter
        val list = ArrayList<JSONObject>()
        // Each son_list entry is copied in array order, so the messages in a block keep the order
        // they have in the array.
        val jsonObject = model.optJSONArray("son_list")
        for (index in 0 until jsonObject.length()) {
            list.add(jsonObject.optJSONObject(index))
        }
        msgAdapter.setData(list)
    }

    private fun showPreview(imgUrl: String) {
        val photoPreviewIntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
        photoPreviewIntentBuilder.previewPhoto(imgUrl) // 当前预览的图片路径
        mContext.startActivity(photoPreviewIntentBuilder.build())
    }

    /**
     * Adds up the son_list lengths of every block; for example, blocks holding 3 and 2 messages
     * give 5.
     */
    fun getChatItemCount(): Int {
        var count = 0
        for (index in 0 until mData.size) {
            val model = mData.get(index)
            val innerList = model.optJSONArray("son_list")
            count += innerList.length()
        }
        return count
    }
}
