/*
 * Lets the user fill in and publish a new circle: an avatar, a name, a notice, a province and
 * city, a visibility range and optionally invited friends. Each choice is kept in a field of the
 * activity. The avatar is uploaded as soon as it is picked, and only the url the server returns is
 * kept. The location comes from server-backed list dialogs that feed a location dialog, and
 * friends come back from an invite screen through onActivityResult. The release button checks
 * every field in a fixed order and, once all are set, posts them in one request, then broadcasts a
 * refresh and closes the screen.
 */
package com.wt.friends.ui.circle.act

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.CircleLocationDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 创建圈子
 */
class CircleCreateAct : ProAct(), PhotoDialog.OnClick {
    /**
     * Request code for the photo picker. onActivityResult tells picker results apart from invite
     * results by comparing against this value and RC_CHOOSE_FRIENDS.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_CHOOSE_FRIENDS = 2
    /**
     * Camera and storage permissions, checked together before the avatar dialog can open. If any
     * is missing, a request is made, and onGranted or onDenied handles the outcome.
     */
    private val permissionsGroups = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
    var mPhotoDialog: PhotoDialog? = null
    private var mLocationDialog: CircleLocationDialog? = null
    private var mVisitRangeDialog: ListDialog? = null
    private var mSelectVisitRange: TypeBean? = null

    /**
     * Holds the server's relative "url" for the uploaded avatar, not the local file path. It stays
     * empty until an upload succeeds, so an empty value blocks release.
     */
    private var mSelectImgId = ""
    /**
     * The value -1 means no choice yet, for both this id and mCityId. clickProvince resets mCityId
     * to -1, so a new province always needs a new city.
     */
    private var mProvinceId = -1
    private var mCityId = -1
    /**
     * Comma or other joined form is decided by the invite screen. The string is handed to that
     * screen and read back unchanged, and it is sent as user_list only when non-empty.
     */
    private var mFriendIds = ""//邀请的好友id

    override fun getLayoutId(): Int {
        return R.layout.act_circle_create
    }

    override fun initData() {

    }

    override fun initView() {
        setTitle("创建圈子")
        setBackText("返回", Color.parseColor("#1A1D2C"))
    }

