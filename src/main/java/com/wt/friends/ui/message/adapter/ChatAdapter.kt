/*
 * Renders the individual messages of a chat thread from JSONObject items, choosing one of six row
 * layouts by who sent the message and what kind it is. getItemViewType returns a layout resource
 * id for each item, and fillData repeats the same two-level decision to call the matching show*
 * method. The two switches must stay in step, or a binder would look up views its layout does not
 * have. Each show* method loads the sender avatar from from_icon, then fills either text, an image
 * address taken from content, or a link card built from the nested data object. Four child views
 * are registered for clicks, so the owning list can react to taps on the bubble, the avatar, the
 * image or the link card.
 */
package com.wt.friends.ui.message.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R

import org.json.JSONObject

class ChatAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {
    /**
     * Items with is_from equal to 1 use the send layouts, and all others use the receive layouts,
     * including items with no is_from, which optInt reads as 0. Type 0 is text, 1 is image and 2
     * is link; any other value falls back to the image layout. For example, is_from 0 with type 2
     * yields item_msg_receive_link.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        var type = item.optInt("type")
        val is_from = item.optInt("is_from") //1我发送的
        if (is_from == 1) {
            return when (type) {
                0 -> R.layout.item_msg_send_text
                1 -> R.layout.item_msg_send_img
                2 -> R.layout.item_msg_send_link
                else -> {
                    R.layout.item_msg_send_img
                }
            }
        } else {
            return when (type) {
                0 -> R.layout.item_msg_receive_text
                1 -> R.layout.item_msg_receive_img
                2 -> R.layout.item_msg_receive_link
                else -> {
                    R.layout.item_msg_receive_img
                }
            }
        }
    }

    /**
     * The same four ids are registered for every view type, whichever layout the row uses.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.container_layout)
        helper.setItemChildClickListener(R.id.img_head)
        helper.setItemChildClickListener(R.id.img_msg)
        helper.setItemChildClickListener(R.id.shadowLayout)
    }

    /**
     * Mirrors getItemViewType: a missing is_from or type reads as 0 in both places, so such an
     * item is bound as received text inside a received-text layout.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val is_from = model?.optInt("is_from")
        var type = model.optInt("type")
        if (is_from == 1) {
            when (type) {
                0 -> showSendMsgTextItem(helper, position, model)
                2 -> showSendMsgLinkItem(helper, position, model)
                1 -> showSendMsgImgItem(helper, position, model)
                else -> showSendMsgImgItem(helper, position, model)
            }
        } else {
            when (type) {
                0 -> showReceiveMsgTextItem(helper, position, model)
                2 -> showReceiveMsgLinkItem(helper, position, model)
                1 -> showReceiveMsgImgItem(helper, position, model)
                else -> showReceiveMsgImgItem(helper, position, model)
            }
        }
    }


    //发送文本消息
    private fun showSendMsgTextItem(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("from_icon"))
        val textMsg = helper.getTextView(R.id.text_msg)
        textMsg.text = model.optString("content")
    }

    //发送图片消息
    private fun showSendMsgImgItem(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("from_icon"))
        //图片消息
        val imgMsg = helper.getImageView(R.id.img_msg)
        // For image messages, content carries the image address rather than message text.
        ImageUtil.getInstance().loadImage(mContext, imgMsg, model.optString("content"))
    }

    //发送链接消息
    private fun showSendMsgLinkItem(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("from_icon"))
        // A missing or non-object data field becomes an empty object, so the three card texts are
        // set to empty strings instead of failing.
        val data = model.optJSONObject("data") ?: JSONObject()
        helper.setText(R.id.text_circle_title, data.optString("name"))
        helper.setText(R.id.text_act_title, data.optString("title"))
        helper.setText(R.id.text_msg_time, data.optString("introduce"))
    }

    //接收文本消息
    private fun showReceiveMsgTextItem(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("from_icon"))
        val textMsg = helper.getTextView(R.id.text_msg)
        textMsg.text = model.optString("content")
    }

    //接收的图片消息
    private fun showReceiveMsgImgItem(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("from_icon"))
        val imgMsg = helper.getImageView(R.id.img_msg)
        ImageUtil.getInstance().loadImage(mContext, imgMsg, model.optString("content"))
    }

    private fun showReceiveMsgLinkItem(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("from_icon"))
        val data = model.optJSONObject("data") ?: JSONObject()
        helper.setText(R.id.text_circle_title, data.optString("name"))
        helper.setText(R.id.text_act_title, data.optString("title"))
        helper.setText(R.id.text_msg_time, data.optString("introduce"))
    }
}
