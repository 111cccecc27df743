/*
 * Binds a list of comment JSON objects in two layouts: top-level comments and their replies.
 * fillData picks the layout from each object's itemType flag. A top-level row with a non-empty
 * son_list builds a nested ActivityCommentAdapter of this same class in its own RecyclerView.
 * Before that, it tags each reply with itemType 1 and the parent's display name so the nested rows
 * render as replies. Child clicks from both levels reach one shared listener, and the stored user
 * id decides which rows offer deletion.
 */
package com.wt.friends.ui.activities.adapter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.utils.FindUtil

import org.json.JSONObject

class ActivityCommentAdapter(recyclerView: RecyclerView?, act: ProAct) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    /**
     * Used here only to show toasts, and handed down unchanged to every nested reply adapter.
     */
    var mAct = act
    /**
     * Read once when the adapter is built, so later changes to the stored UID are not seen by this
     * instance. It is compared with each row's uid string to decide whether the delete button
     * shows.
     */
    var mUid = SPUtils.get(Configs.BaseKey.getUID(), "") as String

    /**
     * Returns a layout resource id as the view type, so the base adapter inflates the reply layout
     * for rows flagged itemType 1. Every other row gets the comment layout, including rows without
     * the key, since optInt yields 0 for it.
     */
    override fun getItemViewType(position: Int): Int {
        var item = getItem(position)
        return if(item.optInt("itemType") == 1){
            R.layout.item_activity_comment_reply
        } else {
            R.layout.item_activity_comment_info
        }
    }

    /**
     * The same five child ids are registered for both view types. Taps on them go to the listener
     * set through setOnItemChildClickListener, which nested reply adapters share.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper!!.setItemChildClickListener(R.id.linear_reply)
        helper!!.setItemChildClickListener(R.id.text_comment_title)
        helper!!.setItemChildClickListener(R.id.text_delete)
        helper!!.setItemChildClickListener(R.id.layoutFabulous)
        helper!!.setItemChildClickListener(R.id.text_reply_info)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        if(model!!.optInt("itemType") == 1){
            showCommentReplyInfo(helper, position, model!!)
        } else {
            showCommentItemInfo(helper, position, model!!)
        }
    }

    private fun showCommentItemInfo(helper: BGAViewHolderHelper?, position: Int, model: JSONObject){
        val imageView = helper!!.getImageView(R.id.image_icon)
        ImageUtil.getInstance().loadImage(mContext, imageView, model!!.optString("head_icon"))
        // optString returns an empty string for a missing key, so a row without remarks falls back
        // to nickname. The chosen name is also handed to replies as formNickName.
        var nickName = model!!.optString("remarks")
        if(nickName.length == 0){
            nickName = model!!.optString("nickname")
        }
        helper!!.setText(R.id.text_name, nickName)
        helper!!.setText(R.id.text_date, model!!.optString("create_time"))
        helper!!.setText(R.id.text_content, model!!.optString("content"))
        //显示回复信息
        val tvReplyInfo = helper!!.getTextView(R.id.text_reply_info)
        val showName = model!!.optString("show_name")
        val showCount = model!!.optInt("show_count")
        // The summary line is hidden when either the name is empty or the count is zero or
        // missing.
        if(showName.isEmpty() || showCount == 0){
            tvReplyInfo.visibility = View.GONE
        } else {
            tvReplyInfo.visibility = View.VISIBLE
            val value = "$showName 等人 共${showCount}条回复>"
            val aLen = showName.length
            val ssb = SpannableString(value)
            var span1 = ForegroundColorSpan(Color.parseColor("#0069C6"))
            ssb.setSpan(span1, 0, aLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            var span2 = ForegroundColorSpan(Color.parseColor("#0069C6"))
            // Worked example: showName "Tom" and show_count 5 give "Tom 等人 共5条回复>". The first span
            // colors indices 0 to 3 ("Tom"). aLen + 4 = 7 skips the space, 等, 人 and the second
            // space, so the second span colors "共5条回复>" to the end.
            ssb.setSpan(span2, aLen + 4, value.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // LinkMovementMethod lets the TextView dispatch touches to clickable spans, and the
            // link color is set fully transparent.
            tvReplyInfo.movementMethod = LinkMovementMethod.getInstance()
            tvReplyInfo.setLinkTextColor(Color.parseColor("#00000000"))
            tvReplyInfo.text = ssb
        }

        val isFabulous = model!!.optInt("is_fabulous")
        val tvZan = helper!!.getTextView(R.id.text_fabulous_count)
        tvZan.text = model!!.optString("fabulous_num")
        var imgDZ = helper!!.getImageView(R.id.image_zan)
        // Only is_fabulous 1 counts as liked. Any other value, including a missing key, shows the
        // normal icon with a gray count.
        if(isFabulous == 1){
            imgDZ.setImageResource(R.mipmap.pic_fabulous_select_icon2)
            tvZan.setTextColor(Color.parseColor("#D53A3A"))
        } else {
            imgDZ.setImageResource(R.mipmap.pic_fabulous_normal_icon2)
            tvZan.setTextColor(Color.parseColor("#999999"))
        }

        // INVISIBLE rather than GONE keeps the delete button's space in rows written by other
        // users.
        if(mUid == model!!.optString("uid")){
            helper!!.setVisibility(R.id.text_delete, View.VISIBLE)
        } else {
            helper!!.setVisibility(R.id.text_delete, View.INVISIBLE)
        }
        val recycler = helper!!.getView(R.id.recycler) as RecyclerView
        // Each bind of a comment with replies creates a fresh nested adapter. It shares this
        // adapter's child-click listener, so taps inside replies reach the same handler as
        // top-level taps.
        if (model!!.has("son_list") && model!!.optJSONArray("son_list").length() > 0){
            recycler!!.visibility = View.VISIBLE
            recycler!!.setHasFixedSize(true)
            recycler!!.isNestedScrollingEnabled = false
            recycler!!.isFocusableInTouchMode = false
            recycler!!.layoutManager = LinearLayoutManager(mContext)
            val mAdapter = ActivityCommentAdapter(recycler, mAct)
            mAdapter.setOnItemChildClickListener(mOnItemChildClickListener)
            recycler!!.adapter = mAdapter
            val animator = DefaultItemAnimator()
            recycler!!.itemAnimator = animator
            val arrSons = model!!.optJSONArray("son_list")
            var models = ArrayList<JSONObject>()
            var len = arrSons.length() ?: 0
            for(position in 0 until len){
                var children = arrSons.optJSONObject(position)
                // put changes the JSONObject held inside son_list itself, so the parent model
                // keeps these two keys after binding. itemType 1 makes the nested adapter use the
                // reply layout and formNickName feeds its reply prefix.
                children!!.put("itemType", 1)
                children!!.put("formNickName", nickName)
                models.add(children!!)
            }
            mAdapter.setData(models)
        } else {
            recycler!!.visibility = View.GONE
        }
        if(position == mData!!.size - 1){
            helper!!.setVisibility(R.id.vLine, View.VISIBLE)
        } else {
            helper!!.setVisibility(R.id.vLine, View.VISIBLE)
        }
        imageView.setOnClickListener {
            // optInt gives 0 when is_look is absent, so a missing flag also blocks opening the
            // profile.
            if(model!!.optInt("is_look") == 0){
                mAct!!.showToast("该用户禁止陌生人查看主页！")
                return@setOnClickListener
            }
            // Opens the profile screen with the comment author's uid under the friendId key.
            var intent = Intent(mContext, CircleFriendInfoAct::class.java)
            var bundle = Bundle()
            bundle.putString("friendId", model!!.optString("uid"))
            intent!!.putExtras(bundle)
            mContext!!.startActivity(intent)
        }
    }

    /**
     * Reply rows show no reply summary and no nested list. Their text is prefixed with the
     * parent's display name, which showCommentItemInfo stored as formNickName.
     */
    private fun showCommentReplyInfo(helper: BGAViewHolderHelper?, position: Int, model: JSONObject){
        val imageView = helper!!.getImageView(R.id.image_icon)
        ImageUtil.getInstance().loadImage(mContext, imageView, model!!.optString("head_icon"))
        var nickName = model!!.optString("remarks")
        if(nickName.length == 0){
            nickName = model!!.optString("nickname")
        }
        helper!!.setText(R.id.text_name, nickName)
        helper!!.setText(R.id.text_date, model!!.optString("create_time"))
        val formNickName = model!!.optString("formNickName")
        // For formNickName "Tom" and content "hi" this builds "回复 Tom：hi". The string, the name
        // and a blue color go to FindUtil.findSearch, and its result becomes the content text.
        val oldStr = "回复 ${formNickName}：${model!!.optString("content")}"
        helper!!.setText(R.id.text_content, FindUtil.findSearch(Color.parseColor("#2971FF"), oldStr, formNickName))
        val isFabulous = model!!.optInt("is_fabulous")
        val tvZan = helper!!.getTextView(R.id.text_fabulous_count)
        tvZan.text = model!!.optString("fabulous_num")
        var imgDZ = helper!!.getImageView(R.id.image_zan)
        if(isFabulous == 1){
            imgDZ.setImageResource(R.mipmap.pic_fabulous_select_icon2)
            tvZan.setTextColor(Color.parseColor("#D53A3A"))
        } else {
            imgDZ.setImageResource(R.mipmap.pic_fabulous_normal_icon2)
            tvZan.setTextColor(Color.parseColor("#999999"))
        }

        if(mUid == model!!.optString("uid")){
            helper!!.setVisibility(R.id.text_delete, View.VISIBLE)
        } else {
            helper!!.setVisibility(R.id.text_delete, View.INVISIBLE)
        }
        if(position == mData!!.size - 1){
            helper!!.setVisibility(R.id.vLine, View.VISIBLE)
        } else {
            helper!!.setVisibility(R.id.vLine, View.VISIBLE)
        }
        imageView.setOnClickListener {
            if(model!!.optInt("is_look") == 0){
                mAct!!.showToast("该用户禁止陌生人查看主页！")
                return@setOnClickListener
            }
            var intent = Intent(mContext, CircleFriendInfoAct::class.java)
            var bundle = Bundle()
            bundle.putString("friendId", model!!.optString("uid"))
            intent!!.putExtras(bundle)
            mContext!!.startActivity(intent)
        }
    }

}
