/*
 * Binds each feed post, a JSONObject, to an item_dynamic row: author avatar and name, time,
 * content text, photos or a video thumbnail, and the like, comment and collect counts. The content
 * text ends with optional clickable circle and user titles; their spans, the video tap and photo
 * taps navigate directly through mAct. The five child views registered in setItemChildListener are
 * handled by whatever item-child listener the owner of the adapter sets. Photo taps go to the
 * nested onItemClick delegate, which opens a full-screen preview.
 */
package com.wt.friends.ui.home.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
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
import org.json.JSONObject
import java.io.File

class DynamicAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_dynamic) {
    /**
     * The cast throws ClassCastException unless the RecyclerView's context is a ProAct.
     */
    var mAct: ProAct = mContext as ProAct

    /**
     * Clicks on these five views are passed to the adapter's item-child click listener with the
     * row position; their handling is not in this class.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.shadowLayout)
        helper.setItemChildClickListener(R.id.img_ping)
        helper.setItemChildClickListener(R.id.img_zan)
        helper.setItemChildClickListener(R.id.img_cang)
        helper.setItemChildClickListener(R.id.img_share)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val vLable = helper.getTextView(2131231903)
        vLable.text = model.optString("title")
        val vline = helper.getView(R.id.vLable)
        val params = vline.layoutParams
        // Match the underline width to the rendered title width
        vLable.post {
            // Runs after the title's next layout pass, when its width is measured; reading the
            // width during binding could give 0 or a recycled row's old width.
            params.width = vLable.width
            vline.layoutParams = params
        }
        val imgHeader = helper.getImageView(R.id.img_header)
        // Author data comes either nested under userInfo or flat on the post itself; if userInfo
        // is present but not an object, the avatar and name are left unchanged.
        if (model.has("userInfo")) {
            val userObj = model.optJSONObject("userInfo")
            if (userObj != null) {
                ImageUtil.getInstance().loadImage(mContext, imgHeader, userObj.optString("head_icon"))
                // A non-empty remarks value wins; otherwise the plain nickname is shown.
                var nickname = userObj.optString("remarks")
                if (nickname.isEmpty()) {
                    nickname = userObj.optString("nickname")
                }
                helper.setText(R.id.text_nickname, nickname)
            }
        } else {
            ImageUtil.getInstance().loadImage(mContext, imgHeader, model.optString("head_icon"))

            var nickname = model.optString("remarks")
            if (nickname.isEmpty()) {
                nickname = model.optString("nickname")
            }
            helper.setText(R.id.text_nickname, nickname)
        }

        helper.setText(R.id.text_time, model.optString("create_time"))

        var settingCircleTitle = model.optString("forward_circle_title")
        var settingUserTitle = model.optString("forward_user_title")

        val content = model.optString("content")
        var spanText = content
        // An empty title stays empty and adds nothing to spanText; a non-empty one gains a "##"
        // prefix, and the circle title also gets the 圈子 suffix.
        if (settingCircleTitle.isNotEmpty()) {
            settingCircleTitle = "##${settingCircleTitle}圈子"
            spanText += settingCircleTitle
        }
        if (settingUserTitle.isNotEmpty()) {
            settingUserTitle = "##$settingUserTitle"
            spanText += settingUserTitle
        }
        // The titles close spanText, so both spans are counted back from its end. An empty title
        // gives a span that covers no text.
        val circleIndex = spanText.length - settingUserTitle.length - settingCircleTitle.length
        val userIndex = spanText.length - settingUserTitle.length
        val ss = SpannableString(spanText)
        // Both spans are drawn blue without underline; this one opens CircleDetailsAct with the
        // post's circle_id.
        ss.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle().apply {
                    putString("circleId", model.optString("circle_id"))
                }
                mAct.onIntent(CircleDetailsAct::class.java, bundle)
            }
        }, circleIndex, circleIndex + settingCircleTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        ss.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                // optInt gives 0 when the key is missing too, so a post without forward_is_look
                // also shows the toast and opens nothing.
                if (model.optInt("forward_is_look") == 0) {
                    mAct.showToast("该用户禁止陌生人查看主页！")
                    return
                }
                val bundle = Bundle().apply {
                    putString("friendId", model.optString("forward_user_id"))
                }
                mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
            }
        }, userIndex, userIndex + settingUserTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val text_content = helper.getTextView(R.id.text_content)
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        text_content.setMovementMethod(LinkMovementMethod.getInstance())
        //处理点击后的背景色
        text_content.setLinkTextColor(Color.parseColor("#00000000"));
        // Transparent link and highlight colours stop a pressed span from showing a coloured
        // background.
        text_content.setHighlightColor(Color.parseColor("#00000000"));
        text_content.text = ss

        val rl_video = helper.getView(R.id.rl_video) as RelativeLayout
        val mSnplPhotos = helper.getView(R.id.snpl_moment_add_photos) as BGASortableNinePhotoLayout
        // Any is_video value other than 1, including a missing one, is treated as a photo post.
        if (model.optInt("is_video") != 1) {
            rl_video.visibility = View.GONE

            val menuArray = model.optJSONArray("imgs")
            if (menuArray != null && menuArray.length() > 0) {
                mSnplPhotos.visibility = View.VISIBLE
                val imgPathList = ArrayList<String>()
                for (j in 0 until menuArray.length()) {
                    val imgObj = menuArray.optJSONObject(j)
                    // Each imgs entry is an object whose imgurl becomes one grid image.
                    imgPathList.add(imgObj.optString("imgurl"))
                }
                mSnplPhotos.setData(imgPathList)
                // A new delegate is attached on every bind, bound to this row's photo layout.
                mSnplPhotos.setDelegate(onItemClick(mContext, mSnplPhotos))
            } else {
                mSnplPhotos.visibility = View.GONE
            }
        } else {
            mSnplPhotos.visibility = View.GONE

            val menuArray = model.optJSONArray("imgs")
            if (menuArray != null && menuArray.length() > 0) {
                rl_video.visibility = View.VISIBLE

                val img_video = helper.getImageView(R.id.img_video)

                // For a video post, the first imgs entry's imgurl is used both as the thumbnail
                // source and as the URL handed to VideoAct.
                val videoUrl = menuArray.optJSONObject(0).optString("imgurl")
                ImageUtil.getInstance().loadImage(mContext, img_video, videoUrl)

                rl_video.setOnClickListener {
                    val bundle = Bundle().apply {
                        putString("videoUrl", videoUrl)
                    }
                    mAct.onIntent(VideoAct::class.java, bundle)
                }
            } else {
                rl_video.visibility = View.GONE
            }
        }

        val img_zan = helper.getImageView(R.id.img_zan)
        val text_zan_count = helper.getTextView(R.id.text_zan_count)
        text_zan_count.text = model.optString("fabulous_num")
        // is_fabulous 1 shows the red icon and count; any other value shows the black, grey-text
        // version.
        if (model.optInt("is_fabulous") == 1) {
            img_zan.setImageResource(R.mipmap.pic_zan_red_icon)
            text_zan_count.setTextColor(Color.parseColor("#CC3939"))
        } else {
            img_zan.setImageResource(R.mipmap.pic_zan_black_icon)
            text_zan_count.setTextColor(Color.parseColor("#8D8F9C"))
        }

        val img_ping = helper.getImageView(R.id.img_ping)
        val text_ping_count = helper.getTextView(R.id.text_ping_count)
        // The comment count has no per-user state, so its icon never changes.
        text_ping_count.text = model.optString("comment_num")

        val img_cang = helper.getImageView(R.id.img_cang)
        val text_cang_count = helper.getTextView(R.id.text_cang_count)
        text_cang_count.text = model.optString("collection_num")
        // Collected state mirrors the like styling: 1 is red, anything else black.
        if (model.optInt("is_collection", 0) == 1) {
            img_cang.setImageResource(R.mipmap.pic_cang_red_icon)
            text_cang_count.setTextColor(Color.parseColor("#CC3939"))
        } else {
            img_cang.setImageResource(R.mipmap.pic_cang_black_icon)
            text_cang_count.setTextColor(Color.parseColor("#8D8F9C"))
        }
    }

    /**
     * Handles only taps on existing photos; add, delete and reorder callbacks are left empty.
     */
    private class onItemClick : BGASortableNinePhotoLayout.Delegate {
        private val mContext: Context
        private val mSnplPhotos: BGASortableNinePhotoLayout

        /**
         * 构造方法
         *
         * mContext      上下文
         * mSnplPhotos      拖拽图片
         */
        constructor(Context: Context, snplPhotos: BGASortableNinePhotoLayout) {
            mContext = Context
            mSnplPhotos = snplPhotos
        }

        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
            // Images saved from the preview go to BASE_ALBUM_IMG_PATH.
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerPreviewBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir(file) // 保存图片的目录
            // One photo uses the single-photo preview; several open the multi-photo preview at the
            // tapped position; with zero items neither branch runs and the builder is started with
            // only the save directory set.
            if (mSnplPhotos.itemCount == 1) {
                // 预览单张图片
                photoPickerPreviewBuilder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                // 预览多张图片
                photoPickerPreviewBuilder.previewPhotos(mSnplPhotos.data)
                        .currentPosition(position) // 当前预览图片的位置
            }
            mContext.startActivity(photoPickerPreviewBuilder.build())
        }

        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: ArrayList<String>) {
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {
        }
    }
}
