/*
 * Runs the screen for composing a post with a title, content, up to nine images or one video, one
 * or more circles and an optional location, and for editing an existing post when a dynamicId
 * extra is passed. initData fills the circle list, loads the post (edit) or the topic chips, and
 * starts location lookup. The release button checks the inputs and then starts a chain of
 * uploadFileAction calls. Each local file is uploaded in turn, and the server URLs collect in
 * mFileUrls and mVideoCoverUrl. releaseDynamicAction then posts them. mFileType (-1 none, 0
 * images, 1 video) is shared state: the picker, the delete handlers, the upload chain and the
 * release request all read or reset it.
 */
package com.wt.friends.ui.circle.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.android.flexbox.FlexboxLayout
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.huantansheng.easyphotos.utils.media.DurationUtils
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.GlideEngine
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.bga.DynimicBGASortableNinePhotoLayout
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.helper.LocationHelper
import com.wt.friends.utils.video.VideoFrameUtils

import org.json.JSONArray
import org.json.JSONObject

// 文件地址中需要去掉的服务器前缀
private const val FILE_HOST = "http://app-host.example"

/**
 * Implements the grid's Delegate so that taps on the plus, delete and image tiles, and reorders,
 * reach the onClick* and onNinePhotoItemExchanged callbacks below.
 */
class DynamicReleaseAct : ProAct(), DynimicBGASortableNinePhotoLayout.Delegate {


    /**
     * Sets up the header, the photo grid and the circle list. mCircleAdapter is created in
     * initRecyclerView, and initData and getSelectCircleIds dereference it with !!, so this setup
     * must run before them.
     */
    override fun initView() {
        setTitle("发布动态")
        setBackText("返回")
        setLineVisible(View.GONE)
        initBGASortableNinePhotoLayout()
        initRecyclerView()

        // The location checkbox stays disabled until startBDLocation resolves both a city and a
        // district.
        findViewById<CheckBox>(R.id.checkBox).isEnabled = false
    }

