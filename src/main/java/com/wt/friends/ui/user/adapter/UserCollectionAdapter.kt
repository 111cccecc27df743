/*
 * Renders a mixed list of collected items from JSON: rows whose "type" is 3 show as posts with
 * author, text, images or video and like, comment and favourite counts, and every other row shows
 * as a goods card with logo, prices and sales. getItemViewType and fillData branch on the same
 * "type" test, so the inflated layout matches the views the bind code looks up. Post text gets
 * clickable markers for a forwarded circle and a forwarded user, which open screens through the
 * host ProAct, and photo grids open a preview through a private delegate.
 */
package com.wt.friends.ui.user.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.VideoAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout

import java.io.File

import org.json.JSONObject

class UserCollectionAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(
        recyclerView,
        R.layout.item_dynamic
    ) {
    /**
     * Host activity, taken from the adapter context in init; every navigation and toast in the
     * click handlers goes through it.
     */
    var mAct: ProAct
    /**
     * Returns a layout resource as the view type: type 3 maps to the post layout, and anything
     * else, including a missing type read as 0, maps to the goods layout.
     */
    override fun getItemViewType(position: Int): Int {
        val data = getItem(position)
        if (data.optInt("type") == 3) return R.layout.item_dynamic
        return R.layout.item_user_collection_goods
    }

    /**
     * These ids are reported through the base adapter's item-child click callback rather than
     * handled in this class.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.layoutUser)
        helper.setItemChildClickListener(R.id.shadowLayout)
        helper.setItemChildClickListener(R.id.img_zan)
        helper.setItemChildClickListener(R.id.img_cang)
        helper.setItemChildClickListener(R.id.img_share)
        helper.setItemChildClickListener(R.id.imgDel)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        if (model.optInt("type") == 3) {
            showDynamicView(helper, position, model)
        } else {
            showGoodsView(helper, position, model)
        }
    }



    private fun showDynamicView(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textView = helper.getTextView(R.id.text_title)
        textView.text = model.optString("title")
        val v = helper.getView(R.id.vLable)
        val layoutParams = v.layoutParams
        // The title's width is only known after layout, so the label view is resized in a posted
        // task to match the laid-out title.
        textView.post {
            layoutParams.width = textView.width
            v.layoutParams = layoutParams
        }

        val imgHead = helper.getImageView(R.id.img_head)
        // Author data comes from a nested userInfo object when that key exists, and otherwise from
        // the row itself; remarks win, with nickname as the fallback when remarks are empty. If
        // userInfo exists but is not an object, neither avatar nor name is set.
        if (model.has("userInfo")) {
            var user = model.optJSONObject("userInfo")
            if (user != null) {
                ImageUtil.getInstance().loadImage(mContext, imgHead, user.optString("head_icon"))
                var remark = user.optString("remarks")
                if (remark.isEmpty()) remark = user.optString("nickname")
                helper.setText(R.id.text_name, remark)
            }
        } else {
            ImageUtil.getInstance().loadImage(mContext, imgHead, model.optString("head_icon"))
            var remark = model.optString("remarks")
            if (remark.isEmpty()) remark = model.optString("nickname")
            helper.setText(R.id.text_name, remark)
        }
        helper.setText(R.id.text_time, model.optString("create_time"))
        var forwardCircleTitle = model.optString("forward_circle_title")//转发的圈子
        var forwardUserTitle = model.optString("forward_user_title")//转发的朋友
        var contentStr = model.optString("content")
        // Each marker is appended only when its title is non-empty, circle first, so the content
        // ends with the circle marker followed by the user marker.
        if (forwardCircleTitle.isNotEmpty()) {
            forwardCircleTitle = "##${forwardCircleTitle}圈子"
            contentStr += forwardCircleTitle
        }
        if (forwardUserTitle.isNotEmpty()) {
            forwardUserTitle = "##${forwardUserTitle}"
            contentStr += forwardUserTitle
        }
        // The markers close the content, so both spans are counted back from its end; an empty
        // marker gives a zero-length span.
        val forwardCircleIndex = contentStr.length - forwardUserTitle.length - forwardCircleTitle.length
        // Example: content "abc" plus a circle title "X" gives a 5-character circle marker, and a
        // user title "Y" gives a 3-character user marker; the text is 11 long, so the circle span
        // covers 3..8 and the user span covers 8..11.
        val forwardUserIndex = contentStr.length - forwardUserTitle.length
        val ss = SpannableString(contentStr) //建立富文本
        // Opens the forwarded circle's details with circle_id; the draw override paints the marker
        // blue with no underline.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("circleId", model.optString("circle_id"))
                mAct.onIntent(CircleDetailsAct::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4") //设置链接文字颜色
                ds.isUnderlineText = false
            }
        }

        ss.setSpan(clickableSpan, forwardCircleIndex, forwardCircleIndex + forwardCircleTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val clickableSpanFriend = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // A forward_is_look of 0, which is also what a missing field reads as, shows a
                // toast instead of opening the profile.
                if (model.optInt("forward_is_look") == 0) {
                    mAct.showToast("该用户禁止陌生人查看主页！")
                    return
                }
                val bundle = Bundle()
                bundle.putString("friendId", model.optString("forward_user_id"))
                mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4") //设置链接文字颜色
                ds.isUnderlineText = false
            }
        }

        ss.setSpan(clickableSpanFriend, forwardUserIndex, forwardUserIndex + forwardUserTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textViewContent = helper.getTextView(R.id.text_content)


        textViewContent.movementMethod = LinkMovementMethod.getInstance() //开始响应点击事件

        // A transparent link colour leaves the visible marker colour to the spans'
        // updateDrawState.
        textViewContent.setLinkTextColor(Color.parseColor("#00000000"))
        textViewContent.setHighlightColor(Color.parseColor("#00000000")) //去除点击后的高亮背景

        textViewContent.text = ss
        val relativeLayout = helper.getView(R.id.relalayout_vider) as RelativeLayout
        val snpHolder = helper.getView(R.id.snplPhotos) as BGASortableNinePhotoLayout

        // 九宫格图片
        if (model.optInt("is_video") != 1) {
            relativeLayout.visibility = View.GONE
            val imgs = model.optJSONArray("imgs")
            if (imgs != null && imgs.length() > 0) {
                snpHolder.visibility = View.VISIBLE
                val list = ArrayList<String>()
                for (i in 0 until imgs.length()) {
                    val img = imgs.optJSONObject(i)
                    list.add(img.optString("imgurl"))
                }
                snpHolder.setData(list)
                // A fresh delegate bound to this grid is set on every bind, so the preview reads
                // the grid's current data.
                snpHolder.setDelegate(onItemClick(mContext, snpHolder))
            } else {
                snpHolder.visibility = View.GONE
            }
        } else {
            // Video posts use only the first imgs entry: its imgurl is loaded as the thumbnail and
            // is also passed to VideoAct as videoUrl on tap.
            snpHolder.visibility = View.GONE
            val imgs = model.optJSONArray("imgs")
            if (imgs != null && imgs.length() > 0) {
                relativeLayout.visibility = View.VISIBLE
                val imageView = helper.getImageView(R.id.img_video)
                val img = imgs.optJSONObject(0)
                val url = img.optString("imgurl")
                ImageUtil.getInstance().loadImage(mContext, imageView, url)
                // The listener is reassigned on each bind, so a recycled row opens the URL of the
                // row it now shows.
                relativeLayout.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("videoUrl", url)
                    mAct.onIntent(VideoAct::class.java, bundle)
                }
            } else {
                relativeLayout.visibility = View.GONE
            }
        }
        val imgZan = helper.getImageView(R.id.img_zan)
        val textZan = helper.getTextView(R.id.text_zan_count)
        textZan.text = model.optString("fabulous_num")
        // Liked posts (is_fabulous 1) get the red icon and count colour, and any other value gets
        // the grey pair; favourites below follow the same rule on is_collection.
        if (model.optInt("is_fabulous") == 1) {
            imgZan.setImageResource(R.mipmap.pic_zan_red_icon)
            textZan.setTextColor(Color.parseColor("#CC3939"))
        } else {
            imgZan.setImageResource(R.mipmap.pic_zan_black_icon)
            textZan.setTextColor(Color.parseColor("#8D8F9C"))
        }
        val imgPing = helper.getImageView(R.id.img_ping)
        val textPing = helper.getTextView(R.id.text_ping_count)
        textPing.text = model.optString("comment_num")
        val imgCang = helper.getImageView(R.id.img_cang)
        val textCang = helper.getTextView(R.id.text_cang_count)
        textCang.text = model.optString("collection_num")
        if (model.optInt("is_collection", 0) == 1) {
            imgCang.setImageResource(R.mipmap.pic_cang_red_icon)
            textCang.setTextColor(Color.parseColor("#CC3939"))
        } else {
            imgCang.setImageResource(R.mipmap.pic_cang_black_icon)
            textCang.setTextColor(Color.parseColor("#8D8F9C"))
        }
    }

    private fun showGoodsView(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val imgGoods = helper.getImageView(R.id.imgGoodsIcon)
        ImageUtil.getInstance().loadImage(mContext, imgGoods, model.optString("logo"))
        helper.setText(R.id.textGoodsTitle, model.optString("title"))
        helper.setText(R.id.textSalesCount, "已售" + model.optString("sales"))
        helper.setText(R.id.textNewPrice, model.optString("price"))
        val textOldPrice = helper.getTextView(R.id.textOldPrice)
        textOldPrice.text = "￥" + model.optString("market_price")
        // Assigning flags replaces all paint flags, so anti-aliasing is switched back on right
        // after the strike-through is set.
        textOldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        textOldPrice.paint.isAntiAlias = true
    }

    init {
        // The adapter's context must be a ProAct, or this cast throws when the adapter is built.
        mAct = mContext as ProAct
    }


    /**
     * Grid delegate that only reacts to taps on a photo; the add, delete and reorder callbacks do
     * nothing.
     */
    private class onItemClick(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {
        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: ArrayList<String>) {

        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
        }

        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
            val photoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val builder = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(photoDir) // 保存图片的目录
            // One photo opens a single preview, and several open the whole list at the tapped
            // position; saved images go to the album path directory.
            if (mSnplPhotos.itemCount == 1) {
                builder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                builder.previewPhotos(mSnplPhotos.data).currentPosition(position)
            }
            mContext.startActivity(builder.build())
        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {

        }
    }


}
