/*
 * Shows and edits the signed-in user's profile. On start it loads three things from the server:
 * the profile, the age-group options and the province/city/area tree. The returned profile JSON
 * fills the labels. Tapping a field opens a dialog or picker, and a confirmed value goes into the
 * matching field. editUserInfoAction then posts every field at once, so each edit relies on the
 * other fields still holding the loaded values. The avatar goes through a permission check,
 * PhotoDialog, the photo picker, onActivityResult and an upload before the same edit call. Failed
 * edits and pull-to-refresh reload the profile.
 */
package com.wt.friends.ui.user.act

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.BasePickerView
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.bean.AddressInfoPO
import com.wt.friends.bean.PCACodePO
import com.wt.friends.bean.TypeBean
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.EditDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog
import java.io.File
import kotlinx.android.synthetic.main.act_user_info.*
import org.json.JSONObject

/**
 * 个人信息页
 */
class UserInfoAct : ProAct(),PhotoDialog.OnClick{

    /**
     * Request code used by both the camera and album branches of click; onActivityResult only acts
     * on results that carry it together with RESULT_OK.
     */
    private val RC_CHOOSE_PHOTO = 1
    /**
     * Camera plus both storage permissions. The avatar tap opens the photo dialog only when all of
     * them are held; otherwise it requests them and onGranted or onDenied takes over.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Created on the first showPhotoDialog call and reused afterwards; click dismisses it through
     * !!, relying on it existing whenever its buttons fire.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Server-side path from the upload's "url" field. It stays empty until an upload succeeds, and
     * editUserInfoAction sends head_icon only when it is non-empty.
     */
    var mHeaderUrl = ""
    /**
     * Taken from the loaded profile and sent back unchanged with every edit; this screen only
     * displays it.
     */
    var sex = 0//性别 1：男 2:女
    /**
     * Id of the chosen age group, either from the profile or from ageList at the position tapped
     * in the age dialog.
     */
    var age_group = 0//年龄
    /**
     * Filled by getType, which appends one entry per option on each successful response; this list
     * is handed to the age ListDialog.
     */
    val ageList = arrayListOf<TypeBean>()
    /**
     * The three address lists are parallel: cityItems[i] holds the cities of provinceItems[i], and
     * areaItems[i][j] holds the areas of cityItems[i][j]. getZoneListAction builds them, and the
     * picker indexes them by the same positions.
     */
    var provinceItems: MutableList<AddressInfoPO> = mutableListOf() // 省列表
    /**
     * -1 means no value, and editUserInfoAction leaves out any of the three ids still at -1.
     * setUserInfo reads them with optInt, which yields 0, not -1, for a missing key.
     */
    var mProvinceId = -1
    var cityItems: MutableList<MutableList<AddressInfoPO>> = mutableListOf() // 市区列表
    var mCityId = -1
    var areaItems: MutableList<MutableList<MutableList<AddressInfoPO>>> = mutableListOf()//区列表
    var mCountyId = -1

    /**
     * Current text values sent with every edit. Each dialog updates only its own value, so the
     * others must already hold the loaded profile.
     */
    var nickname = ""
    var introduce = ""
    var hobby = ""
    override fun getLayoutId(): Int {
        return R.layout.act_user_info
    }

    /**
     * Starts the profile and age-group requests, then attaches the pull-to-refresh listener.
     */
    override fun initView() {
        setTitle("个人信息")
        setBackText("返回")
        loadUserInfoAction()
        getType()
        initRefreshLayout()
    }