    override fun initListener() {

        // When the address shows the failure text, tapping retries: it locates directly if
        // permission is held, otherwise it asks first. Any other address text ticks the checkbox
        // and recomputes mSelectAddress.
        findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_click).setOnClickListener {
            if (findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_address).text.toString() == "定位失败") {
                if (isHasPermissions(permissionsGroups)) {
                    startBDLocation()
                } else {
                    //判断权限
                    hasRequestPermissions(permissionsGroups)
                }
            } else {
                findViewById<CheckBox>(R.id.checkBox).isChecked =
                    true
                onCheckReleaseLocation()
            }
        }
        // Every toggle recomputes mSelectAddress from the checkbox state, so the value sent on
        // release matches the current box.
        findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckReleaseLocation()
        }

        // Drops the chosen video: mFileType goes back to -1, the video panel hides and an empty
        // grid is shown again. Release then asks for media again, and the picker can choose images
        // or a video afresh.
        findViewById<ImageView>(R.id.image_delete).setOnClickListener {
            mFileType = -1
            findViewById<RelativeLayout>(R.id.video_layout).visibility = View.GONE
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).removeAllViews()
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setData(arrayListOf())
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).visibility =
                View.VISIBLE
        }
        // Passes the default circle id and the comma-joined ids already listed. The chooser's
        // answer comes back in onActivityResult under CHOOSE_CIRCLE_CODE.
        findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_choose_circle).setOnClickListener {
            var bundle = Bundle()
            bundle.putString("circleId", getCircleId())
            bundle.putString("circleIds", getSelectCircleIds())
            onIntentForResult(
                DynamicReleaseCircleAct::class.java,
                bundle,
                CHOOSE_CIRCLE_CODE
            )
        }
        findViewById<com.valtavia.library.weight.font.MediumButton>(R.id.btn_ralease).setOnClickListener {
            // The checks run in order: title, content, circles, media. The first failure shows its
            // toast and nothing is uploaded.
            if (getEditTitle().isEmpty()) {
                showToast("请输入标题")
            } else if (getEditContent().isEmpty()) {
                showToast("请输入内容")
            } else if (getSelectCircleIds().isEmpty()) {
                showToast("请选择圈子")
            } else if (mFileType == -1) {
                showToast("请添加图片/视频")
            } else {
                showLoading("", false, true)
                // mIndex and mFileUrls are reset before the chain starts at 0, so a second press
                // does not append to URLs left from an earlier attempt.
                mIndex = 0
                mFileUrls = ""
                uploadFileAction(0)
            }
        }
    }

    override fun initData() {
        // A JSON object passed as the circleItem extra becomes the first row of the circle list,
        // so its id is part of getSelectCircleIds. The JSONObject constructor throws on text that
        // is not a JSON object.
        val defaultMsg: String = getDefaultCircleInfo()
        val defaultMsgLength: Int = defaultMsg.length
        if (defaultMsgLength > 0) {
            var defaultMsgMsgObj = JSONObject(defaultMsg)
            mCircleAdapter!!.addLastItem(defaultMsgMsgObj)
        }
        showLoading("")
        // In edit mode, the topic list is loaded by setDynamicDataList after the title is filled.
        // Otherwise it is loaded here, so each path loads topics once.
        if (getDynamicId().isNotEmpty()) {
            loadDynamicDetailsAction()
        } else {
            loadTopicListAction()
        }
        // With both location permissions held, lookup starts at once. Otherwise the request result
        // continues in onGranted or onDenied.
        if (isHasPermissions(permissionsGroups)) {
            startBDLocation()
        } else {
            //判断权限
            hasRequestPermissions(permissionsGroups)
        }
    }


    private fun initBGASortableNinePhotoLayout() {
        // The grid holds at most nine items. showImgsOrVideosAction uses the same nine to work out
        // how many more may be picked.
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setMaxItemCount(9)
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setEditable(true)
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setPlusEnable(true) // 是否显示加号图片，如果为false，则最后一张显示正常图片
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setSortable(true) // 是否可排序
        // Registers this activity as the delegate, so the grid's tap callbacks below are called.
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).visibility = View.VISIBLE
        // The duration label is reset here and shown again only when a local video is picked.
        findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_video_duration).text =
            "00:00"
        findViewById<RelativeLayout>(R.id.video_layout).visibility = View.GONE
    }

    private fun initRecyclerView() {
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(
                getContext()
            )
        // The adapter holds the selected circles as JSONObject rows, and getSelectCircleIds reads
        // its data.
        mCircleAdapter =
            CircleAdapter(findViewById(R.id.recyclerView))
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter =
            mCircleAdapter
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        mCircleAdapter?.setOnItemChildClickListener { helper, childView, position ->
            val item = mCircleAdapter!!.getItem(position)
            when (childView.id) {

            }
        }
    }

    // 获取是否是修改动态
    private fun getDynamicId(): String {
        // Returns "" when there are no extras or no dynamicId key. A non-empty value switches the
        // screen to edit mode and adds dynamic_id to the release request.
        val bundle: Bundle? = intent.extras
        val value = bundle?.getString("dynamicId", "") ?: return ""
        return value
    }

    // 获取默认圈子Id
    private fun getCircleId(): String {
        // Returns "" when absent. A non-empty value is sent as circle_id on release and passed to
        // the circle chooser.
        val bundle: Bundle? = intent.extras
        val value = bundle?.getString("circleId", "") ?: return ""
        return value
    }

    // 获取默认圈子信息
    private fun getDefaultCircleInfo(): String {
        // Returns "" when absent. initData treats "" as "no default circle".
        val bundle: Bundle? = intent.extras
        val value = bundle?.getString("circleItem", "") ?: return ""
        return value
    }

    private fun getEditTitle(): String {
        // Trimmed, so a title of only spaces fails the release check. This trimmed text is also
        // compared to topic titles in setTopicList.
        return findViewById<com.valtavia.library.weight.font.MediumEditView>(R.id.edit_title).text.toString().trim()
    }

    private fun getEditContent(): String {
        // Trimmed like the title. The trimmed text is what gets validated and sent.
        return findViewById<com.valtavia.library.weight.font.MediumEditView>(R.id.edit_content).text.toString().trim()
    }

    private fun onCheckReleaseLocation() {
        // When the box is checked, the retry text hides and the address sent is "". When
        // unchecked, the retry text shows and the address label's current text is kept for
        // release.
        if (findViewById<CheckBox>(R.id.checkBox).isChecked) {
            findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_click).visibility =
                View.GONE
            mSelectAddress = ""
        } else {
            findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_click).visibility =
                View.VISIBLE
            mSelectAddress =
                findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_address).text.toString()
        }
    }

    private fun getSelectCircleIds(): String {
        // Joins the id of every listed circle with commas and drops the trailing comma. For
        // example, ids 3 and 7 give "3,7", and an empty list gives "". The !! throws if called
        // before initRecyclerView.
        val datas = mCircleAdapter?.data
        var myCircleIds = ""
        for (data in datas!!) {
            myCircleIds += data.optString("id") + ","
        }
        if (myCircleIds.isNotEmpty()) {
            myCircleIds = myCircleIds.substring(0, myCircleIds.length - 1)
        }
        return myCircleIds
    }

    /**
     * 权限成功的回调
     */
    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        super.onGranted(permissions, all)
        // Once permission is granted, location lookup starts. This is the same call made in
        // initData when permission was already held.
        startBDLocation()
    }

    /**
     * 权限失败的回调
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        super.onDenied(permissions, never)
        // The failure text is the marker that the text_click handler checks, so tapping it later
        // retries location.
        findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_address).text = "定位失败"
        // 前往权限设置界面
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                when (view!!.id) {
                    // Only the confirm button acts: it opens the app's permission settings. Cancel
                    // just closes the dialog.
                    R.id.tv_confirm -> PermissionPageManagement.goToSetting(this@DynamicReleaseAct)
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启位置权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }


    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: DynimicBGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: java.util.ArrayList<Photo>?
    ) {
        // The plus tile opens the album picker, which decides between images and a video from what
        // is picked.
        showImgsOrVideosAction()
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: DynimicBGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: Photo?,
        models: java.util.ArrayList<Photo>?
    ) {
        // The tile is removed at its position. When the grid becomes empty, mFileType goes back to
        // -1, so release again requires media and a video may be picked.
        findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
        if (findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data.size == 0) {
            mFileType = -1
        }
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: DynimicBGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: Photo?,
        models: java.util.ArrayList<Photo>?
    ) {
        val photoPickerPreviewBuilder = BGAPhotoPreviewActivity.IntentBuilder(getContext())
        // One item is previewed on its own. With more items, all paths are passed with the tapped
        // position as the start. With none, the builder gets no photo.
        if (findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount == 1) {
            photoPickerPreviewBuilder.previewPhoto(findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data[0].path)
        } else if (findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount > 1) {
            var photos = ArrayList<String>()
            for (item in findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data) {
                photos.add(item.path)
            }
            photoPickerPreviewBuilder.previewPhotos(photos)
                .currentPosition(position)
        }
        mContext.startActivity(photoPickerPreviewBuilder.build())
    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: DynimicBGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: java.util.ArrayList<Photo>?
    ) {

    }

    private fun startBDLocation() {
        HHLog.e("开始定位>>>>>>>>>")
        // A new helper is made on each call, including each retry from text_click or onGranted.
        val locationHelper = LocationHelper(this)
        locationHelper.setListener { location ->
            HHLog.e("定位结果>>>>>>>>>")
            //获得定位结果
            HHLog.e("获取详细地址信息>>>>>>>>>" + location.addrStr)
            HHLog.e("获取国家>>>>>>>>>" + location.country) // 国家
            HHLog.e("获取省份>>>>>>>>>" + location.province) // 获取省份
            val city = location.city
            HHLog.e("获取城市>>>>>>>>>" + city)
            val district = location.district
            HHLog.e("获取区县>>>>>>>>>" + district)
            HHLog.e("获取街道信息>>>>>>>>>" + location.street)
            HHLog.e("获取adcode>>>>>>>>>" + location.adCode)
            HHLog.e("获取乡镇信息>>>>>>>>>" + location.town)
            // Both parts must be present. For example, city "A" and district "B" show "AB" and
            // enable the checkbox. If either is null, the failure text returns and the box is
            // disabled again.
            if (city != null && district != null) {
                findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_address).text =
                    city + district
                findViewById<CheckBox>(R.id.checkBox).isEnabled = true
                onCheckReleaseLocation()
            } else {
                findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_address).text = "定位失败"
                findViewById<CheckBox>(R.id.checkBox).isEnabled = false
            }

        }
        locationHelper.startClient()
    }

    private fun showImgsOrVideosAction() {
        // The selector gets true, 1, and nine minus the current grid size. So with 4 images
        // already shown, the last argument is 5.
        EasyPhotos.createAlbum(this, true, false, GlideEngine.getInstance())
            .setFileProviderAuthority("com.wt.friends.fileprovider")
            .complexSelector(
                true,
                1,
                9 - findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data.size
            )
            .start(object : SelectCallback() {
                override fun onResult(photos: java.util.ArrayList<Photo>, isOriginal: Boolean) {
                    // Only the first picked item's MIME type decides the mode. A type starting
                    // with "video/" makes this a video post, otherwise an image post.
                    if (photos.size > 0) {
                        val select = photos.get(0)
                        val type = select.type
                        if (type.startsWith("video/")) {
                            // Video mode: frame 0 is saved to a file as the cover, the grid is
                            // cleared and hidden, and the formatted duration is shown in the video
                            // panel.
                            mFileType = 1
                            mVideoPath = select.path
                            mVideoCoverPath = VideoFrameUtils.getVideoFrameToFile(mVideoPath, 0)
                            ImageUtil.getInstance().loadImage(
                                getContext(),
                                findViewById<BGAImageView>(R.id.img_video_cover),
                                mVideoCoverPath, R.mipmap.bga_pp_ic_holder_light
                            )
                            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).removeAllViews()
                            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(R.id.video_layout).visibility =
                                View.VISIBLE
                            findViewById<MediumTextView>(R.id.text_video_duration).text =
                                DurationUtils.format(select.duration)
                            findViewById<MediumTextView>(R.id.text_video_duration).visibility =
                                View.VISIBLE
                        } else {
                            // Image mode: the picked photos are appended after those already in
                            // the grid. For example, 4 existing plus 3 picked gives 7 tiles, in
                            // that order.
                            mFileType = 0
                            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).visibility =
                                View.VISIBLE
                            findViewById<MediumTextView>(R.id.text_video_duration).text =
                                "00:00"
                            findViewById<RelativeLayout>(R.id.video_layout).visibility =
                                View.GONE

                            var mMorePhotos = arrayListOf<Photo>()

                            if (findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data.size > 0) {
                                mMorePhotos.addAll(findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data)
                            }
                            mMorePhotos.addAll(photos)
                            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setData(
                                mMorePhotos
                            )
                        }
                    }
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * 上传文件
     */
    private fun uploadFileAction(pos: Int) {
        // Uploads one step per call and calls itself to continue. In image mode, pos indexes the
        // grid, and each result is appended to mFileUrls with a trailing comma. Once pos reaches
        // the grid size, the last comma is dropped and the post is sent. In video mode, pos 0 is
        // the cover and pos 1 is the video.
        var filePath = ""
        if (mFileType == 0) {
            if (pos < findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data.size) {
                filePath =
                    findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).data[pos].path
                // A path starting with "http" is already on the server. It is reused without
                // uploading, with the FILE_HOST prefix removed. For example, grid [remote r, local
                // l] gives "r'," and then "r',u," before trimming, where r' is r without FILE_HOST
                // and u is the URL returned for l.
                if (filePath.startsWith("http")) {
                    if (filePath.contains(FILE_HOST)) {
                        filePath = filePath.replace(FILE_HOST, "")
                    }
                    mFileUrls += "$filePath,"
                    // ++mIndex keeps mIndex equal to the next pos. The upload callback continues
                    // from mIndex rather than pos, so both paths must advance it.
                    uploadFileAction(++mIndex)
                    return
                }
            } else {
                if (mFileUrls.isNotEmpty()) {
                    mFileUrls = mFileUrls.substring(0, mFileUrls.length - 1)
                }
                HHLog.w("传完了：$mFileUrls")
                // 全部上传完成
                releaseDynamicAction()
                return
            }
        } else {
            // If the cover is empty or already remote, no upload is made and the chain moves
            // straight to the video at pos 1.
            if (pos == 0) {//上传封面
                filePath = mVideoCoverPath
                if (filePath.isEmpty() || filePath.startsWith("http")) {
                    if (filePath.contains(FILE_HOST)) {
                        filePath = filePath.replace(FILE_HOST, "")
                    }
                    // An empty cover path leaves mVideoCoverUrl empty, and releaseDynamicAction
                    // then sends no icon.
                    mVideoCoverUrl = filePath
                    uploadFileAction(1)
                    return
                }
            } else {
                filePath = mVideoPath
                // A remote video is reused as is. mFileUrls is replaced rather than appended,
                // because a video post carries one URL.
                if (filePath.startsWith("http")) {
                    if (filePath.contains(FILE_HOST)) {
                        filePath = filePath.replace(FILE_HOST, "")
                    }
                    mFileUrls = filePath
                    releaseDynamicAction()
                    return
                }
            }
        }
        // Reached only for local files. The callback continues the chain only when the response
        // code is 1. Any other code ends it here without calling releaseDynamicAction.
        onRequestUploadFileAction(
            HttpUrls.UPLOAD_FILE_URL,
            filePath,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    if (jsonObject!!.optInt("code") == 1) {
                        val data = jsonObject.optJSONObject("data")
                        val url = data.optString("url")
                        // mFileType is read when the response arrives. The image branch advances
                        // mIndex exactly as the remote-path branch does.
                        if (mFileType == 0) {
                            mFileUrls += "$url,"
                            mIndex++
                            uploadFileAction(mIndex)
                        } else {
                            if (pos == 0) {//上传封面
                                mVideoCoverUrl = url
                                uploadFileAction(1)
                            } else {
                                mFileUrls = url
                                // 全部上传完成
                                releaseDynamicAction()
                            }
                        }

                    }
                }

                override fun onRequestFinish() {

                }

                override fun onRequestError(response: JSONObject?) {

                }
            })
    }

    private fun setTopicList(topicList: ArrayList<JSONObject>) {
        // Rebuilds every chip from topicList each time, so a re-render after a click replaces the
        // old views.
        findViewById<FlexboxLayout>(R.id.flexbox).removeAllViews()
        for (item in topicList) {
            val title = item.optString("title")
            val itemView =
                LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_release_topic, null)
            itemView.findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_title).text =
                title
            // A topic whose title equals the current title field is marked selected. This is why
            // edit mode fills the title before loading topics.
            if (getEditTitle() == title) {
                item.put("isSelect", 1)
            }
            if (item.optInt("isSelect") == 1) {
                itemView.findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_title)
                    .setBackgroundResource(R.drawable.base_circle_fill_2971ff)
            } else {
                itemView.findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_title)
                    .setBackgroundResource(R.drawable.base_circle_fill_d2d2d2)
            }
            // A click clears isSelect on every topic, sets it on the one with this title, writes
            // that title into the title field and redraws the chips.
            itemView.setOnClickListener {
                for (select in topicList) {
                    select.put("isSelect", 0)
                    if (title == select.optString("title")) {
                        select.put("isSelect", 1)
                        findViewById<com.valtavia.library.weight.font.MediumEditView>(R.id.edit_title).setText(
                            title
                        )
                    }
                }
                setTopicList(topicList)
            }
            findViewById<FlexboxLayout>(R.id.flexbox).addView(itemView)
        }
    }

    

    private fun setDynamicDataList(item: JSONObject) {
        // Fills the form from the post details. The title is set before loadTopicListAction, so
        // the chip matching it is highlighted when the asynchronous topic response arrives.
        findViewById<com.valtavia.library.weight.font.MediumEditView>(R.id.edit_title).setText(
            item.optString(
                "title"
            )
        )
        findViewById<com.valtavia.library.weight.font.MediumEditView>(R.id.edit_content).setText(
            item.optString(
                "content"
            )
        )
        loadTopicListAction()
        // is_video 0 restores the image grid, and any other value is treated as video. optInt
        // gives 0 when the key is missing.
        mFileType = item.optInt("is_video")
        if (mFileType == 0) {
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).visibility =
                View.VISIBLE
            findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_video_duration).text =
                "00:00"
            findViewById<RelativeLayout>(R.id.video_layout).visibility = View.GONE

            var urls = arrayListOf<Photo>()
            val imgs = item.optJSONArray("imgs")
            imgs?.let {
                for (i in 0 until it.length()) {
                    // Each imgurl becomes a Photo path. These remote URLs start with "http", so
                    // uploadFileAction reuses them on release instead of uploading them again.
                    urls.add(Photo("", null, it.optJSONObject(i).optString("imgurl"), 0, 0, 0, 0, 0, 0, ""))
                }
            }
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).setData(urls)
        } else {
            val imgs = item.optJSONArray("imgs")
            imgs?.let {
                if(it.length() > 0){
                    // Only the first imgs entry is used, as the video path.
                    var video = it.optJSONObject(0)
                    mVideoPath = video.optString("imgurl")
                }
            }

            if (item.has("icon")) {
                // icon becomes the cover path. If it stays empty, the video URL itself is loaded
                // into the cover view below.
                mVideoCoverPath = item.optString("icon")
            }
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).removeAllViews()
            findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos).visibility =
                View.GONE
            findViewById<RelativeLayout>(R.id.video_layout).visibility = View.VISIBLE
            if (mVideoCoverPath.isNotEmpty()) {
                ImageUtil.getInstance().loadImage(
                    getContext(),
                    findViewById<cn.bingoogolapple.photopicker.widget.BGAImageView>(R.id.img_video_cover),
                    mVideoCoverPath, R.mipmap.bga_pp_ic_holder_light
                )
            } else {
                ImageUtil.getInstance().loadImage(
                    getContext(),
                    findViewById<cn.bingoogolapple.photopicker.widget.BGAImageView>(R.id.img_video_cover),
                    mVideoPath, R.mipmap.bga_pp_ic_holder_light
                )
            }
            // The duration label is hidden, but with INVISIBLE it keeps its space. No duration
            // from the post details is shown.
            findViewById<com.valtavia.library.weight.font.MediumTextView>(R.id.text_video_duration).visibility =
                View.INVISIBLE
        }
    }

    // 文件类型：-1 未选择，0 图片，1 视频
    var mFileType = -1

    // 视频
    var mVideoPath: String = ""

    // 视频封面
    var mVideoCoverPath: String = ""

    // 视频封面网络地址
    var mVideoCoverUrl = ""

    /**
     * Position of the next grid item in the image upload chain. It is reset to 0 on each release
     * press.
     */
    private var mIndex = 0

    // 已上传的文件地址
    var mFileUrls = ""

    // 定位地址
    var mSelectAddress: String = ""
    /**
     * 加载动态详情
     */
    private fun loadDynamicDetailsAction() {
        // Requests the post named by the dynamicId extra. uid and token come from ProAct.
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("id", getDynamicId())
        onPostRequestAction(
            HttpUrls.DYNAMIC_DETAIL_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    val data = resObj!!.optJSONObject("data")
                    // The data object is passed straight to setDynamicDataList, which fills the
                    // form and then loads topics.
                    setDynamicDataList(data)
                }

                override fun onRequestFinish() {

                }

                override fun onRequestError(resObj: JSONObject?) {
                }
            })
    }

    /**
     * 发布动态
     */
    private fun releaseDynamicAction() {
        // Sends the collected form. imgs holds the comma-joined image URLs or the single video
        // URL, and is_video carries mFileType.
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("title", getEditTitle())
        params.put("content", getEditContent())
        params.put("imgs", mFileUrls)
        params.put("address", mSelectAddress)
        params.put("circle_list", getSelectCircleIds())
        params.put("is_video", mFileType)
        // icon is added only for a video post whose cover URL is known.
        if (mFileType == 1 && mVideoCoverUrl.isNotEmpty()) {
            params.put("icon", mVideoCoverUrl)
        }
        if (getCircleId().isNotEmpty()) {
            params.put("circle_id", getCircleId())
        }
        // dynamic_id is present only in edit mode.
        if (getDynamicId().isNotEmpty()) {
            params.put("dynamic_id", getDynamicId())
        }
        onPostRequestAction(
            HttpUrls.DYNAMIC_RELEASE_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val code = jsonObject!!.optInt("code")
                    // On code 200, a refreshCircleRecevier broadcast is sent, the extracted video
                    // frame files are deleted, and the screen closes 500 ms later.
                    if (code == 200) {
                        showToast("发布成功")
                        var intent = Intent("refreshCircleRecevier")
                        sendBroadcast(intent)
                        VideoFrameUtils.deleteVideoFrameFiles()
                        val handler = Handler()
                        handler.postDelayed({ finish() }, 500)
                    }
                }

                override fun onRequestFinish() {
                    // mFileUrls is cleared whenever the request ends. The release button also
                    // resets it before uploading.
                    mFileUrls = ""
                }

                override fun onRequestError(response: JSONObject?) {

                }
            })
    }

    // 加载话题列表
    private fun loadTopicListAction() {
        val params = HttpParams()
        // Only the first page of 20 topics is requested.
        params.put("page", 1)
        params.put("num", 20)
        onPostRequestAction(
            HttpUrls.PRESETS_TITLE_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(
                    msg: String?,
                    jsonObject: JSONObject?
                ) {
                    // Each entry is copied into a mutable list of the same JSONObject instances.
                    // setTopicList stores the isSelect flags on those instances.
                    val list = jsonObject!!.optJSONArray("data")
                    var topicList = arrayListOf<JSONObject>()
                    for (i in 0 until list.length()) {
                        topicList.add(list.optJSONObject(i))
                    }
                    setTopicList(topicList)
                }

                override fun onRequestFinish() {

                }

                override fun onRequestError(response: JSONObject?) {

                }

            })
    }


    /**
     * Rows for the circles the post will go to. Their JSON rows come from the circleItem extra or
     * from the chooser's selectArray.
     */
    class CircleAdapter(recyclerView: androidx.recyclerview.widget.RecyclerView) :
        cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter<JSONObject>(
            recyclerView,
            R.layout.item_dynamic_release_choose_circle
        ) {
        protected override fun setItemChildListener(
            helper: cn.bingoogolapple.baseadapter.BGAViewHolderHelper,
            viewType: Int
        ) {
            // Child clicks on the row root reach the listener set in initRecyclerView.
            helper.setItemChildClickListener(R.id.rl_root)
        }

        protected override fun fillData(
            helper: cn.bingoogolapple.baseadapter.BGAViewHolderHelper,
            position: Int,
            model: JSONObject
        ) {
            val img = helper.getImageView(R.id.img_cover)
            // Reads the img, title and user_num keys of the row. user_num is shown inside a
            // member-count label.
            ImageUtil.getInstance().loadImage(mContext, img, model.optString("img"))
            helper.setText(R.id.text_title, model.optString("title"))
            helper.setText(R.id.text_desc, "圈内老友：" + model.optString("user_num") + "位")
            // The divider is hidden on the last row only. For example, with 3 rows, position 2 has
            // no line.
            if (position == mData.size - 1) {
                helper.setVisibility(R.id.v_line, View.GONE)
            } else {
                helper.setVisibility(R.id.v_line, View.VISIBLE)
            }
        }
    }

    var mCircleAdapter: CircleAdapter? = null

    /**
     * Both location permissions are checked and requested together.
     */
    private val permissionsGroups: Array<String> = arrayOf(
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION"
    )

    override fun getLayoutId(): Int {
        return R.layout.act_dynamic_release
    }

    /**
     * The same value serves as the request code and as the result code the chooser must return.
     */
    val CHOOSE_CIRCLE_CODE = 10001

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result whose request code and result code both equal CHOOSE_CIRCLE_CODE is
        // handled.
        if (requestCode == CHOOSE_CIRCLE_CODE && resultCode == CHOOSE_CIRCLE_CODE) {
            val bundle = data!!.extras
            if (bundle != null) {
                val selectArray = bundle.getString("selectArray", "")
                // A non-empty selectArray replaces the whole list, including any default circle
                // from initData. An empty one leaves the list unchanged.
                if (selectArray.isNotEmpty()) {
                    val list = JSONArray(selectArray)
                    var datas: MutableList<JSONObject> = arrayListOf()
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i)
                        // Copies img, title and user_num into coverUrl, title and count. fillData
                        // still reads the original keys.
                        item.put("coverUrl", item.optString("img"))
                        item.put("title", item.optString("title"))
                        item.put("count", item.optString("user_num"))
                        datas.add(item)
                    }
                    mCircleAdapter!!.clear()
                    mCircleAdapter!!.setData(datas)
                }
            }
        }
    }


}
