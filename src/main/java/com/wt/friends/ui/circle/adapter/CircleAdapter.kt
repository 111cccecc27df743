/*
 * Binds JSON circle entries into item_circle rows of a RecyclerView. Each row shows the circle's
 * title, avatar, member count and a join or enter label, plus the circle's latest post when one is
 * present. For that post, fillData appends the forwarded circle and user titles to the text and
 * makes each one a clickable span. It then shows either a video cover or a nine-photo grid built
 * from the post's "img" array. Navigation and toasts go through the hosting ProAct, and grid taps
 * go to onItemClick, which opens a photo preview.
 */
package com.wt.friends.ui.circle.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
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

import java.io.File

import org.json.JSONObject

class CircleAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle) {
    var mAct: ProAct

    init {
        // The cast throws ClassCastException unless the adapter's context is a ProAct; every
        // navigation and toast below depends on mAct.
        mAct = mContext as ProAct
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Each id becomes a child-click target reported through the adapter's item-child click
        // listener; fillData itself attaches no handlers to these four views.
        helper.setItemChildClickListener(R.id.image_head_quan)
        helper.setItemChildClickListener(R.id.text_to_circle)
        helper.setItemChildClickListener(R.id.linear_status)
        helper.setItemChildClickListener(R.id.linear_dynamic_all)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        //标题
        helper.getTextView(R.id.text_name).text = model.optString("title")
        //头像
        val imageView = helper.getImageView(R.id.image_head_quan)
        ImageUtil.getInstance().loadImage(mContext, imageView, model.optString("img"))
        //老友数
        helper.setText(R.id.text_friend_num, "圈内老友：" + model.optString("user_num") + "位")
        // optInt returns 0 for a missing or non-numeric "is_sign", so such rows show the join
        // label.
        val optInt = model.optInt("is_sign")
        val textView = helper.getTextView(R.id.text_to_circle)
        if (optInt == 0) { //未加入
            textView.text = "立即加入"
        } else {
            textView.text = "进入圈子"
        }

        // optJSONObject returns null when "dynamic" is not an object. Rows are recycled, so the
        // else branch must hide linear_dynamic or a previous row's post would stay visible.
        if (model.has("dynamic") && model.optJSONObject("dynamic") != null) {
            val dynamicObj: JSONObject? = model.optJSONObject("dynamic")
            helper.setVisibility(R.id.linear_dynamic, View.VISIBLE)
            //昵称

            val remarks = dynamicObj!!.optString("remarks")
            // optString gives "" for a missing key, so an absent or empty remark falls back to the
            // nickname.
            helper.setText(R.id.text_nickname, if (remarks.length == 0) dynamicObj.optString("nickname") else remarks)
            //头像
            val img_head_icon = helper.getImageView(R.id.image_head_icon)
            ImageUtil.getInstance().loadImage(mContext, img_head_icon, dynamicObj.optString("head_icon"))
            //发表内容
            var forwardCircleTitle = dynamicObj.optString("forward_circle_title")
            var forwardUserTitle = dynamicObj.optString("forward_user_title")
            var contentText = dynamicObj.optString("content")
            // Worked example: content "Hi" with circle title "Run" becomes "Hi##Run圈子"; adding
            // user title "Ann" then gives "Hi##Run圈子##Ann".
            if (forwardCircleTitle.length > 0) {
                forwardCircleTitle = "##" + forwardCircleTitle + "圈子"
                contentText += forwardCircleTitle //转播好友加入的圈子
            }
            if (forwardUserTitle.length > 0) {
                forwardUserTitle = "##" + forwardUserTitle  //转播好友
                contentText += forwardUserTitle //转播好友
            }

            // The titles close contentText, so both spans are counted back from its end. A title
            // that stayed empty gives a zero-length span, and nothing becomes clickable.
            val forwardCircleStart = contentText.length - forwardUserTitle.length - forwardCircleTitle.length
            // For "Hi##Run圈子##Ann" (length 14, user part 5, circle part 7), the user span starts
            // at 9 and the circle span at 2. Both spans include their "##" prefix.
            val forwardUserStart = contentText.length - forwardUserTitle.length
            val builder = SpannableString(contentText)
            //设置点击
            builder.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // This color is set after super, which had applied the TextView's link color,
                    // so the transparent link color set below does not hide these spans.
                    ds.color = Color.parseColor("#157DE4")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) { //点击   转播好友加入的圈子
                    val bundle = Bundle()
                    // circle_id is read from the post object, not from the row's own circle.
                    bundle.putString("circleId", dynamicObj.optString("circle_id"))
                    mAct.onIntent(CircleDetailsAct::class.java, bundle)
                }
            }, forwardCircleStart, forwardCircleStart + forwardCircleTitle.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            //重新设置点击
            builder.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#157DE4")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) { //点击

