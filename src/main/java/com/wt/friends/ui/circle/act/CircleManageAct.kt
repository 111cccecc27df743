/*
 * Shows and edits one circle, chosen by the circleId intent extra, on a screen with
 * pull-to-refresh. Startup and every successful edit call loadCircleDetailsAction, whose response
 * setCircleInfo renders and keeps in mCircleObj for the info-edit screen. A new avatar passes
 * through a permission check, PhotoDialog, the photo picker and onActivityResult, then
 * uploadFileAction, then editCircleAction with the returned URL. A location is picked through
 * CircleLocationDialog, which calls loadCityAction to fill a ListDialog and sends the chosen ids
 * on confirm. Dissolving needs two confirmations and a reason before dissolutionCircleAction posts
 * it.
 */
package com.wt.friends.ui.circle.act

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.CircleDissolutionDialog
import com.wt.friends.utils.dialog.CircleLocationDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.weight.CircleImageView
import java.io.File
import org.json.JSONObject

class CircleManageAct : ProAct(), PhotoDialog.OnClick {

    /**
     * Created on first use by showPhotoDialog and reused after that. click dereferences it with
     * !!, so showPhotoDialog must have run before click is called.
     */
    var mPhotoDialog: PhotoDialog? = null

    /**
     * Stays null until the first details request succeeds. The info-edit click reads title,
     * is_upd_title and content from it, so that click does nothing while it is null.
     */
    private var mCircleObj:JSONObject? = null

    /**
     * Built once on first use and reused afterwards, so the province and city picked earlier stay
     * in the dialog when it is opened again.
     */
    private var mLocationDialog:CircleLocationDialog? = null

    /**
     * Request code for the photo picker; onActivityResult matches it to route the picked image to
     * uploadFileAction.
     */
    private val RC_CHOOSE_PHOTO: Int = 1
    /**
     * Camera and storage permissions; the avatar click needs all of them before it opens the photo
     * dialog.
     */
    private val permissionsGroups = arrayOf(
        "android.permission.CAMERA",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE"
    )

    override fun getLayoutId(): Int {
        return R.layout.act_circle_manage
    }

    override fun initView() {
        setTitle("管理圈子")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        setToolBarColor(Color.parseColor("#F2F3F5"))

        initRefreshLayout()
    }

    override fun initListener() {

        findViewById<ImageView>(R.id.img_edit_header).setOnClickListener {

            // With every permission granted the dialog opens at once. Otherwise a request is made,
            // and its result comes back through onGranted or onDenied.
            if (isHasPermissions(permissionsGroups)) {
                showPhotoDialog()
            } else {
                hasRequestPermissions(permissionsGroups)
            }
        }

        // Editing the notice starts the same handler as editing the info, so both open the same
        // edit screen with the same bundle.
        findViewById<MediumTextView>(R.id.text_edit_notice).setOnClickListener {
            findViewById<MediumTextView>(R.id.text_edit_info).callOnClick()
        }
        findViewById<MediumTextView>(R.id.text_edit_city).setOnClickListener {
            showLocationDialog()
        }
        findViewById<MediumTextView>(R.id.text_edit_info).setOnClickListener {
            if (mCircleObj == null) return@setOnClickListener

            var bundle = Bundle()
            bundle.putString("circleId",getCircleId())
            bundle.putString("circleTitle",mCircleObj!!.optString("title"))
            bundle.putInt("circleTitleEditCount",mCircleObj!!.optInt("is_upd_title"))
            bundle.putString("circleNotice",mCircleObj!!.optString("content"))
            // Request code 8888 pairs with result code 7777 in onActivityResult, which triggers a
            // reload of the details after the edit screen returns.
            onIntentForResult(CircleInfoEditAct::class.java,bundle,8888)
        }

        // Needs only the circle id, so unlike the info edit it works before the details have
        // loaded.
        findViewById<MediumTextView>(R.id.text_member_manage).setOnClickListener {
            var bundle = Bundle()
            bundle.putString("circleId",getCircleId())
            onIntent(CircleMemberAct::class.java,bundle)
        }

        // Dissolving takes two steps: this warning dialog first, then on confirm a second dialog
        // that asks for a reason.
        findViewById<MediumTextView>(R.id.text_dissolution).setOnClickListener {
            var hintDialog = TipsDialog(getContext(), object : TipsDialog.OnClick{
                override fun click(view: View?) {
                    when(view!!.id){

                        R.id.tv_confirm ->{
                            showDissolutionDialog()
                        }
                    }
                }
            })
            hintDialog.show()
            hintDialog.setTipsTitle("解散圈子")
            hintDialog.setTips("解散后不可恢复，是否确认解散圈子",3)
            hintDialog.setCancelText("取消", Color.parseColor("#131313"))
            hintDialog.setConfirmText("确认", Color.parseColor("#2971FF"))
        }
    }

    override fun initData() {
        showLoading("")
        loadCircleDetailsAction()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first picked photo is uploaded; the picker is built with maxChooseCount(1). A
        // null selection does nothing.
        if(resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO){

            var photoList = BGAPhotoPickerActivity.getSelectedPhotos(data)
            if(photoList != null){
                uploadFileAction(photoList!![0])
            }
        }else if(resultCode == 7777 && requestCode == 8888){
            showLoading("")
            loadCircleDetailsAction()
        }
    }

