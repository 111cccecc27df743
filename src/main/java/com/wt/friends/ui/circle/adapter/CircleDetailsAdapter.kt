/*
 * Binds a RecyclerView of JSONObject rows, where each row's "itemType" picks one of three layouts:
 * 1 is a circle's details header, 2 is an activity card, and any other value is a member post.
 * getItemViewType and fillData branch on the same field, so a row's layout and the method that
 * fills it always agree. Each show method reads fields with optString/optInt and writes them into
 * views that may be recycled, so it resets counts, child views and visibility on every bind.
 * Clicks on registered child ids go to the adapter's item-child listener. Clicks inside post text,
 * video covers and photo grids open screens through the hosting ProAct or start a photo preview
 * directly.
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
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.android.flexbox.FlexboxLayout
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.VideoAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout
import com.wt.friends.weight.PileLayout
import com.wt.friends.weight.textview.TagTextView

import java.io.File
import java.util.ArrayList

import org.json.JSONObject

class CircleDetailsAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {
    /**
     * The adapter's context is cast to ProAct when the adapter is built, so creating it from any
     * other context throws ClassCastException. The activity is needed later for onIntent and
     * showToast.
     */
    var mAct: ProAct = mContext as ProAct

    /**
     * The layout resource id is returned as the view type. A missing "itemType" reads as 0 and
     * falls to the post layout.
     */
    override fun getItemViewType(position: Int): Int {
        val itemType = getItem(position).optInt("itemType")
        return when (itemType) {
            1 -> R.layout.item_circle_details//圈子详情
            2 -> R.layout.item_circle_activity//圈子活动
            else -> R.layout.item_circle_dynamic//圈子动态
        }
    }

    /**
     * One set of child ids is registered for every view type, whichever layout the row uses.
     * btn_manage labels both "管理圈子" and "退出圈子" depending on the row, so that one click id covers
     * both actions.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_circle_name)
        helper.setItemChildClickListener(R.id.task_layout)//圈子详情任务
        helper.setItemChildClickListener(R.id.sign_layout)//圈子详情签到
        helper.setItemChildClickListener(R.id.friend_info_layout)//圈子详情人员
        helper.setItemChildClickListener(R.id.btn_join)//圈子详情加入
        helper.setItemChildClickListener(R.id.btn_manage)//圈子详情管理
        helper.setItemChildClickListener(R.id.btn_dynamic)//圈子详情动态
        helper.setItemChildClickListener(R.id.item_layout)
    }

    /**
     * Branches on the same "itemType" values as getItemViewType, so each layout is filled only by
     * its matching method.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val itemType = model.optInt("itemType")
        when (itemType) {
            1 -> //圈子详情
                showCircleDetails(helper, position, model)
            2 -> //圈子活动
                showCircleActivity(helper, position, model)
            else -> //圈子动态
                showCircleDynamic(helper, position, model)
        }
    }

    /*---------------------------------------------------------圈子详情---------------------------------------------------------*/
    private fun showCircleDetails(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // Header row: cover image, title with a level tag, sign-in state, a stack of member
        // avatars, and the action buttons picked by the user's role.
        val imgUrl = model.optString("img")
        val mImageView = helper.getImageView(R.id.img_header)
        ImageUtil.getInstance().loadImage(mContext, mImageView, imgUrl)

        val tagTextView = helper.getView(R.id.text_title) as TagTextView
        tagTextView.tagsBackgroundStyle = R.mipmap.pic_circle_grade_bg// 标签背景
        tagTextView.tagTextSize = 15// 标签内容字体大小
        tagTextView.tagTextColor = "#FFFFFF"// 标签内容字体颜色
        tagTextView.tagsIndex = TagTextView.TAGS_INDEX_AT_END// 标签显示位置
        // The grade becomes the tag text and the title the content. For example, grade "3" gives
        // the tag "LV3", shown after the title because of TAGS_INDEX_AT_END.
        tagTextView.setSingleTagAndContent("LV" + model.optString("grade"), model.optString("title"))// 设置标签和内容

        helper.setText(R.id.text_time, "建圈时间：" + model.optString("create_time"))
        helper.setText(R.id.text_grade2, "Lv." + model.optString("grade"))

        // Any value other than 1, including a missing key read as 0, shows the red "未签到" state.
        val isSign = model.optInt("is_sign")
        val sign_icon = helper.getTextView(R.id.text_sign_icon)
        if (isSign == 1) {
            sign_icon.text = "已签到"
            sign_icon.setTextColor(Color.parseColor("#2971FF"))
        } else {
            sign_icon.text = "未签到"
            sign_icon.setTextColor(Color.parseColor("#D53A3A"))
        }

        helper.setText(R.id.text_sign_continuity, "已连续签到" + model.optString("day") + "天")
        helper.setText(R.id.text_task, model.optString("content"))
        helper.setText(R.id.text_user_num, "圈友人数：" + model.optInt("user_num"))

        val pileLayout = helper.getView(R.id.pile_layout) as PileLayout
        // Rows are recycled, so the old avatars are cleared first. Without this, every bind would
        // add more children to the stack.
        pileLayout.removeAllViews()

        val userList = model.optJSONArray("user_list")
        // At most five avatars are shown. With 8 users, the loop adds 5 avatars and then the
        // "more" icon below, for 6 children in total.
        var circleIndex = userList.length()
        if (circleIndex > 5) circleIndex = 5

        val inflater = LayoutInflater.from(mContext)
        for (i in 0 until circleIndex) {
            val headIcon = userList.optJSONObject(i).optString("head_icon")
            val imageButton = inflater.inflate(R.layout.item_circle_user_header, pileLayout, false)
            ImageUtil.getInstance().loadImage(mContext, imageButton as ImageView, headIcon)
            pileLayout.addView(imageButton)
        }

        // The "more" icon is added on every bind, even when user_list is empty.
        val imageButton = inflater.inflate(R.layout.item_circle_user_header, pileLayout, false) as ImageView
        imageButton.setImageResource(R.mipmap.pic_circle_count_more_icon)
        pileLayout.addView(imageButton)

        val establish = model.optInt("establish")
        val is_manage = model.optInt("is_manage")

        val btnJoinOrExit = helper.getView(R.id.btn_join) as Button
        val butLayout = helper.getView(R.id.but_layout) as LinearLayout
        val btnManage = helper.getView(R.id.btn_manage) as Button
        val btnDynamic = helper.getView(R.id.btn_dynamic) as Button
        // Role order is creator first, then manager, then member. Creator and manager get the same
        // manage and post buttons. A member sees the manage button relabelled as "退出圈子" with an
        // outlined style. A non-member sees only the join button.
        if (establish == 1) {//创建者
            btnJoinOrExit.visibility = View.GONE
            butLayout.visibility = View.VISIBLE
            btnManage.text = "管理圈子"
            btnManage.setTextColor(Color.parseColor("#FFFFFF"))
            btnManage.setBackgroundResource(R.drawable.base_circle_fill_ff7272)
            btnDynamic.text = "发布动态"
            btnDynamic.setBackgroundResource(R.drawable.base_circle_fill_2971ff)
        } else if (is_manage == 1) {//管理员
            btnJoinOrExit.visibility = View.GONE
            butLayout.visibility = View.VISIBLE
            btnManage.text = "管理圈子"
            btnManage.setTextColor(Color.parseColor("#FFFFFF"))
            btnManage.setBackgroundResource(R.drawable.base_circle_fill_ff7272)
            btnDynamic.text = "发布动态"
            btnDynamic.setBackgroundResource(R.drawable.base_circle_fill_2971ff)
        } else {
            val isJoin = model.optInt("is_join")//是否加入
            if (isJoin == 1) {//参与者
                btnJoinOrExit.visibility = View.GONE
                butLayout.visibility = View.VISIBLE
                btnManage.text = "退出圈子"
                btnManage.setTextColor(Color.parseColor("#010101"))
                btnManage.setBackgroundResource(R.drawable.base_circle_frame_e5e5e5)
                btnDynamic.text = "发布动态"
                btnDynamic.setBackgroundResource(R.drawable.base_circle_fill_2971ff)
            } else {
                // Join is the only branch that hides but_layout. Every other branch must set it
                // back to VISIBLE, because a recycled view may still carry GONE from this case.
                btnJoinOrExit.visibility = View.VISIBLE
                butLayout.visibility = View.GONE
            }
        }
    }

    /*---------------------------------------------------------圈子活动---------------------------------------------------------*/
    private fun showCircleActivity(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // Activity card: author and text, an image grid, like/comment/collect counts, up to three
        // ranked entries, and the end time.
        val imageView = helper.getImageView(R.id.img_header)
        ImageUtil.getInstance().loadImage(mContext, imageView, model.optString("headerUrl"))
        helper.setText(R.id.text_name, model.optString("name"))
        helper.setText(R.id.text_time, model.optString("createTime"))
        helper.setText(R.id.text_title, model.optString("title"))
        helper.setText(R.id.text_msg_content, model.optString("content"))
        val snplPhotos = helper.getView(R.id.snpl_moment_content) as BGASortableNinePhotoLayout

        // Unlike posts, "imgArray" holds plain URL strings rather than objects with "imgurl".
        val imgJsonArray = model.optJSONArray("imgArray")
        val imgCount = imgJsonArray.length()
        if (imgCount > 0) {
            snplPhotos.visibility = View.VISIBLE
            val imgList = ArrayList<String>()
            val size = imgJsonArray.length()
            for (i in 0 until size) {
                imgList.add(imgJsonArray.optString(i))
            }
            snplPhotos.setData(imgList)
            // A new delegate is set on every bind, bound to this grid, so a tap previews the
            // images of the row now shown.
            snplPhotos.setDelegate(onItemClick(mContext, snplPhotos))
        } else {
            snplPhotos.visibility = View.GONE
        }

        helper.setText(R.id.text_zan_count, model.optString("zanCount"))
        helper.setText(R.id.text_ping_count, model.optString("commentCount"))
        helper.setText(R.id.text_cang_count, model.optString("collectionCount"))

        val rankJsonList = model.optJSONArray("rankList")
        val rankArrayList = ArrayList<JSONObject>()
        val size = rankJsonList.length()
        for (i in 0 until size) {
            rankArrayList.add(rankJsonList.optJSONObject(i))
        }
        val rankLayout = helper.getView(R.id.flexbox_label) as FlexboxLayout
        rankLayout.removeAllViews()
        // Only the top three ranks are shown. The when below maps index 0 to first, 1 to second,
        // and any other index to third, which is only index 2 because of this cap.
        var rankCount = rankArrayList.size
        if (rankCount > 3) rankCount = 3
        if (rankCount > 0) {
            for (i in 0 until rankCount) {
                val jsonObject = rankArrayList[i]
                // Inflated with a null parent, so the layout params from the item's root XML are
                // not applied when it is added to the FlexboxLayout.
                val activityView = LayoutInflater.from(mContext).inflate(R.layout.item_circle_activity_ranking, null)
                when (i) {
                    0 -> {
                        activityView.findViewById<ImageView>(R.id.img_ranking).setImageResource(R.mipmap.pic_circle_activity_ranking_first)
                        activityView.findViewById<MediumTextView>(R.id.text_ranking).text = "第一名"
                    }
                    1 -> {
                        activityView.findViewById<ImageView>(R.id.img_ranking).setImageResource(R.mipmap.pic_circle_activity_ranking_second)
                        activityView.findViewById<MediumTextView>(R.id.text_ranking).text = "第二名"
                    }
                    else -> {
                        activityView.findViewById<ImageView>(R.id.img_ranking).setImageResource(R.mipmap.pic_circle_activity_ranking_third)
                        activityView.findViewById<MediumTextView>(R.id.text_ranking).text = "第三名"
                    }
                }

                activityView.findViewById<MediumTextView>(R.id.text_count).text = jsonObject.optString("count") + "票"
                val imgHeader = activityView.findViewById<BGAImageView>(R.id.img_header)
                ImageUtil.getInstance().loadImage(mContext, imgHeader, jsonObject.optString("headerUrl"))
                activityView.findViewById<MediumTextView>(R.id.text_nickname).text = jsonObject.optString("nickname")

                rankLayout.addView(activityView)
            }
        }

        helper.setText(R.id.text_endtime, "活动截止时间：" + model.optString("endTime"))
    }

    /*---------------------------------------------------------圈子动态---------------------------------------------------------*/
    private fun showCircleDynamic(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // When "userInfo" is absent, the header image and name are reset, so a recycled view does
        // not keep the last author.
        val userInfo = model.optJSONObject("userInfo")
        // The display name is the "remarks" value when it is non-empty, otherwise "nickname".
        if (userInfo != null) {
            val imgUrl = userInfo.optString("head_icon")
            val mImageView = helper.getImageView(R.id.img_header)
            ImageUtil.getInstance().loadImage(mContext, mImageView, imgUrl)

            val remark = userInfo.optString("remarks")
            helper.setText(R.id.text_name, if (remark.isNotEmpty()) remark else userInfo.optString("nickname"))
        } else {
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_header), null, R.drawable.default_head)
            helper.setText(R.id.text_name, "")
        }

        helper.setText(R.id.text_time, model.optString("create_time"))
        helper.setText(2131231907, model.optString("title"))


        // Forwarded circle and user titles are appended to the content as "##<circle>圈子" and
        // "##<user>". optString gives "" for a missing key, so an absent title adds nothing and
        // its span is empty.
        var forwardCircleTitle = model.optString("forward_circle_title")
        var forwardUserTitle = model.optString("forward_user_title")

        var content = model.optString("content")
        if (forwardCircleTitle.isNotEmpty()) {
            forwardCircleTitle = "##${forwardCircleTitle}圈子"
            content += forwardCircleTitle
        }
        if (forwardUserTitle.isNotEmpty()) {
            forwardUserTitle = "##$forwardUserTitle"
            content += forwardUserTitle
        }

        // Span positions are counted back from the end of the content. In the example above,
        // firstStart is 2 and the span covers the 7 characters "##Run圈子".
        val firstStart = content.length - forwardUserTitle.length - forwardCircleTitle.length
        // Worked example: content "Hello" (5), circle "Go" giving "##Go圈子" (6), user "Li" giving
        // "##Li" (4). The total length is 15, so firstStart = 15-4-6 = 5 and secondStart = 15-4 =
        // 11. The user span covers 11..15.
        val secondStart = content.length - forwardUserTitle.length

        //建立SpannableString对象
        val spannablelContent = SpannableString(content)
        //点击事件处理
        spannablelContent.setSpan(object : ClickableSpan() {
            // Both spans are drawn in blue without underline, whatever the TextView's link color
            // is.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {//圈子
                val bundle = Bundle()
                bundle.putString("circleId", model.optString("circle_id"))
                // Opens the circle from the post's "circle_id", not from the forwarded title text.
                mAct.onIntent(CircleDetailsAct::class.java, bundle)
            }
        }, firstStart, firstStart + forwardCircleTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannablelContent.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {//人员
                // A missing "forward_is_look" reads as 0, so the toast is shown and the profile is
                // not opened.
                if (model.optInt("forward_is_look") == 0) {//0否允许他人查看 1是
                    mAct.showToast("该用户禁止陌生人查看主页！")
                } else {
                    val bundle = Bundle()
                    bundle.putString("friendId", model.optString("forward_user_id"))
                    mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
                }
            }
        }, secondStart, secondStart + forwardUserTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        //防止clickable失效
        val microblog_contentV = helper.getTextView(R.id.text_msg_content)
        // The ClickableSpan callbacks above only receive taps while the TextView has
        // LinkMovementMethod set.
        microblog_contentV.movementMethod = LinkMovementMethod.getInstance()
        // Link and highlight colors are fully transparent, so tapping a span shows no highlight
        // box. The visible color comes only from updateDrawState.
        microblog_contentV.setLinkTextColor(Color.parseColor("#00000000"))
        microblog_contentV.highlightColor = Color.parseColor("#00000000")
        microblog_contentV.text = spannablelContent

        val videoLayout = helper.getView(R.id.img_layout) as RelativeLayout
        val snplPhotos = helper.getView(R.id.snpl_moment_content) as BGASortableNinePhotoLayout

        // A video post hides the photo grid and shows a single cover. A photo post hides the video
        // cover and fills the grid. Both read the same "imgs" array of objects.
        val isVideo = model.optInt("is_video")
        if (isVideo == 1) {
            snplPhotos.visibility = View.GONE
            val imgJsonArray = model.optJSONArray("imgs")
            if (imgJsonArray != null && imgJsonArray.length() > 0) {
                videoLayout.visibility = View.VISIBLE
                val video_img = helper.getImageView(R.id.img_video)
                // The first entry's "imgurl" is used both as the cover image and as the videoUrl
                // passed to VideoAct.
                val imgUrl = imgJsonArray.optJSONObject(0).optString("imgurl")
                ImageUtil.getInstance().loadImage(mContext, video_img, imgUrl)
                // The listener is replaced on each bind, so the captured URL always matches the
                // current row.
                videoLayout.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("videoUrl", imgUrl)
                    mAct.onIntent(VideoAct::class.java, bundle)
                }
            } else {
                videoLayout.visibility = View.GONE
            }
        } else {
            videoLayout.visibility = View.GONE
            val imgJsonArray = model.optJSONArray("imgs")
            if (imgJsonArray != null && imgJsonArray.length() > 0) {
                snplPhotos.visibility = View.VISIBLE
                val imgList = ArrayList<String>()
                val size = imgJsonArray.length()
                for (i in 0 until size) {
                    imgList.add(imgJsonArray.optJSONObject(i).optString("imgurl"))
                }
                snplPhotos.setData(imgList)
                snplPhotos.setDelegate(onItemClick(mContext, snplPhotos))
            } else {
                snplPhotos.visibility = View.GONE
            }
        }
    }

    /**
     * Photo-grid delegate shared by activity and post rows. It previews the grid's own data, not
     * the models list passed to the callback.
     */
    private class onItemClick(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {
        /**
         * Add, delete and exchange callbacks have empty bodies. Only a tap on a photo leads
         * anywhere.
         */
        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: ArrayList<String>) {
        }

        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
            // The preview screen is given BaseSDPath.BASE_ALBUM_IMG_PATH as its directory for
            // saving images.
            val appImgLocalPath = BaseSDPath.BASE_ALBUM_IMG_PATH
            val saveImgDir = File(appImgLocalPath)
            val photoPickerIntent = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir(saveImgDir)

            // One image opens a single-photo preview. Several images open a gallery starting at
            // the tapped position. With zero images, neither is set before the intent is built and
            // started.
            if (mSnplPhotos.itemCount == 1) {
                photoPickerIntent.previewPhoto(mSnplPhotos.getData()[0])
            } else if (mSnplPhotos.itemCount > 1) {
                photoPickerIntent.previewPhotos(mSnplPhotos.getData())
                    .currentPosition(position)
            }
            mContext.startActivity(photoPickerIntent.build())
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {
        }
    }
}
