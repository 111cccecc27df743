/*
 * Binds a RecyclerView list of JSONObject rows in which itemType 1 marks the post itself and any
 * other value marks a comment, with each kind drawn by its own layout. fillData sends each row to
 * showDynamicInfo or showCommentItemInfo, both of which read fields with opt* calls, so missing
 * keys fall back to empty strings or zero rather than throwing. The post view appends tappable
 * circle and user tags to the content, then shows either a photo grid or a video cover. Photo taps
 * go through the nested delegate to a full-screen preview. The listed child views report clicks
 * through the base adapter.
 */
package com.wt.friends.ui.circle.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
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
import java.util.ArrayList

import org.json.JSONObject

class DynamicDetailsAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {
    /**
     * The base adapter's context is cast to ProAct when the adapter is created, so a host of any
     * other type fails at construction; the spans and the video tap navigate through this activity
     * and read its uid.
     */
    var mAct = mContext as ProAct

    /**
     * The returned layout id also acts as the view type, so post rows and comment rows are
     * inflated and recycled separately.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).optInt("itemType") == 1) R.layout.item_dynamic_details
        else R.layout.item_dynamic_comment
    }

    /**
     * The same id list is registered for both view types, so the item-child click listener hears
     * any of these ids that the inflated layout contains.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.icon_item)
        helper.setItemChildClickListener(R.id.friend_info_layout)
        helper.setItemChildClickListener(R.id.icon_info)
        helper.setItemChildClickListener(R.id.text_follow)
        helper.setItemChildClickListener(R.id.text_comment_title)
        helper.setItemChildClickListener(R.id.fabulous_layout)
        helper.setItemChildClickListener(R.id.comment_layout)
        helper.setItemChildClickListener(R.id.share_layout)
    }

    /**
     * The dispatch uses the same itemType test as getItemViewType, which keeps each model paired
     * with the layout it was inflated for.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        if (model.optInt("itemType") == 1) {
            showDynamicInfo(helper, position, model)
        } else {
            showCommentItemInfo(helper, position, model)
        }
    }

    private fun showDynamicInfo(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val title_tv = helper.getTextView(R.id.text_title)
        title_tv.text = model.optString("title")

        val vLable = helper.getView<View>(R.id.vLable)
        val params = vLable.layoutParams
        // The title's width is only known after layout, so the copy to the label's width is posted
        // to run after the TextView has been measured.
        title_tv.post {
            //变量为tv的宽
            params.width = title_tv.width
            vLable.layoutParams = params
        }

        val userInfo = model.optJSONObject("userInfo")
        if (userInfo != null) {
            val headerIcon = helper.getImageView(R.id.icon_info)
            ImageUtil.getInstance().loadImage(mContext, headerIcon, userInfo.optString("head_icon"))

            // A non-empty remark is shown instead of the nickname; an empty one falls back to
            // nickname.
            val remarks = userInfo.optString("remarks")
            helper.setText(R.id.text_nick_info, (if (remarks.isEmpty()) userInfo.optString("nickname") else remarks))
        }

        helper.setText(R.id.text_date_info, model.optString("create_time"))

        val forward_circle_title = model.optString("forward_circle_title")
        val forward_user_title = model.optString("forward_user_title")

        // The circle tag is appended first and the user tag second; the index arithmetic below
        // depends on that order. For example, content "abc" with circle title "X" and user title
        // "Y" gives "abc##X圈子##Y", where index1 is 11-3-5=3 and index2 is 11-3=8.
        var content = model.optString("content")

        var circle_title = ""
        if (forward_circle_title.isNotEmpty()){
            circle_title = "##${forward_circle_title}圈子"
            content += circle_title
        }

        var user_title = ""
        if (forward_user_title.isNotEmpty()){
            user_title = "##$forward_user_title"
            content += user_title
        }

        // The titles close the content, so both spans are counted back from its end. An empty
        // title gives a span that covers nothing.
        val index1 = content.length - user_title.length - circle_title.length
        val index2 = content.length - user_title.length

        val ss = SpannableString(content)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                val bundle = Bundle()
                bundle.putString("circleId",model.optString("circle_id"))
                mAct.onIntent(CircleDetailsAct::class.java, bundle)
            }

            // super sets the paint from the TextView's link colour, so the blue has to be assigned
            // afterwards to win; the transparent link colour set below never shows on these spans.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false
            }
        }, index1, index1+circle_title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                // An is_forward_look of 0, including a missing key, stops the tap with a toast
                // instead of opening the forwarded user's profile.
                if (model.optInt("is_forward_look") == 0){
                    mAct.showToast("该用户禁止陌生人查看主页！")
                    return
                }
                val bundle = Bundle()
                bundle.putString("friendId",model.optString("forward_user_id"))
                mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false
            }
        }, index2, index2+user_title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val tvText = helper.getTextView(R.id.text_content_info)
        tvText.movementMethod= LinkMovementMethod.getInstance() //设置可点击

        // The transparent highlight removes the background that LinkMovementMethod would otherwise
        // paint over a pressed span.
        tvText.setLinkTextColor(Color.parseColor("#00000000")) //设置可点击文字的颜色
        tvText.setHighlightColor(Color.parseColor("#00000000"))//设置点击后文字的背景颜色 默认透明

        tvText.text = ss // 设置可点击文本span

        val is_follow = model.optInt("is_follow")
        val follow_tv = helper.getTextView(R.id.text_follow)
        if (is_follow == 1){
            follow_tv.text = "已关注"
        }else{
            follow_tv.text = "+关注"
        }

        // The follow button is hidden only on the viewer's own post; with no userInfo the null
        // comparison is false and the button stays visible.
        if (userInfo?.optInt("id") == mAct.uid.toInt()) {
            follow_tv.visibility = View.GONE
        } else {
            follow_tv.visibility = View.VISIBLE
        }

        //图片
        val video_lay = helper.getView(R.id.video_lay) as RelativeLayout
        val mSnplPhotos = helper.getView(R.id.image) as BGASortableNinePhotoLayout

        // Any is_video value other than 1 is treated as a photo post; each branch hides the other
        // container so a recycled row keeps none of its previous state.
        if (model.optInt("is_video") != 1){
            video_lay.visibility = View.GONE

            val imageArray0 = model.optJSONArray("imgs")
            if (imageArray0 != null && imageArray0.length() > 0){
                mSnplPhotos.visibility = View.VISIBLE
                var data0 = ArrayList<String>()
                val itemCount0 = imageArray0.length()
                for (i in 0 until itemCount0) {
                    val imgData = imageArray0.optJSONObject(i)
                    data0.add(imgData.optString("imgurl"))
                }
                mSnplPhotos.setData(data0)
                // A new delegate is set on every bind so that taps preview the photos of the post
                // currently bound to this row.
                mSnplPhotos.setDelegate(onItemClick(mContext,mSnplPhotos))
            }else{
                mSnplPhotos.visibility = View.GONE
            }

        }else{

            mSnplPhotos.visibility = View.GONE
            val imageArray0 = model.optJSONArray("imgs")
            if (imageArray0 != null && imageArray0.length() > 0){
                video_lay.visibility = View.VISIBLE
                val imgView = helper.getImageView(R.id.img_video)
                // When icon is empty, the cover is loaded from the first imgs entry, the same URL
                // that is passed to VideoAct as the video.
                var icon = model.optString("icon")
                if (icon.isEmpty()){
                    icon = imageArray0.optJSONObject(0).optString("imgurl")
                }
                ImageUtil.getInstance().loadImage(mContext,imgView,icon)

                // Setting the listener on every bind replaces the previous one, so a recycled row
                // opens the current post's video.
                video_lay.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("videoUrl",imageArray0.optJSONObject(0).optString("imgurl"))
                    mAct.onIntent(VideoAct::class.java,bundle)
                }
            }else{
                video_lay.visibility = View.GONE
            }

        }

        // The counts are read as strings, so a missing field leaves only the label and its
        // trailing space.
        helper.setText(R.id.text_comment_count, "评论 " + model.optString("comment_num"))
        helper.setText(R.id.text_fabulous_count, "赞 " + model.optString("fabulous_num"))

    }

    /**
     * Maps a tap on a grid photo to BGAPhotoPreviewActivity, reading the photos from the layout it
     * was built with rather than from the callback arguments.
     */
    private class onItemClick(private val mContext: Context,
                             private val mSnplPhotos: BGASortableNinePhotoLayout)
        : BGASortableNinePhotoLayout.Delegate {

        override fun onClickAddNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            models: ArrayList<String>?
        ) {

        }

