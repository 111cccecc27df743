/*
 * Lets an anchor prepare a live room before going live. It shows a local camera preview, loads the
 * room's info from the server, and lets the user change the cover, the room name, the selected
 * goods and the camera in use. Going live is a chain of asynchronous steps: a start request to the
 * server, IM SDK init and login, creating an IM group keyed by the room id, entering it, then
 * opening LiveAuthorAct with the room info and closing this screen. mLiveInfo is filled by
 * loadLiveInfoAction and read by the goods dialog, the start action and the group steps. A cover
 * change runs through a permission check, the photo picker, an upload and an edit request.
 */
package com.wt.friends.ui.live.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.liteav.debug.GenerateTestUserSig
import com.tencent.live2.V2TXLiveDef
import com.tencent.live2.V2TXLivePusher
import com.tencent.live2.impl.V2TXLivePusherImpl
import com.tencent.rtmp.ui.TXCloudVideoView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.live.room.RoomService
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.LiveAuthorGoodsDialog
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog

import java.io.File

import org.json.JSONObject

/**
 * Implements PhotoDialog.OnClick so that the camera and album buttons of the photo dialog land in
 * click(view) below.
 */
class LiveSettingAct : ProAct(), PhotoDialog.OnClick {
    override fun getLayoutId(): Int {
        return R.layout.act_live_setting
    }

    /**
     * Stays null until the camera permission is granted and initTXLivePusherView runs, so
     * startCamera and onDestroy check it before use.
     */
    private var mLivePusher: V2TXLivePusher? = null
    var mGoodsDialog: LiveAuthorGoodsDialog? = null

    var mPhotoDialog: PhotoDialog? = null
    /**
     * Request code that onActivityResult matches to recognise results coming back from the photo
     * picker.
     */
    private val RC_CHOOSE_PHOTO = 1

