/*
 * Binds one search-result post per row from a JSONObject: title, a photo grid or a single video
 * cover, author, time, content with clickable forward links, and like/comment/collect counters.
 * fillData runs on every bind and sets each view's visibility and state again, so recycled rows
 * show no leftovers from earlier posts. Taps on the avatar, name, like, collect and share views
 * are only registered here and reach whatever item-child listener the host sets. Taps on the video
 * cover, the grid photos and the two content links are handled inside this adapter.
 */
package com.wt.friends.ui.home.adapter

import android.content.Context
import android.graphics.Color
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

/**
 * 描述：搜索动态数据
 */
class SearchDynamicAdapter1(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_main_dynamic) {
    /**
     * Host activity used to open screens and show toasts. Construction throws ClassCastException
     * if mContext is not a ProAct.
     */
    lateinit var mAct: ProAct

    init {
        mAct = mContext as ProAct
    }

    /**
     * Registers these child views so their taps go to the host's item-child click listener rather
     * than being handled here.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.headImage)
        helper.setItemChildClickListener(R.id.shadowLayout)
        helper.setItemChildClickListener(R.id.text_user_name)
        helper.setItemChildClickListener(R.id.linear_zan)
        helper.setItemChildClickListener(R.id.linear_collection)
        helper.setItemChildClickListener(R.id.shareLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        /**标题*/
        val tvTitle = helper.getTextView(R.id.text_title)
        tvTitle.text = model.optString("title")
        // The label is sized to the title's drawn width. That width is 0 until the TextView is
        // laid out, so the copy runs in post.
        val vLable = helper.getView(R.id.vLable)
        val layoutParams = vLable.layoutParams
        tvTitle.post {
            layoutParams.width = tvTitle.width
            // Assigning the params back is what makes the view apply the new width.
            vLable.layoutParams = layoutParams
        }
        /**帖子对象*/
        val videoLayout = helper.getView(R.id.videoLayout) as RelativeLayout
        val snplPhotos = helper.getView(R.id.snplPhotos) as BGASortableNinePhotoLayout
        // Only a value of 1 takes the video branch. Any other value, including a missing field
        // read as 0, takes the photo grid branch.
        val isVideo = model.optInt("is_video")
        if (isVideo != 1) {
            //是否是视频
            videoLayout.visibility = View.GONE
            val imgList = model.optJSONArray("imgs")
            if (imgList != null && imgList.length() > 0) {
                snplPhotos.visibility = View.VISIBLE
                val images = ArrayList<String>()
                for (i in 0 until imgList.length()) {
                    // Each entry of imgs is an object, and only its imgurl string goes to the
                    // grid.
                    images.add(imgList.optJSONObject(i).optString("imgurl"))
                }
                snplPhotos.data = images
                // A new delegate is set on each bind and holds this row's grid, so a preview opens
                // the photos currently bound to it.
                snplPhotos.setDelegate(onItemClick(mContext, snplPhotos))
            } else {
                snplPhotos.visibility = View.GONE
            }
        } else {
            snplPhotos.visibility = View.GONE
            val imgList = model.optJSONArray("imgs")
            if (imgList != null && imgList.length() > 0) {
                videoLayout.visibility = View.VISIBLE
                val images = helper.getImageView(R.id.img_video)
                // For video posts the first imgs entry serves as the cover image and as the URL
                // passed to VideoAct.
                val videoUrl = imgList.optJSONObject(0).optString("imgurl")
                ImageUtil.getInstance().loadImage(mContext, images, videoUrl)
                videoLayout.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("videoUrl", videoUrl)
                    mAct.onIntent(VideoAct::class.java, bundle)
                }
            } else {
                videoLayout.visibility = View.GONE
            }
        }
        /**用户信息*/
        val userInfo = model.optJSONObject("userInfo")
        /**头像*/
        val headImage = helper.getImageView(R.id.headImage)
        ImageUtil.getInstance().loadImage(mContext, headImage, userInfo.optString("head_icon"))
        /**用户名*/
        val tvUserName = helper.getTextView(R.id.text_user_name)
        val remarks = userInfo.optString("remarks")
        // A non-empty remark takes priority over the nickname.
        tvUserName.text = if (remarks.isEmpty()) userInfo.optString("nickname") else remarks
        /**时间*/
        val tvTime = helper.getTextView(R.id.text_time)
        tvTime.text = model.optString("create_time")
        /**帖子内容*/
        val tvContent = helper.getTextView(R.id.text_content)
        /**转发圈子*/
        var forwardCircleTitle = model.optString("forward_circle_title")
        /**转发用户*/
        var forwardUserTitle = model.optString("forward_user_title")
        var showContent = model.optString("content")
        // Example: content "ab", circle title "X" and user title "Y" give "ab##X圈子##Y", which is
        // 10 characters long.
        if (forwardCircleTitle.isNotEmpty()) {
            forwardCircleTitle = "##${forwardCircleTitle}圈子"
            showContent += forwardCircleTitle
        }
        if (forwardUserTitle.isNotEmpty()) {
            forwardUserTitle = "##${forwardUserTitle}"
            showContent += forwardUserTitle
        }
        // In the example, the circle span covers 2..7 and the user span 7..10. When a title is
        // empty, its span has zero length, so no text becomes clickable.
        var spStart = showContent.length - forwardUserTitle.length - forwardCircleTitle.length
        var spEnd = showContent.length - forwardUserTitle.length
        val spannable = SpannableString(showContent)
        spannable.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                //设置文字颜色
                ds.setColor(Color.parseColor("#157DE4"))
                //去掉下划线
                ds.isUnderlineText = false
            }

            // Opens the details screen of the circle named by circle_id.
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("circleId", model.optString("circle_id"))
                mAct.onIntent(CircleDetailsAct::class.java, bundle)
            }
        }, spStart!!, spStart + forwardCircleTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                //设置文字颜色
                ds.setColor(Color.parseColor("#157DE4"))
                //去掉下划线
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                // A value of 0 means the forwarded user's profile is closed to strangers, and a
                // missing field also reads as 0. Either way only a toast is shown.
                val isLook = model.optInt("forward_is_look")
                if (isLook == 0) {
                    mAct.showToast("该用户禁止陌生人查看主页！")
                    return
                }
                val bundle = Bundle()
                bundle.putString("friendId", model.optString("forward_user_id"))
                mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
            }
        }, spEnd!!, spEnd + forwardUserTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // ClickableSpan gets taps only when the TextView uses LinkMovementMethod. The transparent
        // link and highlight colors hide the pressed highlight, so the span colors come only from
        // updateDrawState.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        tvContent.setLinkTextColor(Color.parseColor("#00000000"))
        tvContent.setHighlightColor(Color.parseColor("#00000000"))
        tvContent.text = spannable
        /**点赞*/
        val imgZan = helper.getImageView(R.id.img_zan)
        val tvZanCount = helper.getTextView(R.id.text_zan_count)
        tvZanCount.text = model.optString("fabulous_num")
        // 0 means not liked: grey count and black icon. Any other value shows the red count and
        // red icon.
        if (model.optInt("is_fabulous") == 0) {
            //未点赞
            tvZanCount.setTextColor(Color.parseColor("#8D8F9C"))
            imgZan.setImageResource(R.mipmap.pic_zan_black_icon)
        } else {
            //已点赞
            tvZanCount.setTextColor(Color.parseColor("#CC3939"))
            imgZan.setImageResource(R.mipmap.pic_zan_red_icon)
        }
        /**评论*/
        val tvPingCount = helper.getTextView(R.id.text_ping_count)
        tvPingCount.text = model.optString("comment_num")
        /**收藏*/
        val imgCang = helper.getImageView(R.id.img_cang)
        val tvCangCount = helper.getTextView(R.id.text_cang_count)
        tvCangCount.text = model.optString("collection_num")
        // Same rule as the like state: 0 is grey and black, any other value is red.
        if (model.optInt("is_collection") == 0) {
            //未收藏
            tvCangCount.setTextColor(Color.parseColor("#8D8F9C"))
            imgCang.setImageResource(R.mipmap.pic_cang_black_icon)
        } else {
            //已收藏
            tvCangCount.setTextColor(Color.parseColor("#CC3939"))
            imgCang.setImageResource(R.mipmap.pic_cang_red_icon)
        }
    }

    /**
     * Grid delegate that only opens a photo preview. Add, delete and reorder callbacks do nothing
     * because the grid is display-only here.
     */
    private class onItemClick(
            private val mContext: Context,
            private val mSnplPhotos: BGASortableNinePhotoLayout
    ) : BGASortableNinePhotoLayout.Delegate {
        override fun onClickNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                model: String,
                models: ArrayList<String>
        ) {
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            // The preview screen uses this folder as the place to save images.
            val photoPickerPreviewBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir(file)
            // One photo opens a single preview. Several open the full list at the tapped index.
            // With 0 items the builder is started without any photos.
            if (mSnplPhotos.itemCount == 1) {
                photoPickerPreviewBuilder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                photoPickerPreviewBuilder.previewPhotos(mSnplPhotos.data)
                        .currentPosition(position)
            }
            mContext.startActivity(photoPickerPreviewBuilder.build())
        }

        override fun onClickAddNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                models: ArrayList<String>
        ) {

        }

        override fun onClickDeleteNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                model: String,
                models: ArrayList<String>
        ) {

        }

        override fun onNinePhotoItemExchanged(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                fromPosition: Int,
                toPosition: Int,
                models: ArrayList<String>
        ) {

        }
    }
}