        override fun onClickDeleteNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            model: String?,
            models: ArrayList<String>?
        ) {

        }

        override fun onClickNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            model: String?,
            models: ArrayList<String>?
        ) {
            // The preview's save directory is always BASE_ALBUM_IMG_PATH.
            val circle_img_file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPicker = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(circle_img_file) // 保存图片的目录，如果传 null，则没有保存图片功能

            // A single photo uses the one-photo preview. With more than one, the whole list is
            // passed and opens at the tapped position.
            if (mSnplPhotos.itemCount == 1) {
                photoPicker.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos.itemCount > 1) {
                photoPicker.previewPhotos(mSnplPhotos.data)
                    .currentPosition(position)
            }
            mContext.startActivity(photoPicker.build())
        }

        override fun onNinePhotoItemExchanged(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            fromPosition: Int,
            toPosition: Int,
            models: ArrayList<String>?
        ) {

        }
    }

    /**
     * Fills a comment row: the avatar, the name (remarks preferred over nickname), the time and
     * the text, then the reply summary and the like state.
     */
    private fun showCommentItemInfo(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val headerIcon = helper.getImageView(R.id.icon_info)
        ImageUtil.getInstance().loadImage(mContext, headerIcon, model.optString("head_icon"))

        val remarks = model.optString("remarks")

        helper.setText(R.id.text_nick_info, (if (remarks.isEmpty()) model.optString("nickname") else remarks))
        helper.setText(R.id.text_date_info, model.optString("create_time"))
        helper.setText(R.id.text_content_info, model.optString("content"))

        val comment_title_tv = helper.getTextView(R.id.text_comment_title)
        var title_content = model.optString("show_name_remarks")
        if (title_content.isEmpty()) title_content = model.optString("show_name")
        val show_count = model.optInt("show_count")
        // The reply summary is hidden when there is no name to show or show_count is 0.
        if (title_content.isEmpty() || show_count == 0) {
            comment_title_tv.visibility = View.GONE
        } else {
            comment_title_tv.visibility = View.VISIBLE
            // The spans colour the name and the count phrase but leave the 4 characters " 等人 "
            // between them uncoloured. For the name "Ann" and a count of 2, the text "Ann 等人
            // 共2条回复>" is 13 characters long, so the spans cover 0..3 and 7..13.
            val title_all = "$title_content 等人 共${show_count}条回复>"

            val s1 = title_content.length
            val s2 = title_all.length
            val ss = SpannableString(title_all)
            ss.setSpan(
                ForegroundColorSpan(Color.parseColor("#0069C6")),
                0, s1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                ForegroundColorSpan(Color.parseColor("#0069C6")),
                (s1 + 4), s2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            comment_title_tv.movementMethod = LinkMovementMethod.getInstance() //设置可点击
            comment_title_tv.setLinkTextColor(Color.parseColor("#00000000")) //设置可点击文字的颜色
            comment_title_tv.text = ss // 设置可点击文本span
        }

        val is_fabulous_we = model.optInt("is_fabulous")
        val imgFabulous = helper.getImageView(R.id.icon_fabulous)
        val textFabulous = helper.getTextView(R.id.text_fabulous_count)

        textFabulous.text = model.optString("fabulous_num")

        // An is_fabulous of 1 shows the selected icon in red. Any other value, including a missing
        // key, shows the normal grey icon.
        if (is_fabulous_we == 1) {
            imgFabulous.setImageResource(R.mipmap.pic_fabulous_select_icon2)
            textFabulous.setTextColor(Color.parseColor("#D53A3A"))
        } else {
            imgFabulous.setImageResource(R.mipmap.pic_fabulous_normal_icon2)
            textFabulous.setTextColor(Color.parseColor("#999999"))
        }

        // fabulous_layout is shown only when the comment's uid equals the viewer's uid. INVISIBLE
        // rather than GONE keeps its space in the row.
        if (model.optInt("uid") == mAct.uid.toInt()) {
            helper.setVisibility(R.id.fabulous_layout, View.VISIBLE)
        } else {
            helper.setVisibility(R.id.fabulous_layout, View.INVISIBLE)
        }
    }

}