    override fun initView() {
        showDarkMode()
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)

    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.backLayout).setOnClickListener {
            finish()
        }

        findViewById<BGAImageView>(R.id.imgCover).setOnClickListener {
            findViewById<MediumTextView>(R.id.textChangeCover).callOnClick()
        }
        findViewById<MediumTextView>(R.id.textChangeCover).setOnClickListener {
            // permissionsGroups holds camera and storage; if any one is missing, a tips dialog
            // comes first, and only its confirm button starts the real request, whose result
            // arrives in onGranted or onDenied.
            if (isHasPermissions(permissionsGroups)) {
                showPhotoDialog()
            } else {
                showHavePermissionsDialog()
            }
        }

        findViewById<MediumTextView>(R.id.textChangeName).setOnClickListener {
            showEditNameDialog()
        }

        findViewById<LinearLayout>(R.id.goodsLayout).setOnClickListener {
            showLiveGoodsDialog()
        }


        findViewById<LinearLayout>(R.id.switchCameraLayout).setOnClickListener {
            // The flag flips before startCamera so the camera restarts facing the other way and
            // the label follows; if the pusher does not exist yet nothing restarts, and
            // initTXLivePusherView later resets the flag to front.
            isCameraFront = !isCameraFront
            startCamera()
        }

        findViewById<MediumTextView>(R.id.btnOpen).setOnClickListener {
            startLiveAction()
        }
    }

    override fun initData() {
        showLoading("")
        loadLiveInfoAction()

        // The preview needs only the camera permission; storage is asked for later, and only when
        // the user changes the cover.
        if (isHasPermission(permissionsCamera)) {
            initTXLivePusherView()
        } else {
            XXPermissions.with(this)
                .permission(permissionsCamera)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        initTXLivePusherView()
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        // never is true when the user has chosen not to be asked again, so the
                        // app's settings page opens instead; after a plain denial nothing happens
                        // and no preview is created.
                        if (never) {
                            XXPermissions.startPermissionActivity(getContext(), permissions)
                        }
                    }
                })
        }

    }

    /**
     * Set by setLiveInfo from the LIVE_INFO response; enterAuthorRoom later adds keys to it before
     * passing it to LiveAuthorAct.
     */
    var mLiveInfo: JSONObject? = null

    //权限相关
    private val permissionsCamera = "android.permission.CAMERA"
    private val permissionsGroups = arrayOf(
        "android.permission.CAMERA",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE"
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns here and leaves the cover unchanged.
        if (resultCode != RESULT_OK) {
            return
        }
        if (requestCode == RC_CHOOSE_PHOTO) {
            val selectedImages = BGAPhotoPickerActivity.getSelectedPhotos(data)
            if (selectedImages != null) {
                // Both picker intents in click() set maxChooseCount(1), so the first entry is the
                // chosen image.
                val imgPath = selectedImages[0]
                postImage(imgPath)
            }
        }
    }


    /**
     * 初始化直播推流视图
     */
    private fun initTXLivePusherView() {
        // The pusher runs in RTC mode, and the render view is attached before the camera starts so
        // that frames have somewhere to show.
        mLivePusher = V2TXLivePusherImpl(this, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTC)
        mLivePusher!!.setRenderView(findViewById<TXCloudVideoView>(R.id.pushLiveView)) //设置本地预览视图
        // Each new pusher starts on the front camera, whatever the flag held before.
        isCameraFront = true
        startCamera()
    }


    /**
     * Only logs or toasts the connection state; it is a single field so the same instance can be
     * removed in initIMSdk and in onDestroy.
     */
    private val imSdkListener = object : V2TIMSDKListener() {
        override fun onConnectSuccess() { //已经成功连接到腾讯云服务器
            HHLog.e("Room IM　SDK连接成功")
        }

        override fun onConnectFailed(code: Int, error: String?) {
            showToast("Room IM SDK连接失败")
        }
    }

    private fun initIMSdk() {
        val config = V2TIMSDKConfig()
        config.logLevel = 6
        //设置 V2TIMSDKListener 事件监听器
        V2TIMManager.getInstance().removeIMSDKListener(imSdkListener)
        V2TIMManager.getInstance().addIMSDKListener(imSdkListener)

        val sdkAppId = 1400796519 // 腾讯云 IM SDKAppID
        V2TIMManager.getInstance().initSDK(getContext(), sdkAppId, config)
        loginIMSDK()
    }

    private fun loginIMSDK() {
        val uid = getUid()
        // The login signature comes from GenerateTestUserSig for the same uid that logs in.
        val userSign = GenerateTestUserSig.genTestUserSig(getUid())

        V2TIMManager.getInstance().login(uid, userSign, object : V2TIMCallback {
            override fun onSuccess() {
                HHLog.e("Room IM SDK 登录成功")
                // Group creation starts only after login succeeds; a failed login is only logged,
                // so the chain stops and the user stays on this screen.
                createGroupAction()
            }

            override fun onError(code: Int, desc: String) {
                HHLog.e("Room imsdk 登录失败：" + code + ", desc:" + desc)
            }
        })
    }

    private fun createGroupAction() {
        // The group id is the live room id and the group name is the user's nickname, not the room
        // name on screen; mLiveInfo is non-null here because startLiveAction returns early without
        // it.
        val groupId = mLiveInfo!!.optString("id")
        val roomName = Apps.getInstance().getUserInfoObj()!!.optString("nickname")
        RoomService.getInstance().createRoom(groupId, roomName, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                HHLog.e("Room IM 创建直播群：" + code + ">>>>>" + msg)
                // Any non-zero code stops the chain with a toast, so the room is never entered.
                if (code != 0) {
                    showToast("Room IM SDK 直播群创建失败！")
                    return
                }

                enterAuthorRoom(groupId, roomName)
            }
        })
    }

    private fun enterAuthorRoom(groupId: String, roomName: String) {
        RoomService.getInstance().enterRoom(groupId, object : CommonCallback {
            override fun onCallback(code: Int, msg: String?) {
                if (code != 0) {
                    showToast("Room IM SDK 加入直播群失败！")
                    return
                }
                HHLog.e("Room IM　加入群聊成功：" + code + ">>>>" + msg)

                val bundle = Bundle()
                // These extra keys travel inside the "roomInfo" JSON string, so LiveAuthorAct
                // learns the camera facing and the anchor's nickname.
                mLiveInfo!!.put("isCameraFront", isCameraFront)
                mLiveInfo!!.put("authorName", Apps.getInstance().getUserInfoObj()!!.optString("nickname"))

                bundle.putString("roomInfo", mLiveInfo!!.toString())
                onIntent(LiveAuthorAct::class.java, bundle)
                // This screen closes 300 ms after LiveAuthorAct is launched, so going back from
                // the live screen does not return here.
                val handler = Handler()
                handler.postDelayed({
                    this@LiveSettingAct.finish()
                }, 300)
            }
        })
    }

    private var isCameraFront = true

    private fun startCamera() {
        if (mLivePusher != null) {
            // Called again on every switch, passing the current flag so the pusher opens the
            // matching camera.
            mLivePusher!!.startCamera(isCameraFront)
            if (isCameraFront) {
                this.findViewById<MediumTextView>(R.id.textCameraFront).text = "前置摄像头"
            } else {
                this.findViewById<MediumTextView>(R.id.textCameraFront).text = "后置摄像头"
            }
        }
    }

    /**
     * Shows afterLayout and loads the image into the cover view; it receives the server's image
     * field from setLiveInfo and the uploaded fullurl from postImage.
     */
    private fun isChooseCover(imgPath: String) {
        findViewById<LinearLayout>(R.id.afterLayout).visibility = View.VISIBLE
        ImageUtil.getInstance().loadImage(getContext(), findViewById<BGAImageView>(R.id.imgCover), imgPath)
    }

    private fun showEditNameDialog() {
        val dialog = NickNameDialog(getContext(), object : NickNameDialog.OnClick {
            override fun click(view: View?, str: String) {
                // Only a confirm with non-empty text counts; the label is set first because
                // editLiveInfoAction reads the name back from it through getRoomName, and the
                // empty argument means no image field is sent.
                if (view!!.id == R.id.tv_confirm) {
                    if (str.isNotEmpty()) {
                        findViewById<BoldTextView>(R.id.textRoomName).text = str
                        editLiveInfoAction("")
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("修改名称")
        dialog.setEditHint("请输入直播间名称")
        dialog.setEditText(findViewById<BoldTextView>(R.id.textRoomName).text.toString())
    }

    private fun showPhotoDialog() {
        // Built once and reused, so later taps only show it again.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }


    private fun showHavePermissionsDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    hasRequestPermissions(permissionsGroups)
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("“老友宝智能平台”想访问您的相册，是否允许？")
        dialog.setConfirmText("允许", Color.parseColor("#2971FF"))
        dialog.setCancelText("不允许", Color.parseColor("#131313"))
    }

    private fun showLiveGoodsDialog() {
        // Without room info the tap only reloads it, and the user must tap again once it has
        // arrived.
        if (mLiveInfo == null) {
            loadLiveInfoAction()
            return
        }
        if (mGoodsDialog == null) {
            mGoodsDialog = LiveAuthorGoodsDialog(this, object : LiveAuthorGoodsDialog.OnClick {
                override fun onConfirmClick(ids: String, state: String) {
                    // Reloading after confirm refreshes mLiveInfo and, through setLiveInfo, the
                    // selected-goods count label.
                    loadLiveInfoAction()
                    if (state == "grounding") {

                    }
                }

                override fun onPushFirstGoodsClick(firstGoodsInfo: JSONObject) {

                }

            })
        }

        mGoodsDialog!!.show()
        // Receives the room id after show(); requires mLiveInfo, which the early return above
        // guarantees.
        mGoodsDialog!!.setLiveInfo(this, mLiveInfo!!.optString("id"))

    }

    /**
     * Receives the result of hasRequestPermissions from the tips dialog; the photo dialog opens
     * only when all three permissions are granted.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        if (all) {
            showPhotoDialog()
        }
    }

    /**
     * A permanent denial goes straight to settings; otherwise a dialog explains the need and
     * offers the settings page.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        if (never) {
            XXPermissions.startPermissionActivity(getContext(), permissions)
            return
        }
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    XXPermissions.startPermissionActivity(getContext(), permissions)
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        dialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))

    }

    override fun click(view: View?) {
        // Both buttons open the same one-photo picker saving to BASE_ALBUM_IMG_PATH; only the
        // camera button adds takePhotoAction(true), and the result returns under RC_CHOOSE_PHOTO.
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intent: Intent =
                BGAPhotoPickerActivity.IntentBuilder(getContext()).cameraFileDir(takePhotoDir).maxChooseCount(1)
                    .selectedPhotos(null).pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(intent, RC_CHOOSE_PHOTO)
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intent: Intent =
                BGAPhotoPickerActivity.IntentBuilder(getContext()).cameraFileDir(takePhotoDir).maxChooseCount(1)
                    .selectedPhotos(null).pauseOnScroll(false).build()
            startActivityForResult(intent, RC_CHOOSE_PHOTO)
        }
    }


    private fun getRoomName(): String {
        // Trimmed so surrounding spaces typed in the name dialog are not sent with the edit
        // request.
        return findViewById<BoldTextView>(R.id.textRoomName).text.toString().trim()
    }

    private fun setLiveInfo(obj: JSONObject) {
        mLiveInfo = obj
        val cover = obj.optString("image")
        isChooseCover(cover)
        findViewById<BoldTextView>(R.id.textRoomName).text = obj.optString("name")
        // The count is kept as a string and passed both inside the text and as the search term, so
        // findSearch gets the colour, the full label and the part to look for, e.g. "已选商品 3" and
        // "3".
        val goodsCount = obj.optString("products_conut")
        val goodsCountText = "已选商品 " + goodsCount
        findViewById<MediumTextView>(R.id.textGoodsCount).text =
            StringUtils.findSearch(Color.parseColor("#2971ff"), goodsCountText, goodsCount)
    }


    private fun loadLiveInfoAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.LIVE_INFO_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects the response to hold data.info; that object becomes mLiveInfo and fills
                // the cover, name and goods count.
                val dataObj = resObj!!.optJSONObject("data")
                val infoObj = dataObj.optJSONObject("info")
                setLiveInfo(infoObj)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }
        })
    }


    private fun postImage(imgPath: String) {
        showLoading("", false, true)
        onRequestUploadFileAction(
            HttpUrls.UPLOAD_FILE_URL,
            imgPath,
            object : IRequestCallback {
                override fun onRequestFinish() {

                }

                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // Only code 1 counts as success; the relative url is what the edit request
                    // stores, while fullurl is what gets displayed.
                    if (jsonObject!!.optInt("code") == 1) {
                        val dataObj = jsonObject.optJSONObject("data")
                        val imgUrl = dataObj!!.optString("url")
                        val fullurl = dataObj.optString("fullurl")
                        isChooseCover(fullurl)
                        editLiveInfoAction(imgUrl)
                    }

                }

                override fun onRequestError(response: JSONObject?) {

                }
            })
    }


    /**
     * An empty coverUrl leaves the image field out, so a name change keeps the current cover; the
     * name from the label is always sent.
     */
    private fun editLiveInfoAction(coverUrl: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("name", getRoomName())
        if (coverUrl.isNotEmpty()) {
            params.put("image", coverUrl)
        }
        onPostRequestAction(HttpUrls.LIVE_EDIT_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

            }

            override fun onRequestError(resObj: JSONObject?) {

            }
        })
    }


    private fun startLiveAction() {
        if (mLiveInfo == null) {
            loadLiveInfoAction()
            return
        }
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // switch is set to "on" to start the room on the server before any IM step runs.
        params.put("switch", "on")
        onPostRequestAction(HttpUrls.LIVE_START_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The IM chain starts only after the server accepts the start request; an error
                // response leaves the user on this screen.
                initIMSdk()
            }

            override fun onRequestError(resObj: JSONObject?) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The camera is stopped only if the preview was ever created, and the listener is removed
        // so IM connection callbacks no longer reach this activity.
        if (mLivePusher != null) {
            mLivePusher!!.stopCamera()
        }
        V2TIMManager.getInstance().removeIMSDKListener(imSdkListener)
    }
}