    override fun initListener() {
        img_header.setOnClickListener {
            if(isHasPermissions(permissionsGroups)){
                showPhotoDialog()
            }else{
                hasRequestPermissions(permissionsGroups)
            }
        }
        // A confirmed nickname is applied only if non-empty. The label changes before the request,
        // and a failed save reloads the profile, which overwrites it again.
        text_nickname.setOnClickListener {
            val nickNameDialog = NickNameDialog(getContext(),object : NickNameDialog.OnClick{
                override fun click(view: View?, str: String) {
                    if(view!!.id == R.id.tv_confirm){
                        if(str.isNotEmpty()){
                            text_nickname.text = str
                            nickname = str
                            editUserInfoAction()
                        }
                    }
                }
            })
            nickNameDialog.show()
            nickNameDialog.setTipsTitle("更改昵称")
            nickNameDialog.setEditHint("请输入昵称")
            // Prefills the dialog with the label's current text so the user edits the shown value.
            nickNameDialog.setEditText(text_nickname.text.toString())
        }
        text_age.setOnClickListener {
            // The label takes the title of the tapped item, while age_group takes the id at the
            // same position in ageList, so both depend on the dialog listing ageList in its order.
            val nickNameDialog = ListDialog(getContext(), object : ListDialog.OnClick {
                override fun click(position: Int, type: TypeBean) {
                    text_age.text = type.title
                    age_group = ageList[position].id.toInt()
                    editUserInfoAction()
                }

            })
            nickNameDialog.show()
            nickNameDialog.setTipsTitle("年龄段")
            nickNameDialog.setCurrentPosition(3)
            nickNameDialog.setDataList(ageList)
        }
        // Same flow as the nickname: only a non-empty confirmed text is stored and saved.
        text_introduce.setOnClickListener {
            val nickNameDialog = EditDialog(getContext(),object : EditDialog.OnClick{
                override fun click(view: View?, str: String) {
                    if(view!!.id == R.id.tv_confirm){
                        if(str.isNotEmpty()){
                            text_introduce.text = str
                            introduce = str
                            editUserInfoAction()
                        }
                    }
                }
            })
            nickNameDialog.show()
            nickNameDialog.setTipsTitle("个人介绍")
            nickNameDialog.setEditHint("请输入您的个人介绍")
            nickNameDialog.setEditText(text_introduce.text.toString())
        }
        // The first tap builds the picker from the address lists as they stand at that moment;
        // later taps reuse that picker and its data.
        text_city.setOnClickListener {
            if(pvCityPickerView==null){
                showOptionsDialog(provinceItems,cityItems,areaItems)
            }else{
                pvCityPickerView?.show()
            }
        }
        // Same flow as the introduction, for the hobby field.
        text_hobby.setOnClickListener {
            val nickNameDialog = EditDialog(getContext(),object : EditDialog.OnClick{
                override fun click(view: View?, str: String) {
                    if(view!!.id == R.id.tv_confirm){
                        if(str.isNotEmpty()){
                            text_hobby.text = str
                            hobby = str
                            editUserInfoAction()
                        }
                    }
                }
            })
            nickNameDialog.show()
            nickNameDialog.setTipsTitle("个人爱好")
            nickNameDialog.setEditHint("请输入您的个人爱好")
            nickNameDialog.setEditText(text_hobby.text.toString())
        }

    }

    /**
     * The address tree is requested once here; pull-to-refresh does not reload it.
     */
    override fun initData() {
        getZoneListAction()
    }

