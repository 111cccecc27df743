/*
 * Settings screen for choosing a font scale, toggling a blue-light filter overlay, opening two web
 * pages and checking for an app update. initData fills the version label, font-size label and
 * filter switch from stored preferences, then posts to the update URL. The returned data object is
 * kept in mVersionObj and compared with the installed version code to show or hide a badge. The
 * update row reads the same mVersionObj, and choosing a font scale stores it and rebuilds the task
 * from TabAct.
 */
package com.wt.friends.ui.user.act

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.Switch

import cn.bingoogolapple.badgeview.BGABadgeTextView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.wxl.updatemodule.utils.UpdateAppUtil
import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.UtilBlueEye
import com.wt.friends.utils.dialog.ListDialog

import org.json.JSONObject

class SettingAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_setting
    }

    override fun initView() {
        setTitle("系统设置")
        setBackText("返回", Color.parseColor("#1A1D2C"))
    }

    override fun initListener() {

        findViewById<RelativeLayout>(R.id.size_layout).setOnClickListener {
            showFontScaleDialog()
        }

        // Persists the filter choice and applies it as the decor view's foreground, so the tint
        // covers the whole window; switching off sets a transparent drawable to clear it.
        findViewById<Switch>(R.id.switch_eyes).setOnCheckedChangeListener { buttonView, isChecked ->
            val color: Int
            if (findViewById<Switch>(R.id.switch_eyes).isChecked) {
                SPUtils.put(Configs.BaseKey.IS_OPEN_EYE, true)
                val eye = UtilBlueEye()
                color = eye.calculateFilterColor()
            } else {
                SPUtils.put(Configs.BaseKey.IS_OPEN_EYE, false)
                color = Color.TRANSPARENT
            }
            window.decorView.foreground = ColorDrawable(color)
        }


        findViewById<RelativeLayout>(R.id.service_layout).setOnClickListener {
            val bundle = Bundle()
            // The "type" extra selects which page WebViewAct shows, 1 here and 2 for the next row.
            bundle.putInt("type", 1)
            onIntent(WebViewAct::class.java, bundle)
        }
        findViewById<RelativeLayout>(R.id.yinsi_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            onIntent(WebViewAct::class.java, bundle)
        }
        findViewById<RelativeLayout>(R.id.relative_update).setOnClickListener {
            // Before the version request succeeds, or if the data lacks "vsersion_code", the
            // remote code defaults to 1, so with an installed code of 1 or more the row only shows
            // the up-to-date toast.
            if ((mVersionObj?.optInt("vsersion_code", 1) ?: 1) <= UpdateAppUtil.getVisionCode(getContext())) {
                showToast("当前已是最新版本")
                return@setOnClickListener
            }
            // Without the permission, the update is requested later by onRequestPermissionsResult
            // once the user grants it.
            if (UpdateAppUtil.checkPhonePermission(this)) {
                UpdateAppUtil.getUrl(HttpUrls.UPDATE_URL, this)
            } else {
                UpdateAppUtil.applyPermission(this)
            }
        }
    }

    override fun initData() {
        findViewById<MediumTextView>(R.id.text_version).text = "版本号：V" + getVersionName()

        setDefaultFontScale()

        setDefaultEye()

        loadVersionAction()

    }


    private fun setDefaultFontScale() {
        if (getFontScale() < 1.0f) {
            findViewById<MediumTextView>(R.id.text_size).text = "小"
        } else if (getFontScale() > 1.0f) {
            findViewById<MediumTextView>(R.id.text_size).text = "大"
        } else {
            findViewById<MediumTextView>(R.id.text_size).text = "标准"
        }
    }

    private fun setDefaultEye() {
        val valueOf = SPUtils.get(Configs.BaseKey.IS_OPEN_EYE, false) as Boolean
        // If initListener has already run, setting the switch to true here fires its listener,
        // which reapplies the overlay.
        findViewById<Switch>(R.id.switch_eyes).isChecked = valueOf
    }

    //获取版本
    fun getVersionName(): String? {
        val name: String?
        try {
            val manager: PackageManager = this.packageManager
            val info: PackageInfo = manager.getPackageInfo(
                    this.packageName,
                    0
            )
            name = info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            return "无法获取到版本号"
        }
        return name
    }

    /**
     * Each entry is "label,scale", split on the comma into a title and a scale string.
     */
    val mSizeArray = arrayListOf("小,0.8", "标准,1.0", "大,1.2")

    private fun showFontScaleDialog() {

        val list = ArrayList<TypeBean>()
        for (i in 0 until mSizeArray.size) {
            val typeBean = TypeBean()
            typeBean.setId(i.toLong())
            // For "大,1.2" the title is "大" and the type is "1.2", later parsed to 1.2f when
            // picked.
            typeBean.setTitle(mSizeArray[i].split(",")[0])
            typeBean.setType(mSizeArray[i].split(",")[1])
            list.add(typeBean)
        }

        val dialog = ListDialog(getContext(), object : ListDialog.OnClick {
            override fun click(position: Int, type: TypeBean) {
                findViewById<MediumTextView>(R.id.text_size).text = type.title
                SPUtils.put(Configs.BaseKey.FONT_SCALE, type.getType().toFloat())
                // After the scale is stored, all activities are closed and TabAct starts as the
                // root of a fresh task, so every screen is created anew.
                closeAllactivity(this@SettingAct)
                val intent = Intent(this@SettingAct, TabAct::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent)
                finish()
            }
        })
        dialog.show()
        dialog.setTipsTitle("字体大小")
        dialog.setDataList(list)
        // Highlights the entry matching the current scale, indexed as in mSizeArray: below 1.0 is
        // 0, above 1.0 is 2, exactly 1.0 is 1.
        if (getFontScale() < 1.0f) {
            dialog.setCurrentPosition(0)
        } else if (getFontScale() > 1.0f) {
            dialog.setCurrentPosition(2)
        } else {
            dialog.setCurrentPosition(1)
        }

    }

    /**
     * Holds the last "data" object from the update request; stays null until that request
     * succeeds.
     */
    var mVersionObj: JSONObject? = null

    private fun setVersionInfo(dataObj: JSONObject) {
        mVersionObj = dataObj
        // A missing "vsersion_code" reads as 0, which hides the badge.
        if (dataObj.optInt("vsersion_code") > UpdateAppUtil.getVisionCode(getContext())) {
            findViewById<BGABadgeTextView>(R.id.text_update).showCirclePointBadge()
        } else {
            findViewById<BGABadgeTextView>(R.id.text_update).hiddenBadge()
        }
    }


    private fun loadVersionAction() {
        showLoading("")
        val params = HttpParams()
        // Sends platform 1 with the update request.
        params.put("platform", 1)
        onPostRequestAction(
                HttpUrls.UPDATE_URL,
                params,
                object : IRequestCallback {
                    override fun onRequestFinish() {
                    }

                    override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                        val jsonObject = resObj!!.getJSONObject("data")
                        setVersionInfo(jsonObject)
                    }

                    // Errors are ignored, leaving mVersionObj null and the badge unchanged.
                    override fun onRequestError(resObj: JSONObject?) {
                    }

                })
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == UpdateAppUtil.PERMISSION_REQUEST_CODE) {
            // The update proceeds only when at least two results were returned and the first two
            // were granted.
            if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                UpdateAppUtil.getUrl(HttpUrls.UPDATE_URL, this)
            }
        }
    }
}