    private fun initRefreshLayout(){

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)

        // Pulling reloads the details. loadCircleDetailsAction calls finishRefresh in
        // onRequestFinish, which stops the spinner.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {

            loadCircleDetailsAction()
        }
    }

    private fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this!!)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Opens the photo dialog once permissions are reported granted. Neither the permissions list
     * nor the all flag is checked.
     */
    override fun onGranted(
        permissions: MutableList<String>?,
        all: Boolean
    ) {
        showPhotoDialog()
    }

    override fun onDenied(
        permissions: MutableList<String>?,
        never: Boolean
    ) {
        // Explains that camera and storage are needed. Its confirm button opens the system
        // settings through PermissionPageManagement, and cancelling just closes it.
        var mTipsDialog: TipsDialog = TipsDialog(getContext(), object :
            TipsDialog.OnClick {
            override fun click(view: View?) {
                when (view!!.id) {
                    R.id.tv_confirm -> {
                        PermissionPageManagement.goToSetting(this@CircleManageAct)
                    }
                }
            }
        })
        mTipsDialog.show()
        mTipsDialog.setTipsTitle("温馨提示")
        mTipsDialog.setTips("请在设置-应用-示例应用-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        mTipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        mTipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * Both branches close the dialog and start the picker with one photo at most, no preselection
     * and the album path as camera directory. The camera branch also sets takePhotoAction(true).
     * Other view ids are ignored.
     */
    override fun click(view: View) {
        if (view.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()

            var file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)

            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(), RC_CHOOSE_PHOTO
            )
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            var file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), RC_CHOOSE_PHOTO
            )
        }
    }

    private fun showLocationDialog(){

        // The first call builds the dialog, shows it and clears both fields. Later calls only show
        // it again, keeping the earlier selection.
        if(mLocationDialog == null){
            mLocationDialog = CircleLocationDialog(getContext(),object : CircleLocationDialog.OnClick{

                override fun clickProvince() {

                    // Parent id 0 with type 1 asks for the top-level list and opens the province
                    // picker.
                    loadCityAction(0,1)
                }

                override fun clickCity(typeBean:TypeBean) {

                    // Loads the children of the chosen province with type 2, which opens the city
                    // picker instead.
                    loadCityAction(typeBean.id,2)
                }

                override fun clickConfirm(pBean:TypeBean?, cBean:TypeBean?) {

                    // Both parts are required. For province "A" with id 11 and city "B" with id
                    // 1101, the label reads "AB", editCircleAction("", "11", "1101") is sent and
                    // the dialog closes. If either part is missing, a toast is shown and the
                    // dialog stays open.
                    if(pBean != null){
                        var address = pBean!!.title
                        if(cBean != null){
                            address = address + cBean.title

                            // The label is set here before the request. The reload after a
                            // successful edit then rewrites it from province_title and city_title.
                            findViewById<MediumTextView>(R.id.text_city).setText(address)
                            editCircleAction("","${pBean.id}","${cBean.id}")

                            mLocationDialog!!.dismiss()
                        }else{
                            showToast("请选择所在城市的市/区")
                        }
                    }else{
                        showToast("请选择所在城市")
                    }
                }
            })
            mLocationDialog!!.show()

            mLocationDialog!!.setProvinceText(null)
            mLocationDialog!!.setCityText(null)
        }else{
            mLocationDialog!!.show()
        }
    }

    /**
     * Builds a new list dialog on each call. It is reached only from loadCityAction, which the
     * location dialog callbacks start, so mLocationDialog exists by then.
     */
    fun showProvinceListDialog(dataList:List<TypeBean>?){

        var listDialog = ListDialog(getContext(),object : ListDialog.OnClick{
            override fun click(position: Int, typeBean: TypeBean) {
                mLocationDialog!!.setProvinceText(typeBean)
            }
        })
        listDialog.show()
        listDialog.setTipsTitle("选择省份")
        listDialog.setDataList(dataList)
    }

    /**
     * Same as the province picker, but the pick is handed to setCityText.
     */
    fun showCityListDialog(dataList:List<TypeBean>?){

        var listDialog = ListDialog(getContext(),object : ListDialog.OnClick{
            override fun click(position: Int, typeBean: TypeBean) {
                mLocationDialog!!.setCityText(typeBean)
            }
        })
        listDialog.show()
        listDialog.setTipsTitle("选择市/区")
        listDialog.setDataList(dataList)
    }

    fun showDissolutionDialog(){

        // Passes the entered reason to dissolutionCircleAction on confirm. The reason is not
        // checked here, so an empty one is sent as is.
        var mDissolutionDialog = CircleDissolutionDialog(getContext(),object : CircleDissolutionDialog.OnClick{
            override fun click(view: View, str: String) {

                when(view.id){
                    R.id.tv_confirm ->{
                        dissolutionCircleAction(str)
                    }
                }
            }
        })

        mDissolutionDialog.show()
        mDissolutionDialog.setEditHint("请填写解散圈子的原因")
        mDissolutionDialog.setTipsTitle("解散圈子")
        mDissolutionDialog.setCancelText("取消", Color.parseColor("#131313"))
        mDissolutionDialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    private fun getCircleId() : String{
        // Throws if the activity was started without extras, and returns an empty string if the
        // extras lack circleId.
        return intent.extras!!.getString("circleId","")
    }

    private fun setCircleInfo(dataObj:JSONObject){

        // Kept for the info-edit bundle. The location text joins province_title and city_title
        // with no separator, the same way clickConfirm writes it.
        mCircleObj = dataObj
        ImageUtil.getInstance().loadImage(getContext(),findViewById<CircleImageView>(R.id.img_header),dataObj.optString("img"))
        findViewById<SourceHanSerifCNBoldTextView>(R.id.text_title).setText(dataObj.optString("title"))
        findViewById<MediumTextView>(R.id.text_grade).setText("圈子等级：LV"+dataObj.optString("grade"))
        findViewById<MediumTextView>(R.id.text_notice).setText(dataObj.optString("content"))
        findViewById<MediumTextView>(R.id.text_city).setText(dataObj.optString("province_title")+dataObj.optString("city_title"))
    }

    /**
     * Posts uid, token and circle id, then renders the data object of the response. Errors are
     * ignored, and the refresh spinner is stopped in onRequestFinish.
     */
    private fun loadCircleDetailsAction(){

        var params = HttpParams()
        params.put("uid",getUid())
        params.put("token",getToken())
        params.put("id",getCircleId())

        onPostRequestAction(HttpUrls.CIRCLE_DETAILS_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject) {

                var dataObj = jsonObject.optJSONObject("data")
                setCircleInfo(dataObj)

            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {

                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

        })
    }

    /**
     * pId is the parent region, with 0 for provinces. A type of 1 opens the province picker and
     * any other value opens the city picker.
     */
    private fun loadCityAction(pId:Long,type:Int){

        var params = HttpParams()
        params.put("pid",pId)

        onPostRequestAction(HttpUrls.PROVINCE_CITY_LIST_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject) {

                var dataArr = jsonObject.optJSONArray("data")
                var list = mutableListOf<TypeBean>()
                // Maps each entry's id and name into a TypeBean. For example,
                // [{"id":11,"name":"X"}] gives one bean with id 11 and title X.
                for (i in 0 until dataArr.length()) {
                    var obj = dataArr.optJSONObject(i)
                    var bean = TypeBean()
                    bean.id = obj.optLong("id")
                    bean.title = obj.optString("name")

                    list.add(bean)
                }

                if(type == 1){
                    showProvinceListDialog(list)
                }else{
                    showCityListDialog(list)
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}

        })
    }

    private fun uploadFileAction(imgPath:String){

        // Shows the local file right away as a preview. If the upload response code is not 1, the
        // preview stays but the server is not updated.
        ImageUtil.getInstance().loadImage(getContext(),findViewById<CircleImageView>(R.id.img_header),imgPath)

        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, imgPath, object: IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject) {

                if(jsonObject.optInt("code") == 1){

                    // The returned URL becomes the new img value. Empty province and city strings
                    // keep location out of this edit.
                    var path = jsonObject.optJSONObject("data").optString("url")
                    editCircleAction(path,"","")
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}

        })
    }

    /**
     * An empty string means "leave unchanged": img, province_id and city_id are added only when
     * non-empty. The avatar path sends only img, and the location path sends only the two ids.
     * Each edit also posts uid, token and the circle id.
     */
    private fun editCircleAction(imgUrl:String,pId:String,cId:String){

        var params = HttpParams()
        params.put("uid",getUid())
        params.put("token",getToken())
        params.put("id",getCircleId())

        var ic = imgUrl.length
        if(ic > 0){
            params.put("img",imgUrl)
        }
        var pi = pId.length
        if(pi > 0){
            params.put("province_id",pId)
        }
        var ci = cId.length
        if(ci > 0){
            params.put("city_id",cId)
        }

        onPostRequestAction(HttpUrls.CIRCLE_CREATE_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject) {

                // On success it sends the refresh broadcast, shows the server message and reloads
                // this screen's details.
                sendRefreshCircleBroadcast()

                showToast(msg)
                loadCircleDetailsAction()
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}

        })
    }

    /**
     * Posts the reason and the circle id with a loading indicator. On success it shows the message
     * and, 500 ms later, closes CircleDetailsAct, sends the refresh broadcast and finishes this
     * screen.
     */
    private fun dissolutionCircleAction(reason:String){
        showLoading("")
        var params = HttpParams()
        params.put("reason",reason)
        params.put("circle_id",getCircleId())

        onPostRequestAction(HttpUrls.CIRCLE_DISSOLUTION_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject) {

                showToast(msg)

                var handler = Handler()
                handler.postDelayed({
                    closeActivity(CircleDetailsAct::class.java)
                    sendRefreshCircleBroadcast()
                    finish()
                },500)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}

        })
    }
}