                    // A missing "forward_is_look" also reads as 0, so the profile stays closed and
                    // only the toast appears.
                    if (dynamicObj.optInt("forward_is_look") == 0) {
                        mAct.showToast("该用户禁止陌生人查看主页！")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("friendId", dynamicObj.optString("forward_user_id"))
                        mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
                    }
                }
            }, forwardUserStart, forwardUserStart + forwardUserTitle.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)

            val textContent = helper.getTextView(R.id.text_forward_content)
            // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, and
            // neither title would respond.
            textContent.movementMethod = LinkMovementMethod.getInstance()
            textContent.setLinkTextColor(Color.parseColor("#00000000"))
            // A transparent highlight hides the background flash on a tapped span.
            textContent.setHighlightColor(Color.parseColor("#00000000"))
            textContent.text = builder

            val rv_forward_photos = helper.getView(R.id.rv_forward_photos) as RelativeLayout
            val photos_forward = helper.getView(R.id.ninePhotoLayout) as BGASortableNinePhotoLayout
            // For a video post, the first "img" entry's imgurl is used both as the cover image and
            // as the URL handed to VideoAct. Later entries are ignored.
            if (dynamicObj.optInt("is_video") == 1) { //视频
                photos_forward.setVisibility(View.GONE)
                val imgs = dynamicObj.optJSONArray("img")
                if (imgs != null && imgs.length() > 0) {
                    rv_forward_photos.setVisibility(View.VISIBLE)
                    val img_video = helper.getImageView(R.id.img_video)
                    val videoUrl = imgs.optJSONObject(0).optString("imgurl")
                    ImageUtil.getInstance().loadImage(mContext, img_video, videoUrl)
                    // The listener is replaced on every bind, so a recycled row never opens the
                    // previous row's video.
                    rv_forward_photos.setOnClickListener(View.OnClickListener { v ->
                        val bundle = Bundle()
                        bundle.putString("videoUrl", videoUrl)
                        mAct.onIntent(VideoAct::class.java, bundle)
                    })
                } else {
                    // A video post with no images hides both the cover and the grid.
                    rv_forward_photos.setVisibility(View.GONE)
                }
            } else {
                rv_forward_photos.setVisibility(View.GONE)
                val imgs = dynamicObj.optJSONArray("img")
                if (imgs != null && imgs.length() > 0) {
                    photos_forward.setVisibility(View.VISIBLE)
                    val imgList = ArrayList<String>()
                    val count = imgs.length()
                    // URLs are collected in array order, so grid positions match the order of the
                    // "img" entries.
                    for (i in 0..count - 1) {
                        imgList.add(imgs.optJSONObject(i).optString("imgurl"))
                    }
                    photos_forward.setData(imgList)
                    // A new delegate is created on each bind and bound to this row's grid, so
                    // preview taps read the current row's photos.
                    photos_forward.delegate = onItemClick(mContext, photos_forward)
                } else {
                    photos_forward.setVisibility(View.GONE)
                }
            }
            //点击展开收起

            val image_status = helper.getImageView(R.id.image_status)
            // "isOpen" is read from the post object and defaults to false, so a missing flag shows
            // the collapsed state with the "展开" label.
            if (dynamicObj!!.optBoolean("isOpen", false)) {
                //显示全部
                helper.setVisibility(R.id.linear_dynamic_all, View.VISIBLE)
                helper.setText(R.id.text_status, "收起")
                image_status.setImageResource(R.drawable.top)
            } else {
                //点击更多
                helper.setVisibility(R.id.linear_dynamic_all, View.GONE)
                helper.setText(R.id.text_status, "展开")
                image_status.setImageResource(R.drawable.right_gray)
            }
        } else {
            helper.setVisibility(R.id.linear_dynamic, View.GONE)
        }

    }


    /**
     * Of the four Delegate callbacks, only onClickNinePhotoItem does anything. Taps to add, delete
     * or reorder photos have no effect here.
     */
    private class onItemClick(
            private var mContext: Context,
            /**
             * 图片控件
             */
            private var mSnplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {

        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: java.util.ArrayList<String>?) {

        }

        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {
            // BASE_ALBUM_IMG_PATH is passed to the preview builder as its save directory.
            val photoFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)

            val photoPickerPreviewBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(photoFile)
            // With one photo, the preview gets that single image. With more, it gets the whole
            // list and opens at the tapped position. With zero, neither preview call is made, but
            // the activity is still started.
            if (mSnplPhotos.itemCount == 1) {
                // 预览单张图片
                photoPickerPreviewBuilder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                // 预览多张图片 // 当前预览的图片位置
                photoPickerPreviewBuilder.previewPhotos(mSnplPhotos.data).currentPosition(position)
            }
            // mContext is the adapter's context, which init requires to be a ProAct, so
            // startActivity runs from an activity context.
            mContext.startActivity(photoPickerPreviewBuilder.build())
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {

        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>?) {

        }

    }
}
