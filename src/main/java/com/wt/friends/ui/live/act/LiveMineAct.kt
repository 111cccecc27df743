/*
 * Shows the user's live room centre. It fetches room info from LIVE_INFO_URL and fills in the
 * cover, the blurred background, the name, the number and the counters, and it lets the user
 * change the cover or the name, open the order list or open the live settings. Loaded data goes
 * into setLiveInfo, which stores the JSON in mLiveInfo and reveals the page, and edits go back
 * through editLiveInfoAction. A cover change runs through a permission check, PhotoDialog, the
 * picker result in onActivityResult and an upload, then ends with an edit request that carries the
 * uploaded url. Opening live fetches the info again to check is_prohibit before launching
 * LiveSettingAct with request code 8888, and the page reloads when that screen returns.
 */
package com.wt.friends.ui.live.act

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog

import java.io.File
import java.math.BigDecimal

import net.center.blurview.ShapeBlurView

import org.json.JSONObject

/**
 * 直播中心
 */
class LiveMineAct : ProAct(), PhotoDialog.OnClick {

    /**
     * Request code used by both picker launches in click and checked in onActivityResult; it must
     * stay distinct from the 8888 code used for LiveSettingAct.
     */
    private val RC_CHOOSE_PHOTO = 1                     //选择图片请求码
    /**
     * Camera plus storage read and write. The photo dialog opens directly only when
     * isHasPermissions reports all of them, and the tips dialog requests this same array.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * The last info object from the server, set only in setLiveInfo. It stays null until the first
     * load succeeds, so the order click's !! needs a finished load.
     */
    var mLiveInfo: JSONObject? = null
    /**
     * Created lazily in showPhotoDialog and then reused, so every later call shows the same dialog
     * instance.
     */
    var mPhotoDialog: PhotoDialog? = null

    override fun getLayoutId() = R.layout.act_live_mine

