/*
 * Lists a post's comments with two row layouts: entries whose itemType is 1 use the comment-info
 * layout with likes and a delete button, and all others use the reply layout. getItemViewType
 * returns the layout id itself, and fillData dispatches on the same itemType test, so each row
 * gets the binder that matches its layout. Both binders prefer a remark over the nickname and open
 * the commenter's profile from the avatar unless the comment's is_look is 0.
 */
package com.wt.friends.ui.circle.adapter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct

import org.json.JSONObject

class DynamicCommentAdapter(recyclerView: RecyclerView, act:ProAct) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    var mAct = act
    /**
     * Read once when the adapter is built; each info row compares it with its comment's uid to
     * decide whether the delete button shows.
     */
    var mUid = SPUtils.get(Configs.BaseKey.getUID(), "") as String

    /**
     * With BGARecyclerViewAdapter the view type is used as the layout to inflate, so returning the
     * layout id chooses the row layout directly.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).optInt("itemType") == 1) {
            R.layout.item_dynamic_comment_info
        } else {
            R.layout.item_dynamic_comment_reply
        }
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.img_thumbs)
        helper.setItemChildClickListener(R.id.text_comment_title)
        helper.setItemChildClickListener(R.id.btn_delete)
        helper.setItemChildClickListener(R.id.btn_fabulous)
        helper.setItemChildClickListener(R.id.btn_report)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        if (model.optInt("itemType") == 1) {
            showCommentItemInfo(helper, position, model)
        } else {
            showCommentReplyInfo(helper, position, model)
        }
    }

    private fun showCommentItemInfo(helper: BGAViewHolderHelper, position: Int, model:JSONObject){
        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("head_icon"))
        // An empty or missing remarks value falls back to nickname.
        var remark = model.optString("remarks")

            if (remark.isEmpty()){
                remark = model.optString("nickname")
            }
        helper.setText(R.id.text_nickname, remark)
        helper.setText(R.id.text_comment_time, model.optString("create_time"))
        helper.setText(R.id.text_content, model.optString("content"))

        val isFabulous = model.optInt("is_fabulous")
        val textView = helper.getTextView(R.id.text_fabulous_count)
        textView.text = model.optString("fabulous_num")
        val imgFabulous = helper.getImageView(R.id.img_fabulous)
        // Both branches set the icon and text colour, so a recycled row never keeps the previous
        // comment's liked state.
        if (isFabulous == 1){
            imgFabulous.setImageResource(R.mipmap.pic_fabulous_select_icon2)
            textView.setTextColor(Color.parseColor("#D53A3A"))
        }else{
            imgFabulous.setImageResource(R.mipmap.pic_fabulous_normal_icon2)
            textView.setTextColor(Color.parseColor("#999999"))
        }
          // 用户只能删除自己的评论
          if (mUid == model.optString("uid")){
              helper.setVisibility(R.id.btn_delete, View.VISIBLE)
          }else {
              // INVISIBLE keeps the button's space, so rows line up whether or not the delete
              // button shows.
              helper.setVisibility(R.id.btn_delete, View.INVISIBLE)
          }

        // The listener is replaced on each bind and captures this model; optInt gives 0 for a
        // missing is_look, so such a comment also only shows the toast.
        imgHead.setOnClickListener {
            val isLook = model.optInt("is_look")
            if (isLook == 0){
                mAct.showToast("该用户禁止陌生人查看主页！")
            }else{
                val intent: Intent = Intent(mContext, CircleFriendInfoAct::class.java)
                val bundle = Bundle()
                bundle.putString("friendId", model.optString("uid"))
                intent.putExtras(bundle)
                mContext.startActivity(intent)
            }

        }
    }

    /**
     * Binds reply rows the same way as comment rows for avatar, name, time and content, but sets
     * no like or delete state.
     */
    private fun showCommentReplyInfo(helper: BGAViewHolderHelper, position: Int, model:JSONObject){


        val imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("head_icon"))
        var remark = model.optString("remarks")
        if (remark.isEmpty()){
            remark = model.optString("nickname")
        }
        helper.setText(R.id.text_nickname, remark)
        helper.setText(R.id.text_comment_time, model.optString("create_time"))
        helper.setText(R.id.text_content, model.optString("content"))

        if (position == mData.size - 1){
            helper.setVisibility(R.id.vLine, View.VISIBLE)
        }else{
            helper.setVisibility(R.id.vLine, View.VISIBLE)
        }
        imgHead.setOnClickListener {
            val isLook = model.optInt("is_look")
            if (isLook == 0){
                mAct.showToast("该用户禁止陌生人查看主页！")
            }else{
                val intent: Intent = Intent(mContext, CircleFriendInfoAct::class.java)
                val bundle = Bundle()
                bundle.putString("friendId", model.optString("uid"))
                intent.putExtras(bundle)
                mContext.startActivity(intent)
            }

        }
    }


}