    /**
     * Copies the profile JSON into the fields that editUserInfoAction sends and into the labels.
     * The sex label shows female only when sex is "2"; any other value, including a missing one,
     * shows male. The city label joins the three names with no separator, while the picker joins
     * them with spaces.
     */
    fun setUserInfo(obj: JSONObject){
        mProvinceId = obj.optInt("province_id")
        mCityId = obj.optInt("city_id")
        mCountyId = obj.optInt("area_id")
        nickname = obj.optString("nickname")
        introduce = obj.optString("introduce")
        hobby = obj.optString("hobby")
        sex = obj.optInt("sex")
        age_group = obj.optInt("age_group")
        ImageUtil.getInstance().loadImage(this,img_header,obj.optString("head_icon"))
        text_nickname.text = obj.optString("nickname")
        text_sex.text = if (obj.optString("sex") == "2") "女" else "男"
        text_age.text = obj.optString("age_group_name")
        text_introduce.text = obj.optString("introduce")
        text_city.text = obj.optString("province_name") +obj.optString("city_name")+
                obj.optString("area_name")
        text_hobby.text = obj.optString("hobby")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) { // 拍照或相册选择返回
            // Only the first selected path is uploaded; maxChooseCount(1) in click limits the
            // selection to one.
            val selectedPhotos: ArrayList<String>? = BGAPhotoPickerActivity.getSelectedPhotos(data)
            if(selectedPhotos!=null){
                postImage(selectedPhotos[0])
            }
        }
    }

    /**
     * Uploads the file and, on code 1, stores the relative url for saving. The fullurl is loaded
     * into the avatar right away, before the profile edit is sent. Any other code, or an error,
     * leaves the avatar and mHeaderUrl unchanged.
     */
    private fun postImage(imgPath:String) {
        showLoading("")
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, imgPath, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 1) {
                    val dataObj = jsonObject.optJSONObject("data")
                    mHeaderUrl = dataObj!!.optString("url")
                    val fullUrl = dataObj.optString("fullurl")
                    ImageUtil.getInstance().loadImage(getContext(),img_header,fullUrl)

                    editUserInfoAction()
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Pull-to-refresh reloads only the profile; load-more is switched off because the page has no
     * list to extend.
     */
    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            loadUserInfoAction()
        }
    }

    private fun showPhotoDialog() {
        if(mPhotoDialog==null){
            mPhotoDialog = PhotoDialog(getContext(),this)
            mPhotoDialog?.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog?.show()
    }

    /**
     * Opens the photo dialog only when every requested permission was granted; a partial grant
     * does nothing here.
     */
    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        if (all) {
            showPhotoDialog()
        }
    }

    /**
     * Any denial shows a tip, whether or not never is set. Confirming opens the system settings
     * page through PermissionPageManagement.
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        val tipsDialog = TipsDialog(getContext(),object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if(view!!.id == R.id.tv_confirm){
                    PermissionPageManagement.goToSetting(this@UserInfoAct)
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消",Color.parseColor("#131313"))
    }

    /**
     * Both buttons dismiss the dialog and open the same picker, limited to one photo and keeping
     * camera shots under BASE_ALBUM_IMG_PATH. Only the camera button adds takePhotoAction(true).
     */
    override fun click(view: View?) {
        if(view!!.id == R.id.text_camera){
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                .cameraFileDir(takePhotoDir).maxChooseCount(1).selectedPhotos(null).pauseOnScroll(false)
                .takePhotoAction(true)
                .build(), RC_CHOOSE_PHOTO)
        }else if(view.id == R.id.text_photo){
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                .cameraFileDir(takePhotoDir).maxChooseCount(1).selectedPhotos(null).pauseOnScroll(false).build(), RC_CHOOSE_PHOTO)
        }
    }

    /**
     * Sends uid and token and passes data.userinfo to setUserInfo. onRequestFinish stops the
     * refresh spinner whether or not the request succeeded.
     */
    private fun loadUserInfoAction() {
        showLoading("")
        val httpParams = HttpParams()
        httpParams.put("uid",getUid())
        httpParams.put("token",getToken())

        onPostRequestAction(HttpUrls.USER_INDEX_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val obj = jsonObject!!.getJSONObject("data")
                val userObj = obj.optJSONObject("userinfo")
                setUserInfo(userObj)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
            }

        })
    }
    /**
     * Requests the options of type 1 that fill the age list. Only a response with code 200 is
     * parsed, each entry giving one TypeBean's id and title.
     */
    private fun getType() {
        showLoading("")
        val httpParams = HttpParams()
        httpParams.put("type", 1)

        onPostRequestAction(HttpUrls.GET_TYPE_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                if (resObj!!.optInt("code") == 200) {
                    val dataList = resObj.optJSONArray("data")
                    val len = dataList!!.length()
                    for (i in 0 until len) {
                        val bean = TypeBean()
                        bean.id = dataList.getJSONObject(i).optLong("id")
                        bean.title = dataList.getJSONObject(i).getString("name")
                        ageList.add(bean)
                    }
                }
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Posts the whole profile, not just the changed field. Ids go only when not -1, head_icon only
     * after an upload, and the text fields, age_group and sex always. Example: after picking a
     * province that has no cities, mCityId and mCountyId are -1, so city_id and area_id are
     * omitted.
     */
    private fun editUserInfoAction() {
        showLoading("")
        val httpParams = HttpParams()
        httpParams.put("uid",getUid())
        httpParams.put("token",getToken())
        httpParams.put("type",1)
        if(mProvinceId!=-1){
            httpParams.put("province_id",mProvinceId)
        }
        if(mCityId!=-1){
            httpParams.put("city_id",mCityId)
        }
        if(mCountyId!=-1){
            httpParams.put("area_id",mCountyId)
        }
        httpParams.put("nickname",nickname)
        if(mHeaderUrl.isNotEmpty()){
            httpParams.put("head_icon",mHeaderUrl)
        }
        httpParams.put("introduce",introduce)
        httpParams.put("age_group",age_group)
        httpParams.put("hobby",hobby)
        httpParams.put("sex",sex)

        onPostRequestAction(HttpUrls.USER_EDIT_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Any code other than 200, including a null body (where the safe call yields
                // null), reloads the profile so the labels changed before the request return to
                // the server's values.
                if (resObj?.optInt("code") != 200) loadUserInfoAction()
            }

            override fun onRequestError(resObj: JSONObject?) {
                // A failed request also reloads the profile, for the same reason.
                loadUserInfoAction()
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
            }

        })
    }

    /**
     * Builds a three-level picker over the parallel lists. When a selection is returned, the
     * listener resets all three ids to -1 and fills each level only if that level has entries.
     * Example: options (2, 0, 1) with cities and areas present sets the ids of provinceItems[2],
     * cityItems[2][0] and areaItems[2][0][1], and shows their names separated by spaces.
     */
    private fun showOptionsDialog(provinceItems :List<AddressInfoPO>,
                                  cityItems :List<MutableList<AddressInfoPO>>,
                                  areaItems :List<MutableList<MutableList<AddressInfoPO>>>) {
        val pickerView = OptionsPickerBuilder(getContext(), OnOptionsSelectListener { options1, options2, options3, v ->
            var address = ""
            mProvinceId = -1
            mCityId = -1
            mCountyId = -1
            if (provinceItems.size > 0) {
                mProvinceId = provinceItems[options1].id
                address = provinceItems[options1].name
            }

            // getOrNull covers a province index with no city list; an empty list is skipped the
            // same way, leaving mCityId at -1.
            if ((cityItems.getOrNull(options1)?.size ?: 0) > 0) {
                mCityId = cityItems[options1][options2].id
                address += " " + cityItems[options1][options2].name
            }

            // Same check for the area level, keyed by both the province and city indices.
            if ((areaItems.getOrNull(options1)?.getOrNull(options2)?.size ?: 0) > 0) {
                mCountyId = areaItems[options1][options2][options3].id
                address += " " + areaItems[options1][options2][options3].name
            }
            text_city.text = address
        })
            .setLayoutRes(R.layout.pickerview_custom_options) { v ->
                v.findViewById<TextView>(R.id.tvTitle).setText("更改所在城市")
                v.findViewById<TextView>(R.id.tvCancel).setOnClickListener { v1 ->
                    pvCityPickerView!!.dismiss()
                }
                // Finish first calls returnData, which runs the selection listener and updates the
                // ids. Only then does it post the edit and close the dialog, so the request
                // carries the new ids.
                v.findViewById<TextView>(R.id.tvFinish).setOnClickListener { v1 ->
                    pvCityPickerView!!.returnData()
                    editUserInfoAction()
                    pvCityPickerView!!.dismiss()
                }
            }
            .isDialog(true)
            .setOutSideCancelable(false)
            .setContentTextSize(25)
            .setLineSpacingMultiplier(2.5f)
            .setTextXOffset(40, 40, 40)
            .isCenterLabel(false)
            .setTextColorCenter(Color.parseColor("#2679C5"))
            .setTextColorOut(Color.parseColor("#999999"))
            .isAlphaGradient(true)
            .setItemVisibleCount(5)
            .setDividerColor(ContextCompat.getColor(mContext, R.color.transparent))
            .build<AddressInfoPO>()
        // Stored before the dialog is shown so the cancel and finish handlers, which read this
        // field, find the picker.
        pvCityPickerView = pickerView
        showDateDialog(pickerView)

        // Data is set after show(), so the wheels are filled from the three lists as they stand
        // now.
        pickerView.setPicker(provinceItems, cityItems, areaItems)
    }


    /**
     * Restyles the picker's dialog to span the full width at the bottom, with a slide animation
     * and 0.3 dim, then shows it.
     */
    private fun showDateDialog(pvCityPickerView: BasePickerView) {

        val dialog: Dialog = pvCityPickerView.dialog
        //重新构建dialog
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        params.leftMargin = 0
        params.rightMargin = 0
        pvCityPickerView.dialogContainerLayout.layoutParams = params
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
            dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
            dialogWindow.setDimAmount(0.3f)//设置遮罩透明度

        }
        pvCityPickerView.show()


    }

    /**
     * Null until the first city tap builds the picker; reused afterwards by the city label and the
     * picker's own buttons.
     */
    var pvCityPickerView: OptionsPickerView<*>? = null
    /**
     * 获取城市地址列表
     */
    private fun getZoneListAction() {
        // Parses data as a PCACodePO list. For each province it appends the province entry, its
        // list of cities and one list of areas per city, keeping the three lists aligned by index.
        // Area entries are added as received, while province and city entries are rebuilt from
        // their id and names.
        val httpParams = HttpParams()
        onPostRequestAction(HttpUrls.ZONE_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val gson = Gson()
                val json = resObj!!.getString("data")
                //json是从网络获取的Json数据
                val allWeatherBeans: List<PCACodePO> = gson.fromJson(json, object : TypeToken<List<PCACodePO?>?>() {}.type)
                for (bean in allWeatherBeans) {
                    val cityBeenList: MutableList<AddressInfoPO> = java.util.ArrayList()
                    val areaList: MutableList<MutableList<AddressInfoPO>> = java.util.ArrayList()
                    for (cityBean in bean.two_list) {
                        cityBeenList.add(
                            AddressInfoPO(
                                cityBean.id,
                                cityBean.shortname, cityBean.name, cityBean.mergename
                            )
                        )
                        val districtList: MutableList<AddressInfoPO> = java.util.ArrayList()
                        for (districtBean in cityBean.three_list) {
                            districtList.add(districtBean)
                        }
                        areaList.add(districtList)
                    }
                    provinceItems.add(AddressInfoPO(bean.id, bean.shortname, bean.name, bean.mergename))
                    this@UserInfoAct.cityItems.add(cityBeenList)
                    this@UserInfoAct.areaItems.add(areaList)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }
}