    override fun initView() {
        showDarkMode()
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        // Hidden until setCoverImg runs after the first successful info load, so the page is not
        // shown empty while it loads.
        findViewById<RelativeLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.backLayout).setOnClickListener { finish() }
        findViewById<MediumTextView>(R.id.textChangeCover).setOnClickListener {
            // Without the permissions, a tips dialog asks first; its confirm button requests them,
            // and the outcome arrives in onGranted or onDenied.
            if (isHasPermissions(permissionsGroups)) {
                showPhotoDialog()
            } else {
                showHavePermissionsDialog()
            }
        }
        findViewById<MediumTextView>(R.id.textChangeName).setOnClickListener {
            showEditNameDialog()
        }
        findViewById<LinearLayout>(R.id.orderLayout).setOnClickListener {
            val bundle = Bundle()
            // Passes the room id from the loaded info to the order screen.
            bundle.putString("liveId", mLiveInfo!!.optString("id"))
            onIntent(LiveOrderAct::class.java, bundle)
        }
        findViewById<MediumTextView>(R.id.btnOpenLive).setOnClickListener {
            loadLiveInfoByOpenLiveAction()
        }
    }

    override fun initData() {
        showLoading("")
        // Loads once on start; the page becomes visible inside setLiveInfo.
        loadLiveInfoAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            val selectedImgList = BGAPhotoPickerActivity.getSelectedPhotos(data)
            // The picker is limited to one photo, so only the first path is uploaded; a null list
            // skips the upload.
            selectedImgList?.also {
                val imgPath = it[0]
                postImage(imgPath)
            }
        }
        // Reloads whenever LiveSettingAct returns, whatever its result code, so the counters and
        // name refresh.
        if (requestCode == 8888) {
            showLoading("")
            loadLiveInfoAction()
        }
    }

    /**
     * The photo dialog opens only once every permission it needs was granted.
     */
    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        if (all) {
            showPhotoDialog()
        }
    }

    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        // Shown after a denial: the confirm button opens the settings page through
        // PermissionPageManagement, and cancel does nothing further.
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    PermissionPageManagement.goToSetting(this@LiveMineAct)
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    override fun click(view: View?) {
        // Both buttons dismiss the dialog and open the same single-photo picker. Only the camera
        // button adds takePhotoAction, and both results come back under RC_CHOOSE_PHOTO.
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            // Directory handed to the picker as its camera file directory.
            val cameraFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(cameraFile)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(), RC_CHOOSE_PHOTO)
        }else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val cameraFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(cameraFile)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), RC_CHOOSE_PHOTO)
        }
    }


    //-----------------------私有函数----------------------
    private fun showHavePermissionsDialog() {
        val permissionsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    hasRequestPermissions(permissionsGroups)
                }
            }
        })
        permissionsDialog.show()
        permissionsDialog.setTipsTitle("温馨提示")
        permissionsDialog.setTips("“老友宝智能平台”想访问您的相册，是否允许？")
        permissionsDialog.setConfirmText("允许",Color.parseColor("#2971FF"))
        permissionsDialog.setCancelText("不允许",Color.parseColor("#131313"))
    }

    private fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    private fun showEditNameDialog() {
        val nickNameDialog = NickNameDialog(getContext(), object : NickNameDialog.OnClick {
            override fun click(view: View?, txt: String) {
                if (view!!.id == R.id.tv_confirm) {
                    // Empty input is ignored. Otherwise the label is updated first, because
                    // editLiveInfoAction reads the name back from it through getRoomName. The
                    // empty argument means no image param is sent.
                    if (txt.isNotEmpty()) {
                        findViewById<BoldTextView>(R.id.textRoomName).text = txt
                        editLiveInfoAction("")
                    }
                }
            }
        })
        nickNameDialog.show()
        nickNameDialog.setTipsTitle("修改名称")
        nickNameDialog.setEditHint("请输入直播间名称")
        nickNameDialog.setEditText(findViewById<BoldTextView>(R.id.textRoomName).text.toString())
    }

    /**
     * Trimmed label text; this is the name sent on every edit request.
     */
    private fun getRoomName() = findViewById<BoldTextView>(R.id.textRoomName).text.toString().trim()

    private fun setCoverImg(path: String) {
        ImageUtil.getInstance().loadImage(getContext(), findViewById<BGAImageView>(R.id.imgCover), path)
        ImageUtil.getInstance().loadImage(getContext(), findViewById<ImageView>(R.id.imgBg), path)
        // Rebuilds the blur with radius 25 over the background, so the blur follows each new
        // cover.
        findViewById<ShapeBlurView>(R.id.blurview)
                .refreshView(ShapeBlurView.build(this)
                        .setBlurRadius(25f)
                        .setBlurMode(0))
        // Reveals the page hidden in initView.
        findViewById<RelativeLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    private fun setLiveInfo(obj: JSONObject) {
        mLiveInfo = obj
        setCoverImg(obj.optString("image"))
        findViewById<BoldTextView>(R.id.textRoomName).text = obj.optString("name")
        findViewById<BoldTextView>(R.id.textNum).text = obj.optString("number")
        val countFloat = obj.optLong("help")
        // Values under 10000 show as they are, with the unit label hidden. From 10000 up the value
        // is shifted four decimal places and truncated to two, with the unit label shown. For
        // example, 123456 becomes 12.3456 and then 12.34, 10000 becomes 1.00, and 9999 stays 9999.
        if (countFloat < 10000) {
            findViewById<BoldTextView>(R.id.textCount).text = countFloat.toString()
            findViewById<MediumTextView>(R.id.textCountUnit).visibility = View.GONE
        } else {
            var number = BigDecimal.valueOf(countFloat).movePointLeft(4)
            number = number.setScale(2, BigDecimal.ROUND_DOWN)
            findViewById<BoldTextView>(R.id.textCount).text = number.toString()
            findViewById<MediumTextView>(R.id.textCountUnit).visibility = View.VISIBLE
        }
        findViewById<BoldTextView>(R.id.textNumber).text = obj.optString("count")
    }

    private fun loadLiveInfoAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.LIVE_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects the response to hold data.info; that object goes to setLiveInfo.
                val obj = resObj!!.optJSONObject("data").optJSONObject("info")
                setLiveInfo(obj)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun postImage(imgPath: String) {
        showLoading("", false, true)
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, imgPath, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val code = jsonObject!!.optInt("code")
                // Only code 1 counts as a successful upload; any other code leaves the cover and
                // the server data unchanged.
                if (code == 1) {
                    val url = jsonObject.optJSONObject("data")!!.optString("url")           //如果保存数据库，需要"url"数据值
                    val fullUrl = jsonObject.optJSONObject("data")!!.optString("fullurl")   //如果只是为了展示图片，需要"fullurl"完整的数据值
                    // The full url is displayed at once, while the relative url is the value saved
                    // by the edit request.
                    setCoverImg(fullUrl)
                    editLiveInfoAction(url)
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Saves the current label name and, when coverUrl is non-empty, the new image. An empty
     * coverUrl leaves the image out, so only the name changes. The callbacks do nothing with the
     * reply.
     */
    private fun editLiveInfoAction(coverUrl: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("name", getRoomName())
        if (coverUrl.isNotEmpty())  params.put("image", coverUrl)
        onPostRequestAction(HttpUrls.LIVE_EDIT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun loadLiveInfoByOpenLiveAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.LIVE_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Uses a fresh request rather than mLiveInfo, so the check sees the server's
                // current is_prohibit. A value of 2 blocks opening and shows a toast, and any
                // other value opens LiveSettingAct.
                val status = resObj!!.optJSONObject("data").optJSONObject("info").optInt("is_prohibit")
                if (status == 2) {
                    showToast("暂无直播权限，请联系管理员")
                }else {
                    onIntentForResult(LiveSettingAct::class.java,null,8888)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

}
