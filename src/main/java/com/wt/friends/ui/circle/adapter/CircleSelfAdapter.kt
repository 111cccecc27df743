/*
 * Binds each circle entry, a JSONObject, into an item_circle_self row. Cover, title and member
 * count are always set. When the entry carries a circle_content object with an id, the row also
 * shows the author, a post text ending in clickable forwarded-circle and forwarded-user tags, and
 * either a nine-photo grid or a video thumbnail. A full bind runs through the two-argument
 * onBindViewHolder, while a bind with a non-empty payload only re-applies the expand/collapse
 * state read from the model's isOpen flag. Taps on the tags, photos and video start other screens,
 * either through the ProAct held in mAct or through the photo preview builder.
 */
package com.wt.friends.ui.circle.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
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

/**
 * 个人圈子动态适配器
 */
class CircleSelfAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_self) {
    /**
     * The adapter's context is cast once at construction, so the RecyclerView must live in a
     * ProAct; any other context fails with ClassCastException. Span clicks, the toast and the
     * video tap all go through this reference.
     */
    var mAct: ProAct = mContext as ProAct
    /**
     * Registers these views so taps on them reach the item-child click listener attached to this
     * adapter from outside; the adapter itself handles only the tag spans, photos and video.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.img_thumbs)
        helper.setItemChildClickListener(R.id.open_layout)
        helper.setItemChildClickListener(R.id.content_layout)
        helper.setItemChildClickListener(R.id.btn_join)
    }


    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(viewHolder, position, payloads)
        val helper = viewHolder.viewHolderHelper
        val model = getItem(position)
        // An empty payload means a full rebind. Any payload, whatever it holds, takes the light
        // path below, which touches only the toggle text, arrow and content_layout visibility, so
        // a caller can flip isOpen in the model and notify with a payload without reloading
        // images.
        if (payloads.isEmpty()) {
            onBindViewHolder(viewHolder, position)
        } else {
            val textView = helper.getTextView(R.id.text_open)
            val imageView = helper.getImageView(R.id.img_open)
            val isOpen = model.optBoolean("isOpen", false)
            if (isOpen) {
                textView.text = "收起"
                imageView.setImageResource(R.mipmap.pic_up_gray_icon)
                helper.setVisibility(R.id.content_layout, View.VISIBLE)
            } else {
                textView.text = "展开"
                imageView.setImageResource(R.mipmap.pic_down_gray_icon)
                helper.setVisibility(R.id.content_layout, View.GONE)
            }
        }

    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        val helper = viewHolder.viewHolderHelper
        val model = getItem(position)
        val imgCover = helper.getImageView(R.id.img_cover)
        ImageUtil.getInstance().loadImage(mContext, imgCover, model.optString("img"))
        val circleTitle = model.optString("title")
        helper.setText(R.id.text_title, circleTitle)
        val circleUserNum = model.optString("user_num")
        helper.setText(R.id.text_cirlce_sum, "圈内老友：${circleUserNum}位")

        val openLayout = helper.getView(R.id.open_layout) as LinearLayout
        val contentLayout = helper.getView(R.id.content_layout) as LinearLayout

        val circleContent = model.optJSONObject("circle_content")
        // The post block shows only when circle_content exists and has an id; otherwise both the
        // toggle row and the content are hidden, and nothing else inside them is rebound.
        if (circleContent != null && circleContent.has("id")) {
            openLayout.visibility = View.VISIBLE
            contentLayout.visibility = View.VISIBLE

            val userInfo = circleContent.optJSONObject("userInfo")
            if (userInfo != null) {
                val imgHead = helper.getImageView(R.id.img_head)
                ImageUtil.getInstance().loadImage(mContext, imgHead, userInfo.optString("head_icon"))
                helper.setText(R.id.text_nickname, userInfo.optString("nickname"))
            } else {
                // Rows are recycled, so the avatar falls back to the default head and the nickname
                // is cleared rather than left over from a previous entry.
                ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_head), null, R.drawable.default_head)
                helper.setText(R.id.text_nickname, "")
            }
            var circleName = circleContent.optString("forward_circle_title")
            var userName = circleContent.optString("forward_user_title")
            var content = circleContent.optString("content")
            // Tags are appended circle first, then user, and the span offsets below depend on this
            // order. An empty title adds nothing.
            if (circleName.isNotEmpty()) {
                circleName = "##$circleName" + "圈子"
                content += circleName
            }
            if (userName.isNotEmpty()) {
                userName = "##$userName"
                content += userName
            }

            // The tags close the content, so both spans are counted back from its end. An empty
            // title gives a zero-length span.
            val nameIndex = content.length - userName.length - circleName.length
            val userIndex = content.length - userName.length

            // Example: content "hi", circle title "A" and user title "B" give "hi##A圈子##B" of
            // length 10, so nameIndex = 10 - 3 - 5 = 2 and userIndex = 10 - 3 = 7.
            val spannableString = SpannableString(content)
            spannableString.setSpan(object : ClickableSpan() {
                // Runs after super so the blue colour and lack of underline override the default
                // link styling.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#157DE4")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    val bundle = Bundle()
                    bundle.putString("circleId", circleContent.optString("circle_id"))
                    mAct.onIntent(CircleDetailsAct::class.java, bundle)
                }
            }, nameIndex, nameIndex + circleName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#157DE4")     //设置文字颜色
                    ds.isUnderlineText = false //去掉下划线
                }

                override fun onClick(widget: View) {
                    // optInt returns 0 for a missing key, so a post without forward_is_look is
                    // treated as closed and only shows the toast.
                    val isLook = circleContent.optInt("forward_is_look")
                    if (isLook == 0) {
                        mAct.showToast("该用户禁止陌生人查看主页！")
                        return
                    }
                    val bundle = Bundle()
                    bundle.putString("friendId", circleContent.optString("forward_user_id"))
                    mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
                }
            }, userIndex, userIndex + userName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val textContent = helper.getTextView(R.id.text_content)
            // Without LinkMovementMethod the ClickableSpans never receive taps. The transparent
            // link and highlight colours keep the framework from repainting the tags or flashing a
            // background on press, leaving the colour set in updateDrawState.
            textContent.movementMethod = LinkMovementMethod.getInstance()
            textContent.setLinkTextColor(Color.parseColor("#00000000"))
            textContent.highlightColor = Color.parseColor("#00000000")

            textContent.text = spannableString

            val videoLayout = helper.getView(R.id.video_layout) as RelativeLayout
            val photoLayout = helper.getView(R.id.snpl_photo) as BGASortableNinePhotoLayout

            // Only is_video equal to 1 selects the video branch; any other value, including a
            // missing key, shows the photo grid. Each branch hides the other layout because a
            // recycled row may still show it.
            val isVideo = circleContent.optInt("is_video")
            if (isVideo != 1) {
                videoLayout.visibility = View.GONE
                val imgs = circleContent.optJSONArray("imgs")
                if (imgs != null && imgs.length() > 0) {
                    photoLayout.visibility = View.VISIBLE
                    val list = ArrayList<String>()
                    for (j in 0 until imgs.length()) {
                        val item = imgs.optJSONObject(j)
                        list.add(item.optString("imgurl"))
                    }
                    // The grid receives just the imgurl strings, in array order, so delegate
                    // positions match indexes into this list.
                    photoLayout.data = list
                    // A new delegate is set on every bind so it refers to this row's photoLayout
                    // and its current data.
                    photoLayout.setDelegate(onItemClick(mContext, photoLayout))
                } else {
                    photoLayout.visibility = View.GONE
                }
            } else {
                photoLayout.visibility = View.GONE
                val imgs = circleContent.optJSONArray("imgs")
                if (imgs != null && imgs.length() > 0) {
                    videoLayout.visibility = View.VISIBLE
                    val imgVideo = helper.getImageView(R.id.img_video)
                    // In video mode only the first imgs entry is used: its imgurl is both loaded
                    // as the thumbnail and passed to VideoAct as videoUrl.
                    val item = imgs.optJSONObject(0)
                    val videoUrl = item.optString("imgurl")
                    ImageUtil.getInstance().loadImage(mContext, imgVideo, videoUrl)
                    videoLayout.setOnClickListener {
                        val bundle = Bundle()
                        bundle.putString("videoUrl", videoUrl)
                        mAct.onIntent(VideoAct::class.java, bundle)
                    }
                } else {
                    videoLayout.visibility = View.GONE
                }
            }
        } else {
            openLayout.visibility = View.GONE
            contentLayout.visibility = View.GONE
        }
        // Runs after the circle_content block and overrides the VISIBLE set there, so a post stays
        // collapsed until the model's isOpen is true; it repeats the payload path so both kinds of
        // bind agree.
        val textView = helper.getTextView(R.id.text_open)
        val imageView = helper.getImageView(R.id.img_open)
        val isOpen = model.optBoolean("isOpen", false)
        if (isOpen) {
            textView.text = "收起"
            imageView.setImageResource(R.mipmap.pic_up_gray_icon)
            helper.setVisibility(R.id.content_layout, View.VISIBLE)
        } else {
            textView.text = "展开"
            imageView.setImageResource(R.mipmap.pic_down_gray_icon)
            helper.setVisibility(R.id.content_layout, View.GONE)
        }
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {


    }

    /**
     * Delegate for the photo grid; only item taps act, opening a preview that can save images into
     * BASE_ALBUM_IMG_PATH.
     */
    private class onItemClick(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout)
        : BGASortableNinePhotoLayout.Delegate {
        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {

            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPreviewIntentBuilder: BGAPhotoPreviewActivity.IntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(file) // 保存图片的目录
            // A single photo uses the one-image preview; with several, the whole list opens at the
            // tapped position.
            if (mSnplPhotos.itemCount == 1) {
                photoPreviewIntentBuilder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                photoPreviewIntentBuilder.previewPhotos(mSnplPhotos.data).currentPosition(position) // 当前预览图片的索引
            }
            mContext.startActivity(photoPreviewIntentBuilder.build())
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        }

        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
        }


    }
}
