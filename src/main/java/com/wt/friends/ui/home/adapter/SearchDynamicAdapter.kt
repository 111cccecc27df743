/*
 * Binds post search results, each a JSONObject, into item_search_dynamic rows through fillData,
 * which runs on every bind of a possibly recycled row. A row shows the title and a vLable view
 * whose width is matched to it after layout. It then shows either a video cover that opens
 * VideoAct or a nine-photo grid whose taps open a photo preview through onItemClick. Below these
 * come the author, date and content, plus like and collection counts colored by the model's flags.
 * The content can end with clickable forward links that open CircleDetailsAct or
 * CircleFriendInfoAct; card, video, like and collection clicks are only registered for the
 * adapter's item-child click listener.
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

import java.io.File

import org.json.JSONObject

class SearchDynamicAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_search_dynamic) {

    /**
     * Starts the linked screens and shows toasts. It is cast from the adapter's context, so the
     * RecyclerView must live in a ProAct or construction fails with a ClassCastException.
     */
    var mAct:ProAct

    init {
        this.mAct = mContext as ProAct
    }

    /**
     * These ids send their clicks to the item-child click listener set on this adapter; liking and
     * collecting are not handled here.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.shadowLayout)
        helper.setItemChildClickListener(R.id.linear_video)
        helper.setItemChildClickListener(R.id.linear_zan)
        helper.setItemChildClickListener(R.id.linear_collection)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

        val textLable = helper.getTextView(R.id.text_lable)
        textLable.text= model.optString("title")
        val vLabel = helper.getView(R.id.vLable)
        val layoutParams = vLabel.layoutParams
        // The width is read only after the next layout pass. At bind time, the text view still has
        // the width of its previous title, or 0 for a new view. The params object is changed and
        // then assigned back so that vLable lays out again.
        textLable.post {//当执行到这里的时候，textLable已经测量完毕
            layoutParams.width=textLable.width
            vLabel.layoutParams=layoutParams
        }


        //视频
        val linearPhoto = helper.getView(R.id.linear_photo) as RelativeLayout
        //图片
        val nineGrid = helper.getView(R.id.nineGrid) as BGASortableNinePhotoLayout

        val isVideo=model.optInt("is_video")//是否是视频  0否 1是
        // Any "is_video" other than 1, including a missing key, shows images; only 1 shows the
        // video cover. Each branch hides the other's view because the row may be recycled.
        if (isVideo !=1){
            linearPhoto.visibility=View.GONE
            val arryImg= model.optJSONArray("imgs")
            if (arryImg!=null && arryImg.length()>0){
                nineGrid.visibility=View.VISIBLE
                val picData:ArrayList<String> = ArrayList()

                val length = arryImg.length()
                for (i in 0 until length) {
                    val item = arryImg.optJSONObject(i)
                    picData.add(item.optString("imgurl"))
                }
                nineGrid.setData(picData)
                // A new delegate bound to this row's grid replaces the old one, so a tap previews
                // the photos now shown.
                nineGrid.setDelegate(onItemClick(mContext,nineGrid))
            }else{
                nineGrid.visibility=View.GONE
            }
        }else{
            nineGrid.visibility=View.GONE
            val arrayVideo = model.optJSONArray("imgs")
            if (arrayVideo!=null && arrayVideo.length()>0){
                linearPhoto.visibility=View.VISIBLE//视频封面
                val imageiIcon =helper.getImageView(R.id.img_video)//视频封面

                // Only the first "imgs" entry is used: its "imgurl" is both the cover image and
                // the "videoUrl" passed to VideoAct.
                val videoUrl=arrayVideo.optJSONObject(0).optString("imgurl")

                ImageUtil.getInstance().loadImage(mContext,imageiIcon,videoUrl)

                // Replaced on each bind so the click opens this row's video, not the one the
                // recycled view held before.
                linearPhoto.setOnClickListener {
                    val bundle= Bundle()
                    bundle.putString("videoUrl",videoUrl)
                    mAct.onIntent(VideoAct::class.java,bundle)
                }
            }else{
                linearPhoto.visibility=View.GONE
            }
        }



        val userObj = model.optJSONObject("userInfo")
        val imageHead = helper.getImageView(R.id.image_head)
        ImageUtil.getInstance().loadImage(mContext,imageHead,userObj.optString("head_icon"))

        // A non-empty "remarks" is preferred over "nickname".
        var nickName = userObj.optString("remarks")
        if (nickName.isEmpty()){
            nickName = userObj.optString("nickname")
        }
        helper.setText(R.id.text_nick_name, nickName)

        helper.setText(R.id.text_date, model.optString("create_time"))


        var forwardCircleTitle = model.optString("forward_circle_title")
        var nickname = model.optString("forward_user_title")
        var content = model.optString("content")
        // Each non-empty forward field is appended in its decorated form. The variable keeps that
        // form, and the fields close the content, so the positions below are counted back from its
        // end. For example, content "Hi", circle "Run" and user "Ann" give "Hi##Run圈子##Ann".
        if (forwardCircleTitle.isNotEmpty()){
            forwardCircleTitle = "##${forwardCircleTitle}圈子"
            content +=  forwardCircleTitle
        }

        if (nickname.isNotEmpty()){
            nickname = "##${nickname}"
            content +=   nickname
        }

        //获取起始位置
        val start = content.length - nickname.length - forwardCircleTitle.length
        val start1 = content.length - nickname.length

        val spannableString = SpannableString(content)//设置需要拦截的点击事件
        //圈子点击事件
        spannableString.setSpan(object : ClickableSpan(){
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Setting the color after super overrides the link color that super applies, so
                // the span stays blue even though the view's link color is set transparent below.
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false//设置下划线
            }
            // Reads "circle_id" at click time from the model captured for this bind.
            override fun onClick(widget: View){
                val bundle=Bundle()
                bundle.putString("circleId",model.optString("circle_id"))
                mAct.onIntent(CircleDetailsAct::class.java,bundle)
            }
        },start,start+forwardCircleTitle.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        //用户主页点击事件
        spannableString.setSpan(object : ClickableSpan(){
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#157DE4")
                ds.isUnderlineText = false//设置下划线
            }
            override fun onClick(widget: View) {
                //判断是否允许陌生人查看主页
                if (model.optInt("forward_is_look") ==0){
                    mAct.showToast("该用户禁止陌生人查看主页！")
                }else{
                    val bundle=Bundle()
                    bundle.putString("friendId",model.optString("forward_user_id"))
                    mAct.onIntent(CircleFriendInfoAct::class.java,bundle)
                }
            }
        },start1,start1+nickname.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val textContent = helper.getTextView(R.id.text_content)
        // Without LinkMovementMethod, ClickableSpan.onClick never fires; the transparent highlight
        // keeps a pressed span from being tinted.
        textContent.movementMethod= LinkMovementMethod.getInstance()//设置可点击
        textContent.highlightColor =Color.parseColor("#00000000")//点击后的背景为透明色
        textContent.setLinkTextColor(Color.parseColor("#00000000"))
        textContent.text= spannableString


        val imgZan = helper.getImageView(R.id.img_zan)
        val textZanCount = helper.getTextView(R.id.text_zan_count)
        textZanCount.text = model.optString("fabulous_num")
        // A missing "is_fabulous" reads as 0 and shows the grey count with the black icon; any
        // other value shows red.
        if (model.optInt("is_fabulous") ==0){
            textZanCount.setTextColor(Color.parseColor("#8D8F9C"))
            imgZan.setImageResource(R.mipmap.pic_zan_black_icon)
        }else{
            textZanCount.setTextColor(Color.parseColor("#CC3939"))
            imgZan.setImageResource(R.mipmap.pic_zan_red_icon)
        }

        helper.getTextView(R.id.text_ping_count).text = model.optString("comment_num")


        val imageCang = helper.getImageView(R.id.img_cang)

        val textCangCount = helper.getTextView(R.id.text_cang_count)
        textCangCount.text = model.optString("collection_num")
        // Same rule as likes: 0 or a missing "is_collection" is grey and black, and any other
        // value is red.
        if (model.optInt("is_collection") ==0){
            textCangCount.setTextColor(Color.parseColor("#8D8F9C"))
            imageCang.setImageResource(R.mipmap.pic_cang_black_icon)
        }else{
            textCangCount.setTextColor(Color.parseColor("#CC3939"))
            imageCang.setImageResource(R.mipmap.pic_cang_red_icon)
        }

    }

    /**
     * 预览图片
     */
    private class onItemClick internal constructor(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {

        /**
         * One photo is previewed alone; with more than one, the whole list opens at the tapped
         * position. With 0 photos, only the save folder is set and the builder is still started.
         */
        override fun onClickNinePhotoItem(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            view: View?,
            position: Int,
            model: String?,
            models: ArrayList<String>?
        ) {

            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val builder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                .saveImgDir(file) // 保存图片的目录

            if (mSnplPhotos.getItemCount() == 1) {
                // 预览单张图片
                builder.previewPhoto(mSnplPhotos.getData().get(0) as String?)
            } else if (mSnplPhotos.getItemCount() > 1) {
                // 预览多张图片
                builder.previewPhotos(mSnplPhotos.getData())
                    .currentPosition(position) // 当前预览图片的位置
            }
            mContext.startActivity(builder.build())
        }
        /**
         * This callback and the two below are empty, so add, delete and drag events from the grid
         * are ignored.
         */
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

        override fun onNinePhotoItemExchanged(
            sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
            fromPosition: Int,
            toPosition: Int,
            models: ArrayList<String>?
        ) {
        }

    }

}
