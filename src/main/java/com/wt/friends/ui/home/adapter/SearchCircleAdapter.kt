/*
 * Binds circle search results, each a JSONObject, into item_quanzi_search rows through fillData,
 * which runs on every bind of a possibly recycled row. Each row shows the circle's title, icon,
 * member count and join label. When the result has a "circle_content" object, the row also shows
 * one post: its author, its text, and either a video cover that opens VideoAct or a nine-photo
 * grid whose taps open BGAPhotoPreviewActivity through the nested onItemClick delegate. Clicks on
 * the label, join and status views are only registered here and are handled by the adapter's
 * item-child click listener; the post's folded state is read from the model's "isOpen" flag.
 */
package com.wt.friends.ui.home.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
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
import com.wt.friends.utils.FindUtil
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout

import java.io.File

import org.json.JSONObject

class SearchCircleAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_quanzi_search) {

    /**
     * Used to start VideoAct. It is cast from the adapter's context, so the RecyclerView must live
     * in a ProAct or construction fails with a ClassCastException.
     */
    var mAct:ProAct

    init {
        this.mAct = mContext as ProAct
    }

    /**
     * Registering these ids sends their clicks to the item-child click listener set on this
     * adapter, so joining, label taps and folding are handled by whoever sets that listener, not
     * here.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.linear_lable)
        helper.setItemChildClickListener(R.id.text_to_join)
        helper.setItemChildClickListener(R.id.linear_status)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

        val textQuanName= helper.getTextView(R.id.text_quan_name)
        // The title and the model's "keywords" go through FindUtil.findSearch with the same red
        // color later used for the post author's name, and the returned spannable replaces the
        // plain title.
        var mSpannableString = FindUtil.findSearch(Color.parseColor("#E63A3A"),model.optString("title"),model.optString("keywords"))
        textQuanName.text=mSpannableString

        val imageHead= helper.getImageView(R.id.image_head_quan)
        ImageUtil.getInstance().loadImage(mContext,imageHead,model.optString("img"))

        helper.setText(R.id.text_quan_member,"圈内老友："+model.optString("user_num")+"位")

        val textToJoin= helper.getTextView(R.id.text_to_join)
        // A missing "is_join" reads as 0 and shows the join label; any non-zero value shows the
        // enter label.
        if (model.optInt("is_join") ==0){
            textToJoin.text="立即加入"
        }else{
            textToJoin.text="进入圈子"
        }

        // Without a "circle_content" object the whole post area is hidden and none of the views
        // below are set for this row.
        val objectJson = model.optJSONObject("circle_content")
        if (objectJson!=null){
            helper.setVisibility(R.id.linear_dynamic,View.VISIBLE)
            //用户信息
            val objectUser = objectJson.optJSONObject("userInfo")
            val textNickName= helper.getTextView(2131231909)
            // A non-empty "remarks" is preferred; an empty or missing remark falls back to
            // "nickname".
            var nickName = objectUser.optString("remarks")
            if (nickName.isEmpty()){
                nickName = objectUser.optString("nickname")
            }
            textNickName.text= FindUtil.findSearch(Color.parseColor("#E63A3A"),nickName,model.optString("keywords"))

            //视频
            val linearPhoto = helper.getView(R.id.linear_photo) as RelativeLayout
            //图片
            val nineGrid = helper.getView(R.id.nineGrid) as BGASortableNinePhotoLayout

            val isVideo=objectJson.optInt("is_video")//是否是视频  0否 1是
            // Only "is_video" equal to 1 takes the video branch; 0, a missing key or any other
            // value shows images. Each branch hides the other's view, because a recycled row may
            // still show the previous item's media.
            if (isVideo ==1){
                nineGrid.visibility=View.GONE
                val videoList = objectJson.optJSONArray("imgs")
                if (videoList!=null && videoList.length()>0){
                    linearPhoto.visibility=View.VISIBLE//视频封面
                    val imageiIcon =helper.getImageView(R.id.img_video)//视频封面

                    // Only the first "imgs" entry is used: its "imgurl" is both the cover image
                    // and the "videoUrl" passed to VideoAct.
                    val videoUrl=videoList.optJSONObject(0).optString("imgurl")

                    ImageUtil.getInstance().loadImage(mContext,imageiIcon,videoUrl)

                    // The listener is replaced on each bind so it captures this row's URL instead
                    // of the URL of the item the view showed before.
                    linearPhoto.setOnClickListener {
                        val bundle=Bundle()
                        bundle.putString("videoUrl",videoUrl)
                        mAct.onIntent(VideoAct::class.java,bundle)
                    }
                }else{
                    linearPhoto.visibility=View.GONE
                }

            }else{
                linearPhoto.visibility=View.GONE
                val picList = objectJson.optJSONArray("imgs")
                if (picList!=null && picList.length()>0){
                    nineGrid.visibility=View.VISIBLE
                    val picData:ArrayList<String> = ArrayList()

                    val length = picList.length()
                    // Keeps the order of "imgs", so grid position i maps to entry i.
                    for (i in 0 until length) {
                        val item = picList.optJSONObject(i)
                        picData.add(item.optString("imgurl"))
                    }
                    nineGrid.setData(picData)
                    // A fresh delegate tied to this row's grid is set on each bind, so a tap
                    // previews the photos now in the grid.
                    nineGrid.setDelegate(onItemClick(mContext,nineGrid))
                }else{
                    nineGrid.visibility=View.GONE
                }
            }


            val imageHead= helper.getImageView(2131231116)
            ImageUtil.getInstance().loadImage(mContext,imageHead,objectUser.optString("head_icon"))

            val linearStatus= helper.getImageView(R.id.image_status)
            // The fold state comes from the model on every bind and defaults to folded, so it
            // follows the item across recycled views; a change only shows after the row is bound
            // again.
            if (!model.optBoolean("isOpen",false)){
                helper.setVisibility(R.id.linear_dynamic_all,View.GONE)
                helper.setText(R.id.text_check_on,"展开")
                linearStatus.setImageResource(R.drawable.right_gray)
            }else{
                helper.setVisibility(R.id.linear_dynamic_all,View.VISIBLE)
                helper.setText(R.id.text_check_on,"收起")
                linearStatus.setImageResource(R.drawable.top)
            }

            val textContent=helper.getTextView(R.id.text_content)
            textContent.text=objectJson.optString("content")
        }else{
            helper.setVisibility(R.id.linear_dynamic,View.GONE)
        }

    }
    /**
     * 预览图片
     */
    private class onItemClick internal constructor(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {

        /**
         * One photo is previewed alone; with more than one, the whole list opens at the tapped
         * position. With 0 photos, only the save folder is set and the builder is still started.
         * Saved images go to BaseSDPath.BASE_ALBUM_IMG_PATH.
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
         * This callback and the two below do nothing, so add, delete and drag events from the grid
         * have no effect in this adapter.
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