    override fun initListener() {
        //圈子头像
        findViewById<BGAImageView>(R.id.img_header).setOnClickListener {
            // With all three permissions granted, the dialog opens at once. Otherwise the request
            // result arrives in onGranted or onDenied.
            if (isHasPermissions(permissionsGroups)) {
                showPhotoDialog()
            } else {
                hasRequestPermissions(permissionsGroups)
            }
        }
        //所在城市
        findViewById<RelativeLayout>(R.id.location_layout).setOnClickListener {
            showLocationDialog()
        }
        //邀请新成员
        findViewById<RelativeLayout>(R.id.invite_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("friendIds", mFriendIds)
            // Passes the current ids so the invite screen can show earlier picks. Its result comes
            // back under RC_CHOOSE_FRIENDS.
            onIntentForResult(CircleInviteFriendsAct::class.java, bundle, RC_CHOOSE_FRIENDS)
        }
        //选择圈子可见范围
        findViewById<RelativeLayout>(R.id.so_layout).setOnClickListener {
            showVisitRangeDialog()
        }
        //发布圈子
        findViewById<MediumButton>(R.id.btn_release).setOnClickListener {
            // The checks run in a fixed order and only the first failure is shown. For example,
            // with no avatar and no title, only the avatar toast appears.
            if (mSelectImgId.isEmpty()) {
                showToast("请选择圈子头像")
                return@setOnClickListener
            }
            // The trimmed text is used, so a name of only spaces counts as empty. The same trimmed
            // value is what gets sent.
            if (getEditCircleTitle().isEmpty()) {
                showToast("请输入圈子名称")
                return@setOnClickListener
            }
            if (getEditCircleNotice().isEmpty()) {
                showToast("请输入圈子公告")
                return@setOnClickListener
            }
            if (mProvinceId == -1) {
                showToast("请选择所在城市")
                return@setOnClickListener
            }
            if (mCityId == -1) {
                showToast("请选择所在城市的市/区")
                return@setOnClickListener
            }
            if (mSelectVisitRange == null) {
                showToast("请选择圈子可见范围")
                return@setOnClickListener
            }
            releaseCircleAction()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker returns a result code other than RESULT_OK, so nothing changes in
        // that case.
        if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            val mediaList = BGAPhotoPickerActivity.getSelectedPhotos(data)
            if (mediaList != null) {
                // The picker is built with maxChooseCount(1), so the first path is the only
                // selection.
                val filePath = mediaList[0]
                if (filePath.isEmpty()) {
                    showToast("图片路径有误，请重新选择")
                    return
                }
                // Shows the local file right away, while the upload runs in the background.
                ImageUtil.getInstance().loadImage(getContext(), findViewById<View>(R.id.img_header) as BGAImageView?, filePath)
                // Clears the previous server url before the new upload. Release stays blocked
                // until this upload succeeds, and a failed upload never leaves an old avatar id
                // behind.
                mSelectImgId = ""
                uploadImgAction(filePath)
            }
        } else if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_FRIENDS) {
            val bundle = data!!.extras
            // Replaces the whole selection with what the invite screen returns. If the key is
            // absent, the value becomes empty.
            mFriendIds = bundle!!.getString("friendIds", "")
            val friendNames = bundle.getString("friendNames", "")
            findViewById<MediumTextView>(R.id.text_friend_names).text = friendNames
        }
    }

    /**
     * 创建圈子标题
     */
    private fun getEditCircleTitle(): String {
        return findViewById<MediumEditView>(R.id.edit_title).text.toString().trim()
    }

    /**
     * 创建圈子公告
     */
    private fun getEditCircleNotice(): String {
        return findViewById<MediumEditView>(R.id.edit_notice).text.toString().trim()
    }

    /**
     * 显示头像dialog
     */
    private fun showPhotoDialog() {
        // The dialog is created once and reused, so later taps just show it again.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this@CircleCreateAct)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * 显示位置选择dialog
     */
    private fun showLocationDialog() {
        if (mLocationDialog == null) {
            // The callbacks drive a two-step fetch. A province tap loads the top-level list, a
            // city tap loads the children of the chosen province, and confirm copies both ids into
            // the activity.
            mLocationDialog = CircleLocationDialog(getContext(), object : CircleLocationDialog.OnClick {
                override fun clickProvince() {
                    mCityId = -1
                    // A pid of 0 with type 1 asks for the province list. The result is routed to
                    // showProvinceListDialog.
                    loadCityAction(0, 1)
                }

                override fun clickCity(typeBean: TypeBean) {
                    // Uses the selected bean's id as the parent id, with type 2, so the response
                    // opens the city list dialog.
                    loadCityAction(typeBean.id!!, 2)
                }

                override fun clickConfirm(pBean: TypeBean?, cBean: TypeBean?) {
                    if (pBean != null) {
                        val provinceTitle = pBean.title
                        // The province id is stored even when the city check below fails. Release
                        // still catches that case because mCityId stays -1.
                        mProvinceId = pBean.id!!.toInt()
                        if (cBean != null) {
                            val result = provinceTitle + "-" + cBean.title
                            mCityId = cBean.id!!.toInt()
                            findViewById<MediumTextView>(R.id.text_location).text = result
                        } else {
                            // The early return skips dismiss, so the dialog stays open for the
                            // user to finish the choice.
                            showToast("请选择所在城市")
                            return
                        }
                    } else {
                        showToast("请选择所在城市")
                        return
                    }
                    mLocationDialog!!.dismiss()
                }
            })
            // The text fields are cleared only when the dialog is first built. Reopening it keeps
            // the previous picks on screen.
            mLocationDialog!!.show()
            mLocationDialog!!.setProvinceText(null)
            mLocationDialog!!.setCityText(null)
        } else {
            mLocationDialog!!.show()
        }
    }

    /**
     * 选择省份的列表dialog
     */
    internal fun showProvinceListDialog(dataList: List<TypeBean>) {
        val dialog = ListDialog(getContext(), object : ListDialog.OnClick {
            override fun click(position: Int, typeBean: TypeBean) {
                // Only updates the location dialog's display. The ids reach the activity only
                // through clickConfirm.
                mLocationDialog!!.setProvinceText(typeBean)
            }
        })
        dialog.show()
        dialog.setTipsTitle("选择省份")
        dialog.setDataList(dataList)
    }

    /**
     * 选择市/区的列表dialog
     */
    internal fun showCityListDialog(dataList: List<TypeBean>) {
        val dialog = ListDialog(getContext(), object : ListDialog.OnClick {
            override fun click(position: Int, typeBean: TypeBean) {
                mLocationDialog!!.setCityText(typeBean)
            }
        })
        dialog.show()
        dialog.setTipsTitle("选择市/区")
        dialog.setDataList(dataList)
    }

    /**
     * 可见范围dialog
     */
    private fun showVisitRangeDialog() {
        if (mVisitRangeDialog == null) {
            // Built once with the dialog. Id 3 carries the "仅自己可见" title and id 1 carries the
            // "全部可见" title, and the chosen id is sent unchanged as "type".
            val tempList: MutableList<TypeBean> = ArrayList()
            var bean = TypeBean()
            bean.id = 3L
            bean.title = "仅自己可见"
            tempList.add(bean)
            bean = TypeBean()
            bean.id = 1L
            bean.title = "全部可见"
            tempList.add(bean)

            mVisitRangeDialog = ListDialog(getContext(), object : ListDialog.OnClick {
                override fun click(position: Int, type: TypeBean) {
                    mSelectVisitRange = type
                    findViewById<MediumTextView>(R.id.text_visit_range).text = type.title
                    // For the self-only range, the friend selection is wiped and the invite row is
                    // hidden, so no user_list is sent. Any other choice shows the row again but
                    // does not restore cleared friends.
                    if (type.id != null && type.id == 3L) {
                        findViewById<MediumTextView>(R.id.text_friend_names).text = ""
                        mFriendIds = ""
                        findViewById<View>(R.id.v_invite).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.invite_layout).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.v_invite).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.invite_layout).visibility = View.VISIBLE
                    }
                }
            })
            mVisitRangeDialog!!.show()
            mVisitRangeDialog!!.setTipsTitle("圈子可见范围")
            mVisitRangeDialog!!.setDataList(tempList)
        } else {
            mVisitRangeDialog!!.show()
        }
    }

    /**
     * 权限授予成功
     */
    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        // Opens the avatar dialog without checking whether every permission in the request was
        // granted.
        showPhotoDialog()
    }

    /**
     * 权限授予失败
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        val dialog = TipsDialog(getContext(),
                object : TipsDialog.OnClick {
                    override fun click(view: View?) {
                        when (view!!.id) {
                            // Only the confirm button acts and opens the app's settings page. The
                            // cancel button just falls through the when.
                            R.id.tv_confirm -> PermissionPageManagement.goToSetting(this@CircleCreateAct)
                        }
                    }
                })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        dialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * 点击相机或者相册
     */
    override fun click(view: View) {
        // The camera and album branches build the same picker. The camera branch differs only in
        // takePhotoAction(true), and both return under RC_CHOOSE_PHOTO.
        if (view.id == R.id.text_camera) {//相机
            mPhotoDialog!!.dismiss()
            val cameraFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(cameraFile) // 拍照后照片的存放目录
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null)// 当前已选中的图片路径集合，可以传null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true)//拍照模式
                    .build(), RC_CHOOSE_PHOTO)
        } else if (view.id == R.id.text_photo) {//相册
            mPhotoDialog!!.dismiss()
            val cameraFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(cameraFile) // 拍照后照片的存放目录
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null)// 当前已选中的图片路径集合，可以传null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build(), RC_CHOOSE_PHOTO)
        }
    }

    /**
     * 上传圈子头像
     */
    private fun uploadImgAction(imgPath: String) {
        showLoading("")
        // The loading indicator shown above is hidden in onRequestFinish. The server response must
        // have code 1 for the avatar to be accepted.
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, imgPath, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, resObj: JSONObject) {
                if (resObj.optInt("code") == 1) {
                    val dataObj = resObj.optJSONObject("data")
                    // Swaps the local preview for the server's "fullurl" image. Only "url" is
                    // stored for the release request.
                    ImageUtil.getInstance().loadImage(getContext(), findViewById<View>(R.id.img_header) as BGAImageView?, dataObj.optString("fullurl"))
                    mSelectImgId = dataObj.optString("url")
                }
            }

            override fun onRequestError(resObj: JSONObject) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 加载省市区数据
     */
    private fun loadCityAction(pId: Long, type: Int) {
        val params = HttpParams()
        params.put("pid", pId)
        onPostRequestAction(HttpUrls.PROVINCE_CITY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject) {

                // Each array entry becomes a TypeBean from its "id" and "name" fields.
                val jsonArray: JSONArray = jsonObject.optJSONArray("data")

                val tempList: MutableList<TypeBean> = ArrayList()
                for (i in 0 until jsonArray.length()) {
                    val data = jsonArray.optJSONObject(i)
                    val bean = TypeBean()
                    bean.id = data.optLong("id")
                    bean.title = data.optString("name")
                    tempList.add(bean)
                }
                // The type argument picks the target dialog. For example, loadCityAction(5, 2)
                // requests children of id 5 and shows them as the city list.
                if (type == 1) showProvinceListDialog(tempList) else showCityListDialog(tempList)
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }
        }
        )
    }

    /**
     * 发布创建圈子
     */
    private fun releaseCircleAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("title", getEditCircleTitle())
        params.put("content", getEditCircleNotice())
        params.put("province_id", mProvinceId)
        params.put("city_id", mCityId)
        // Safe to unwrap only because the release button checks mSelectVisitRange before calling
        // this method.
        params.put("type", mSelectVisitRange!!.id!!)//圈子可见范围：1：所有人可见，3：仅自己可见
        if (mFriendIds.isNotEmpty()) {
            params.put("user_list", mFriendIds)
        }
        // Sends the server-relative url saved by uploadImgAction. The full url is not sent.
        params.put("img", mSelectImgId)
        onPostRequestAction(HttpUrls.CIRCLE_CREATE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject) {
                // Shows the server's message text. It then sends a broadcast with the action
                // "refreshCircleRecevier" and closes the screen after a 500 ms delay.
                showToast(msg)
                val intent = Intent("refreshCircleRecevier")
                sendBroadcast(intent)
                val handler = Handler()
                handler.postDelayed({ finish() }, 500)
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }
        }
        )
    }
}
