/*
 * Binds ActivitysBean records into item_activity rows. Each row shows the author, time, title, a
 * two-state status badge, the content, like and collection counts with toggled icons, and up to
 * three images in a nine-photo layout. The five registered child ids pass taps on reply, apply,
 * like, collect and share to the item-child listener the host sets. Tapping an image goes through
 * the nested onItemClick delegate, which opens the photo preview screen over the images currently
 * held by that row's layout.
 */
package com.wt.friends.ui.activities.adapter

import android.content.Context
import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.bean.ActivitysBean
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout

import java.io.File

class ActivitysAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<ActivitysBean>(recyclerView, R.layout.item_activity) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper!!.setItemChildClickListener(R.id.linear_reply)
        helper!!.setItemChildClickListener(R.id.text_apply)
        helper!!.setItemChildClickListener(R.id.linear_zan)
        helper!!.setItemChildClickListener(R.id.linear_cang)
        helper!!.setItemChildClickListener(R.id.textShare)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ActivitysBean) {
        var imgHead = helper!!.getImageView(R.id.image_icon)
        // Avatar and username are set only when user_info is present; otherwise they are reset.
        if(model!!.user_info != null){
            ImageUtil.getInstance().loadImage(mContext, imgHead, model!!.user_info!!.avatar)
            helper!!.getTextView(R.id.text_username).text = model!!.user_info!!.nickname
        } else {
            ImageUtil.getInstance().loadImage(mContext, imgHead, null, R.drawable.default_head)
            helper!!.getTextView(R.id.text_username).text = ""
        }
        helper!!.getTextView(R.id.text_time).text = model!!.create_time
        helper!!.getTextView(R.id.text_title).text = model!!.title
        val tvStatus = helper!!.getTextView(R.id.text_status)
        // Status 1 shows the ongoing badge in orange; every other value shows the gray ended
        // badge.
        if(model!!.status == 1){
            tvStatus.text = "活动中"
            tvStatus.setTextColor(Color.parseColor("#ff9c00"))
            tvStatus.setBackgroundResource(R.drawable.base_radius_fill_ffedd1_6)
        } else {
            tvStatus.text = "已结束"
            tvStatus.setTextColor(Color.parseColor("#999999"))
            tvStatus.setBackgroundResource(R.drawable.base_radius_fill_e7e7e7_6)
        }
        helper!!.getTextView(R.id.text_content).text = model!!.content

        val imgZan = helper!!.getImageView(R.id.img_zan)
        val tvZanCount = helper!!.getTextView(R.id.text_zan_count)
        tvZanCount.text = model!!.fabulous_num.toString()
        // Only is_fabulous 1 shows the red icon and count. Counts are shown as plain numbers,
        // including zero.
        if(model!!.is_fabulous == 1){
            imgZan.setImageResource(R.mipmap.pic_zan_red_icon)
            tvZanCount.setTextColor(Color.parseColor("#CC3939"))
        } else {
            imgZan.setImageResource(R.mipmap.pic_zan_black_icon)
            tvZanCount.setTextColor(Color.parseColor("#8D8F9C"))
        }

        helper!!.getTextView(R.id.text_ping_count).text = model!!.comment_num.toString()

        val imgCang = helper!!.getImageView(R.id.img_cang)
        val tvCangCount = helper!!.getTextView(R.id.text_cang_count)
        tvCangCount.text = model!!.collection_num.toString()
        if(model!!.is_collection == 1){
            imgCang.setImageResource(R.mipmap.pic_cang_red_icon)
            tvCangCount.setTextColor(Color.parseColor("#CC3939"))
        } else {
            imgCang.setImageResource(R.mipmap.pic_cang_black_icon)
            tvCangCount.setTextColor(Color.parseColor("#8D8F9C"))
        }

        var layout = helper!!.getView(R.id.imgLayout) as BGASortableNinePhotoLayout
        // At most the first three image URLs are passed on. For example, five images show only
        // imgs[0] to imgs[2], and the preview covers only those three.
        if(model!!.imgs.size > 0){
            layout!!.visibility = View.VISIBLE
            var images = ArrayList<String>()
            var i = 0
            var len = model!!.imgs.size ?: 0
            if(len > 3) len = 3
            while (i < len){
                images.add(model!!.imgs.get(i).imgurl)
                i++
            }
            layout!!.setData(images)
            // A new delegate is attached on every bind, tied to this row's layout, so it previews
            // whatever images that layout currently holds.
            layout!!.setDelegate(onItemClick(mContext, layout))
        } else {
            layout!!.visibility = View.GONE
        }
    }

    /**
     * Only the photo-click callback does work here; the add, delete and exchange callbacks are
     * left empty.
     */
    private class onItemClick(private var mContext: Context, private var sNPLayout: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {
        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: java.util.ArrayList<String>?) {

        }

        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {
            // The preview screen is given BaseSDPath.BASE_ALBUM_IMG_PATH as its save directory.
            var file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            var builder = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(file);
            // One image opens the single-photo preview. More than one opens the multi-photo
            // preview at the tapped position.
            if (sNPLayout!!.itemCount == 1) {
                // 预览单张图片
                builder!!.previewPhoto(sNPLayout!!.data.get(0))
            } else if (sNPLayout!!.itemCount > 1) {
                // 预览多张图片
                builder.previewPhotos(sNPLayout!!.data).currentPosition(position)
            }

            mContext.startActivity(builder!!.build())
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {
        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>?) {

        }
    }
}
