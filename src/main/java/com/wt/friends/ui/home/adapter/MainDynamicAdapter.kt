/*
 * Renders a mixed RecyclerView list of JSONObject rows in which each row's "itemType" picks the
 * layout: 1 is a header with weather, today's date and a greeting, 2 is a no-more-data row, 3 is
 * an empty-list placeholder, and any other value is a post card. getItemViewType returns the
 * layout resource id itself as the view type. Full binds go through the two-argument
 * onBindViewHolder, which dispatches to one show* method per type. Payload binds only refresh the
 * header greeting, the placeholder background, or the like and favourite counters. Clicks on the
 * registered child views go to the adapter's item-child click listener, while span taps, video
 * taps and photo taps are handled here.
 */
package com.wt.friends.ui.home.adapter

import android.annotation.SuppressLint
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
import com.wt.friends.utils.TimeUtils
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout

import java.io.File
import java.util.ArrayList

import org.json.JSONObject

class MainDynamicAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    /**
     * The RecyclerView's context is cast at construction, so it must be a ProAct or creating the
     * adapter fails; it is used for page navigation and toasts.
     */
    var mAct: ProAct= mContext as ProAct//上下文

    /**
     * optInt yields 0 when "itemType" is missing, so such rows fall through to the post card
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when(getItem(position).optInt("itemType")){
            1->R.layout.item_home_header
            2->R.layout.item_home_nodata
            3->R.layout.include_empty_layout
            else->R.layout.item_main_dynamic
        }
    }

    /**
     * The same id set is registered for every viewType, so one listener serves both the header
     * shortcuts and the post card actions.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.btn)
        // Weather
        helper.setItemChildClickListener(R.id.linear_weather)
        // 签到
        helper.setItemChildClickListener(R.id.image_sign)
        // 任务
        helper.setItemChildClickListener(R.id.image_task)
        // 活动
        helper.setItemChildClickListener(R.id.image_activity)
        // 商城
        helper.setItemChildClickListener(R.id.image_mall)
        // 直播
        helper.setItemChildClickListener(R.id.image_live)
        helper.setItemChildClickListener(R.id.linear_recommend)
        helper.setItemChildClickListener(R.id.rel_headimg)
        // 点击更多
        helper.setItemChildClickListener(R.id.shadowLayout)
        helper.setItemChildClickListener(R.id.shareLayout)
        // 点赞
        helper.setItemChildClickListener(R.id.linear_zan)
        // 收藏
        helper.setItemChildClickListener(R.id.linear_collection)
        helper.setItemChildClickListener(R.id.text_title)
    }

    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder,position)
            return
        } else {
            val viewHolderHelper = holder.getViewHolderHelper()
            val model = mData[position]
            // Payload contents are never inspected; any non-empty payload triggers this light
            // refresh, which keys off itemType like the full bind.
            when(model.optInt("itemType")){
                1->viewHolderHelper.setText(R.id.text_titleHint,"Hi！${model.optString("nickname")}")
                2->{}
                3->{
                    val linear=viewHolderHelper.getView(R.id.rel_layout) as LinearLayout
                    linear.setBackgroundColor(Color.parseColor("#FFFFFF"))
                }
                else->{
                    val  imgZan=viewHolderHelper.getImageView(R.id.img_zan)
                    val  textZanValue=viewHolderHelper.getTextView(R.id.text_zan_count)
                    textZanValue.text=model.optString("fabulous_num")
                    // Only 0 means not liked; any other value shows the red state.
                    if (model.optInt("is_fabulous")==0){
                        textZanValue.setTextColor(Color.parseColor("#8D8F9C"))
                        imgZan.setImageResource(R.mipmap.pic_zan_black_icon)
                    }else{
                        textZanValue.setTextColor(Color.parseColor("#CC3939"))
                        imgZan.setImageResource(R.mipmap.pic_zan_red_icon)
                    }
                    val  imgCang=viewHolderHelper.getImageView(R.id.img_cang)
                    val  textCangValue=viewHolderHelper.getTextView(R.id.text_cang_count)
                    textCangValue.text=model.optString("collection_num")
                    if (model.optInt("is_collection")==0){
                        textCangValue.setTextColor(Color.parseColor("#8D8F9C"))
                        imgCang.setImageResource(R.mipmap.pic_cang_black_icon)
                    }else{
                        textCangValue.setTextColor(Color.parseColor("#CC3939"))
                        imgCang.setImageResource(R.mipmap.pic_cang_red_icon)
                    }
                }
            }
        }
    }

    /**
     * Full bind: one show* method per itemType, matching the layouts chosen in getItemViewType.
     */
    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        val viewHolderHelper=viewHolder.getViewHolderHelper()
        val model= getItem(position)
        when(model.optInt("itemType")){
            1->showHeaderView(viewHolderHelper,position,model)
            2->showNoMoreDataView(viewHolderHelper,position,model)
            3->showNoDataView(viewHolderHelper,position,model)
            else->showDynamicView(viewHolderHelper,position,model)
        }
    }

    /**
     * Left empty because all binding happens in the onBindViewHolder overrides above.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
    }

    /**
     * 头部布局
     */
    @SuppressLint("SetTextI18n")
    private fun showHeaderView(viewHolderHelper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        viewHolderHelper.setText(R.id.text_weatherAllValue,"${model.optString("temperature")}°")
        viewHolderHelper.setText(R.id.text_weatherSmallValue,model.optString("info"))
        // The date comes from the device clock, not the model; the current time is passed in
        // seconds, and the weekday is derived from the same formatted date string.
        viewHolderHelper.setText(R.id.text_timeValue,"${TimeUtils.longTimeToString(System.currentTimeMillis()/1000,"yyyy.MM.dd")} ${TimeUtils.getWeekByDateStr(TimeUtils.longTimeToString(System.currentTimeMillis()/1000,"yyyy.MM.dd"))}" )
        viewHolderHelper.setText(R.id.text_titleHint,"Hi！${model.optString("nickname")}")
    }

    /**
     *  动态信息布局
     */
    @SuppressLint("SetTextI18n")
    private fun showDynamicView(viewHolderHelper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val dynamicTitle=viewHolderHelper.getTextView(R.id.text_dynamicTitle)
        dynamicTitle.text=model.optString("title")
        val vLabel=viewHolderHelper.getView(R.id.vLable)
        val layoutParams=vLabel.layoutParams
        // The title's width is read inside post because it is still 0 before layout; the label
        // view is then stretched to the title's width.
        dynamicTitle.post {
            layoutParams.width=dynamicTitle.width
            vLabel.layoutParams=layoutParams
        }
        //视频布局
        val mVideoRel=viewHolderHelper.getView(R.id.rel_imgvideo) as RelativeLayout
        //图片布局
        val mPhotoSnPl=viewHolderHelper.getView(R.id.snpl_moment_add_photos) as BGASortableNinePhotoLayout

        //是否是视频 1是 0否
        if (model.optInt("is_video")==1){
            //隐藏图片布局
            mPhotoSnPl.visibility=View.GONE
            val imgsArray=model.optJSONArray("imgs")
            if (imgsArray!=null&&imgsArray.length()>0){
                //显示视频布局
                mVideoRel.visibility=View.VISIBLE
                val imgVideo=viewHolderHelper.getImageView(R.id.img_video)
                val imgUrl=imgsArray.optJSONObject(0).optString("imgurl")
                ImageUtil.getInstance().loadImage(mContext,imgVideo,imgUrl)
                mVideoRel.setOnClickListener {
                    val bundle=Bundle()
                    bundle.putString("videoUrl",imgUrl)
                    mAct.onIntent(VideoAct::class.java,bundle)
                }
            }else{
                //隐藏视频布局
                mVideoRel.visibility=View.GONE
            }
        }else{
            mVideoRel.visibility=View.GONE
            val imgsArray=model.optJSONArray("imgs")
            if (imgsArray!=null&&imgsArray.length()>0){
                //让图片打开 显示
                mPhotoSnPl.visibility=View.VISIBLE
                //显示图片九宫格布局
                val list=ArrayList<String>()
                // At most three images are shown, e.g. five entries give indices 0 to 2.
                val maxLength=if (imgsArray.length()>3){
                    3
                }else{
                    imgsArray.length()
                }
                for (i in 0..maxLength-1){
                    list.add(imgsArray.optJSONObject(i).optString("imgurl"))
                }
                mPhotoSnPl.data=list
                // A new delegate is set on every bind, so it always previews the photos of the row
                // bound last.
                mPhotoSnPl.setDelegate(onItemClick(mContext,mPhotoSnPl))
            }else{
                //没有图片 隐藏布局
                mPhotoSnPl.visibility=View.GONE
            }
        }

        val headImg=viewHolderHelper.getImageView(R.id.img_headimg)
        ImageUtil.getInstance().loadImage(mContext,headImg,model.optString("head_icon"))
        val remarksValue=model.optString("remarks")
        // A non-empty "remarks" value takes precedence over "nickname".
        viewHolderHelper.getTextView(R.id.text_usernameValue).setText(if (remarksValue.isEmpty()) model.optString("nickname") else remarksValue)
        viewHolderHelper.getTextView(R.id.text_distanceValue).text=model.optString("create_time")
        //分享类型名称
        var forwardCircleTitleValue=model.optString("forward_circle_title")
        var forwardUserTitleValue=model.optString("forward_user_title")
        var content=model.optString("content")
        // The circle label ("##" + title + "圈子") is appended before the user label ("##" + title),
        // and the span offsets below rely on that order.
        if (forwardCircleTitleValue.isNotEmpty()){
            forwardCircleTitleValue="##${forwardCircleTitleValue}圈子"
            content +=forwardCircleTitleValue
        }
        if (forwardUserTitleValue.isNotEmpty()){
            forwardUserTitleValue="##$forwardUserTitleValue"
            content += forwardUserTitleValue
        }
        // The labels close the content, so the span starts are counted back from its end. In
        // "Hello##A圈子" the circle span starts at 5 and covers 5 to 10 because the label is 5 chars.
        val  indexForwardCircleTitle=content.length-forwardUserTitleValue.length-forwardCircleTitleValue.length
        // For "Hi##B" with no circle label, the length is 5, so the user span covers 2 to 5. With
        // no labels at all, both starts equal the content length and each span is empty.
        val  indexForwardUserTitle=content.length-forwardUserTitleValue.length
        val spannableString=SpannableString(content)
        //创造查看圈子
        spannableString.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                val mBundle=Bundle()
                mBundle.putString("circleId",model.optString("circle_id"))
                mAct.onIntent(CircleDetailsAct::class.java,mBundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color=Color.parseColor("#157DE4")//设置高亮颜色
                ds.isUnderlineText=false//点击后无下划线
            }
        },indexForwardCircleTitle,indexForwardCircleTitle+forwardCircleTitleValue.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        //创造查看博主
        spannableString.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                //先判断下 对方是否禁止陌生人查看主页
                if (model.optInt("forward_is_look")==0){
                    mAct.showToast("该用户禁止陌生人查看主页！")
                    return
                }
                val mBundle=Bundle()
                mBundle.putString("friendId",model.optString("forward_user_id"))
                mAct.onIntent(CircleFriendInfoAct::class.java,mBundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color=Color.parseColor("#157DE4")//设置高亮颜色
                ds.isUnderlineText=false//点击后无下划线
            }
        },indexForwardUserTitle,indexForwardUserTitle+forwardUserTitleValue.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        var textcontentValue=viewHolderHelper.getTextView(R.id.text_title)
        // LinkMovementMethod is what lets the ClickableSpans receive taps. The spans'
        // updateDrawState sets blue after super, so the transparent link colour does not hide
        // them.
        textcontentValue.movementMethod = LinkMovementMethod.getInstance()
        textcontentValue.setLinkTextColor(Color.parseColor("#00000000"))//去除点击后高亮黄色  当前设置的是透明色
        textcontentValue.highlightColor=Color.parseColor("#00000000")//消除点击后的背景色
        textcontentValue.setText(spannableString)

        //点赞
        val  imgZan=viewHolderHelper.getImageView(R.id.img_zan)
        val  textZanValue=viewHolderHelper.getTextView(R.id.text_zan_count)
        textZanValue.text=model.optString("fabulous_num")
        if (model.optInt("is_fabulous")==0){
            textZanValue.setTextColor(Color.parseColor("#8D8F9C"))
            imgZan.setImageResource(R.mipmap.pic_zan_black_icon)
        }else{
            textZanValue.setTextColor(Color.parseColor("#CC3939"))
            imgZan.setImageResource(R.mipmap.pic_zan_red_icon)
        }

        //评论
        viewHolderHelper.getTextView(R.id.text_ping_count).text=model.optString("comment_num")

        //收藏
        val  imgCang=viewHolderHelper.getImageView(R.id.img_cang)
        val  textCangValue=viewHolderHelper.getTextView(R.id.text_cang_count)
        textCangValue.text=model.optString("collection_num")
        // This mirrors the like block: 0 is grey with the black icon, and any other value is red.
        if (model.optInt("is_collection")==0){
            textCangValue.setTextColor(Color.parseColor("#8D8F9C"))
            imgCang.setImageResource(R.mipmap.pic_cang_black_icon)
        }else{
            textCangValue.setTextColor(Color.parseColor("#CC3939"))
            imgCang.setImageResource(R.mipmap.pic_cang_red_icon)
        }
    }

    /**
     * 无数据布局
     *
     */
    private fun showNoDataView(viewHolderHelper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // The white background is also reapplied by the payload path for itemType 3.
        viewHolderHelper.setText(R.id.text_NoData,"暂无动态")
        val linear=viewHolderHelper.getView(R.id.rel_layout) as LinearLayout
        linear.setBackgroundColor(Color.parseColor("#FFFFFF"))
    }

    /**
     * 没有更多数据布局
     *
     */
    private fun showNoMoreDataView(viewHolderHelper: BGAViewHolderHelper, position: Int, model: JSONObject) {
    }

    /**
     * 图片点击集
     * */
    private class onItemClick(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate{
        /**
         * The preview list is read from the layout's own data rather than the models argument. One
         * photo gives a single preview, more than one gives a list opened at the tapped index, and
         * the saved images go to BASE_ALBUM_IMG_PATH.
         */
        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {

            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPreviewIntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir(file); // 保存图片的目录
            if (mSnplPhotos!!.itemCount == 1) {
                // 预览单张图片
                photoPreviewIntentBuilder.previewPhoto(mSnplPhotos.data[0])
            } else if (mSnplPhotos!!.itemCount > 1) {
                // 预览多张图片
                photoPreviewIntentBuilder.previewPhotos(mSnplPhotos.getData()).currentPosition(position); // 当前预览图片的索引
            }
            mContext.startActivity(photoPreviewIntentBuilder.build())
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
        }

        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        }

    }

}
