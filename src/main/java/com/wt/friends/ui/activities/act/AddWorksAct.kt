/*
 * Lets the user pick one image from the camera or gallery, write a text, and submit both as an
 * entry for the activity whose id came in with the launching intent. Submitting is two requests in
 * a row: uploadImgAction uploads the local file, and only when that succeeds does onSubmitAction
 * post the returned image URL with the text. Camera and storage permissions are checked before the
 * picker dialog opens. A denial shows a prompt that can open the settings page. The submit button
 * stays disabled while the requests run, which blocks duplicate submissions.
 */
package com.wt.friends.ui.activities.act

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog

import java.io.File

import kotlinx.android.synthetic.main.act_add_works.*

import org.json.JSONObject

/**
 *立即投稿
 */
class AddWorksAct : ProAct(), PhotoDialog.OnClick {

    /**
     * Created on the first showPhotoDialog call and reused after that; this activity receives its
     * clicks through click().
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Both picker launches in click() use this request code, and onActivityResult accepts only
     * results that carry it.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Holds the local path of the chosen image; while it is empty, submission is refused.
     */
    var mImgPath = ""


    override fun getLayoutId(): Int {
        return R.layout.act_add_works
    }

    override fun initData() {
    }

    override fun initView() {
        setTitle("立即投稿")
        setBackText("返回")
    }

    override fun initListener() {
        add_img.setOnClickListener {
            // When permissions are missing, the request's outcome arrives later in onGranted or
            // onDenied rather than here.
            if (isHasPermissions(permissionsGroups))
                showPhotoDialog()
            else
                hasRequestPermissions(permissionsGroups)
        }

        //立即投稿
        text_tougao.setOnClickListener {
            // The text is compared exactly to "" without trimming, so text made only of spaces
            // passes this check.
            if (edit_content.text.toString() == "") {
                showToast("请输入投稿话语")
                return@setOnClickListener
            }
            if (mImgPath.isEmpty()) {
                showToast("请选择作品图片")
                return@setOnClickListener
            }
            // The button is disabled before the upload starts. It is enabled again by the upload's
            // failure paths, or by onRequestFinish of the submit request.
            text_tougao.isEnabled = false
            uploadImgAction()
        }
    }

    /**
     * Falls back to 0 when the "activity_id" extra is missing, and that 0 is sent unchanged.
     */
    private fun getActId(): Int = intent.getIntExtra("activity_id", 0)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker allows one photo, so only the first path is kept. When getSelectedPhotos
        // returns null, the previous choice stays.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            BGAPhotoPickerActivity.getSelectedPhotos(data)?.let {
                mImgPath = it[0]
                ImageUtil.getInstance().loadImage(getContext(), add_img, mImgPath)
            }
        }
    }

    private fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Opens the dialog only when every requested permission was granted; a partial grant does
     * nothing.
     */
    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        if (all) {
            showPhotoDialog()
        }
    }

    /**
     * Shown on every denial, whatever the value of never. Only the confirm button acts, opening
     * the settings page.
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        var tipsDialog = TipsDialog(
            getContext(), object : TipsDialog.OnClick {
                override fun click(view: View?) {
                    if (view!!.id == com.wt.friends.R.id.tv_confirm) {       //确认
                        PermissionPageManagement.goToSetting(this@AddWorksAct)
                    }
                }
            })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * Both options open the same single-photo picker with the same result code. Only the camera
     * option turns on takePhotoAction.
     */
    override fun click(view: View?) {
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true) // 是否开启拍照功能
                    .build(), RC_CHOOSE_PHOTO
            )
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build(), RC_CHOOSE_PHOTO
            )
        }
    }

    /**
     * Uploads the file at mImgPath. On code 1, it reads data.url from the response and passes it
     * to onSubmitAction while the button stays disabled. Any other code, or an error, re-enables
     * the button.
     */
    private fun uploadImgAction() {
        showLoading("", isCancel = false, isTransparent = true)
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, mImgPath, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 1) {//成功
                    text_tougao.isEnabled = false
                    jsonObject.optJSONObject("data")!!.apply {
                        onSubmitAction(optString("url"))
                    }
                } else
                    text_tougao.isEnabled = true
            }

            override fun onRequestFinish() {

            }

            override fun onRequestError(response: JSONObject?) {
                text_tougao.isEnabled = true
            }
        })
    }

    /**
     * Reads the text box again at this point, so edits made during the upload are included.
     * Success shows the server message, sets result 7777 and closes the screen. onRequestFinish
     * re-enables the button on every outcome.
     */
    private fun onSubmitAction(imgUrl: String) {
        showLoading("", isCancel = false, isTransparent = true)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("img", imgUrl)
        params.put("activity_id", getActId())
        params.put("content", edit_content.text.toString())
        onPostRequestAction(HttpUrls.ADD_WORKS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                setResult(7777)
                finish()
            }

            override fun onRequestFinish() {
                text_tougao.isEnabled = true
            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }
}
