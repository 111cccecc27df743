/*
 * Abstract base activity that applies the stored language and font scale to each subclass, keeps
 * it in portrait, and reads and writes session values (uid, token, login flag) through SPUtils. It
 * wraps OkGo GET, form POST, JSON POST and multipart upload calls, each tagged with the activity
 * so that onCancelRequest, run from onDestroy, can cancel them. Except for uploads, successful
 * responses go through requestResultData, which reads the JSON "code" field and routes to the
 * callback's success or error method, or ends the session and opens LoginCodeAct. Permission
 * requests made through hasRequestPermissions report back to the subclass's OnPermissionCallback
 * overrides.
 */
package com.wt.friends.pro

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.view.View
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseActivity
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.language.MultiLanguageService
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.ui.user.act.LoginCodeAct
import com.wt.friends.utils.dialog.TipsDialog
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

abstract class ProAct : BaseActivity(), OnPermissionCallback {

    /**
     * The incoming context is wrapped before the base class stores it, so resource lookups in this
     * activity resolve against the chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        // 应用当前设置的语言
        super.attachBaseContext(MultiLanguageService.changeContextLocale(newBase));
    }

    /**
     * 禁止切换系统字体大小导致应用字体错乱
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            // uiMode is saved first because setTo overwrites every field; restoring it keeps the
            // requested day/night mode while the rest, including fontScale, comes from the base
            // context.
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * 禁止切换系统字体大小导致应用字体错乱
     */
    override fun getResources(): Resources {
        val resources: Resources = super.getResources()
        val configuration: Configuration = resources.configuration
        // The stored scale replaces the system font scale on every call; with nothing stored it is
        // 1.0, so text stays at default size whatever the system setting.
        configuration.fontScale = getFontScale()
        // The change is written into the Resources object itself before it is returned, so later
        // lookups through it use the same scale.
        resources.updateConfiguration(configuration,resources.displayMetrics)
        return resources
    }

    fun setNickName(nickName: String) {
        // An empty name is ignored, so a previously stored name is kept.
        if (nickName.isNullOrEmpty()) return
        SPUtils.put(Configs.BaseKey.getUSER_NAME(),nickName)
    }

    /**
     * Android 8.0 上不调用 setRequestedOrientation，其余设备固定竖屏
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            HHLog.e("avoid calling setRequestedOrientation when Oreo.");
            return;
        }
        // Assigning only when different avoids a redundant setRequestedOrientation call on every
        // resume.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * 是否登录
     */
    fun isLogin(): Boolean {
        // When the key is absent the default false is returned; the cast assumes the stored value
        // is a Boolean.
        return SPUtils.get(Configs.BaseKey.isLogin(), false) as Boolean
    }

    fun getUid(): String {
        return SPUtils.get(Configs.BaseKey.getUID(), "") as String
    }

    fun setUid(uid: String) {
        // Empty ids are ignored, so this cannot clear a stored uid; clearing happens only through
        // SPUtils.clear in showLoginDialog and requestResultData.
        if (uid.isNullOrEmpty()) return
        SPUtils.put(Configs.BaseKey.getUID(),uid )
    }

    fun getToken():String {
        return SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String
    }

    fun setToken(token: String) {
        if (token.isNullOrEmpty()) return
        SPUtils.put(Configs.BaseKey.getTOKEN(),token)
    }

    /**
     * The session values are also read and set in the property form (uid, token).
     */
    var uid: String
        /**
         * The JvmName annotations give the property accessors distinct JVM names, because getUid()
         * and setUid(String) already take those signatures and would otherwise clash.
         */
        @JvmName("getUidProperty") get() = getUid()
        @JvmName("setUidProperty") set(value) = setUid(value)

    var token: String
        @JvmName("getTokenProperty") get() = getToken()
        @JvmName("setTokenProperty") set(value) = setToken(value)

    /**
     * 获取字体大小的放大系数，系统大小为1.0
     */
    fun getFontScale(): Float {
        // getResources reads this value on every call, so a newly stored scale affects later
        // lookups.
        return SPUtils.get(Configs.BaseKey.getFONT_SCALE(), 1F) as Float
    }

    /**
     * 按指定格式取当前时间
     */
    fun getCurrentDateFormat(format: String): String {
        // The formatter uses the default locale and time zone; an invalid pattern makes the
        // constructor throw IllegalArgumentException.
        val simpleDateFormat = SimpleDateFormat(format)
        return simpleDateFormat.format(Calendar.getInstance().timeInMillis)
    }

    fun getCurrentYear(): Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    fun getCurrentMonth(): Int {
        // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12; March is 2, which becomes
        // 3.
        return Calendar.getInstance().get(Calendar.MONTH) + 1
    }

    fun getCurrentDay(): Int {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    }

    fun getCurrentHour(): Int {
        // HOUR_OF_DAY is the 24-hour value, 0 to 23.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    }

    fun getCurrentMinute(): Int {
        return Calendar.getInstance().get(Calendar.MINUTE)
    }

    fun getCurrentSecond(): Int {
        return Calendar.getInstance().get(Calendar.SECOND)
    }

    /**
     * 数字保留一位小数
     */
    open fun StringFormatToOne(content: String?): String? {
        // Null or empty input gives "0.0"; other text must parse as a double. The pattern keeps at
        // least one integer digit and rounds half-even to one decimal, e.g. ".5" gives "0.5" and
        // "3.14159" gives "3.1"; the decimal separator follows the default locale.
        return if (content != null && content.isNotEmpty()) {
            val decimalFormat = DecimalFormat("#0.0")
            decimalFormat.format(content.toDouble())
        } else {
            "0.0"
        }
    }

    /**
     * 数字保留两位小数
     */
    open fun StringFormatToTwo(content: String?): String? {
        // Same rules with two decimals: "7" gives "7.00" and "3.14159" gives "3.14".
        return if (content != null && content.isNotEmpty()) {
            val decimalFormat = DecimalFormat("#0.00")
            decimalFormat.format(content.toDouble())
        } else {
            "0.00"
        }
    }

    /**
     * 动态权限处理
     */
    fun isHasPermissions(permissions: Array<String>): Boolean {
        // Returns true only when every listed permission is granted.
        return XXPermissions.isGranted(this, permissions)
    }
    fun isHasPermission(permission: String): Boolean {
        return XXPermissions.isGranted(this, permission)
    }
    fun hasRequestPermissions(permissions: Array<String>) {
        // The activity is passed as the callback, so results arrive at the subclass's
        // onGranted/onDenied overrides.
        XXPermissions.with(this).permission(permissions).request(this);
    }
    //空实现: OnPermissionCallback's own empty onGranted/onDenied, which subclasses override with
    // the list types they choose.

    fun sendRefreshCircleBroadcast() {
        // The broadcast carries no extras; receivers match it only by this exact action string.
        val intent = Intent("refreshCircleRecevier")
        sendBroadcast(intent)
    }

    /**
     * 温馨提示登录弹框
     */
    fun showLoginDialog() {
        val dialog = TipsDialog(context,object : TipsDialog.OnClick {
            override fun click(v: View?) {
                // Only the confirm button acts: stored preferences are wiped, then three flags are
                // written back so they hold set values after the wipe, and the login screen is
                // opened.
                when(v!!.id) {
                    R.id.tv_confirm -> {
                        SPUtils.clear()
                        SPUtils.put(Configs.BaseKey.isFirstLaunch(), false)
                        SPUtils.put(Configs.BaseKey.isShowGuide(), true)
                        SPUtils.put(Configs.BaseKey.isLogin(), false)
                        onIntent(LoginCodeAct::class.java)
                    }
                }
            }
        })
        dialog.show();
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("您还未登录，是否前往登录？")
        dialog.setCancelText("取消")
        dialog.setConfirmText("前往登录")
    }

    /**
     * get请求
     */
    open fun onGetRequestAction(url: String, params: HttpParams, callback: IRequestCallback?) {
        // tag(this) ties the request to this activity so onCancelRequest can cancel it.
        OkGo.get<String>(url).tag(this).params(params).execute(object: BaseCallback() {
            override fun onSuccess(response: Response<String>?) {
                // Pretty-printing the body for the log runs on its own thread, so the callback
                // goes straight on to requestResultData.
                Thread(Runnable {
                    HHLog.e("$url>>>result：${JsonFormat.format(response!!.body())}")
                }).start()
                if (callback != null) {
                    requestResultData(response!!,callback)
                }
            }

            override fun onError(response: Response<String>?) {
                HHLog.e("$url>>>errorCode:${response!!.code()}，errorMessage：${response!!.message()}")
                if (callback != null) {
                    // A response with no body only shows the network-error toast; otherwise the
                    // body is parsed and passed to onRequestError as a JSONObject.
                    if (response.body() == null) {
                        showToast(getString(R.string.network_error))
                    } else {
                        callback.onRequestError(JSONObject(response.body()))
                    }
                }
            }

            // onFinish runs after success or error, so the loading dialog is hidden and
            // onRequestFinish fires in both cases, including after a 205/401 logout.
            override fun onFinish() {
                hideLoading()
                if (callback != null) {
                    callback.onRequestFinish()
                }
            }
        })
    }

    /**
     * post请求
     */
    open fun onPostRequestAction(url: String, params: HttpParams, callback: IRequestCallback?) {
        // The params are serialized with Gson only for this log line; the request itself sends
        // them as form fields.
        HHLog.e("JSON Request，Url： $url --> Params： ${Gson().toJson(params)}")
        OkGo.post<String>(url).tag(this).params(params).execute(object: BaseCallback() {
            override fun onSuccess(response: Response<String>?) {
                Thread(Runnable {
                    HHLog.e("$url>>>result：${JsonFormat.format(response!!.body())}")
                }).start()
                if (callback != null) {
                    requestResultData(response!!,callback)
                }
            }

            override fun onError(response: Response<String>?) {
                HHLog.e("$url>>>errorCode:${response!!.code()}，errorMessage：${response!!.message()}")
                if (callback != null) {
                    if (response!!.body() == null) {
                        showToast(getString(R.string.network_error))
                    } else {
                        callback.onRequestError(JSONObject(response!!.body()))
                    }
                }
            }

            override fun onFinish() {
                hideLoading()
                if (callback != null) {
                    callback.onRequestFinish()
                }
            }
        })
    }

    /**
     * post请求Params --> JSON
     */
    open fun onPostRequest2JsonAction(url: String, params: Map<String , Any>, callback: IRequestCallback?) {
        // upJson sends the whole map as one JSON body instead of form fields, so every value must
        // be serializable by Gson.
        OkGo.post<String>(url).tag(this).upJson(Gson().toJson(params)).execute(object: BaseCallback() {
            override fun onSuccess(response: Response<String>?) {
                Thread(Runnable {
                    HHLog.e("$url>>>result：${JsonFormat.format(response!!.body())}")
                }).start()
                if (callback != null) {
                    requestResultData(response!!, callback)
                }
            }

            override fun onError(response: Response<String>?) {
                HHLog.e("$url>>>errorCode:${response!!.code()}，errorMessage：${response.message()}")
                if (callback != null) {
                    if (response!!.body() == null) {
                        showToast(getString(R.string.network_error))
                    } else {
                        callback.onRequestError(JSONObject(response!!.body()))
                    }
                }
            }

            override fun onFinish() {
                hideLoading()
                if (callback != null) {
                    callback.onRequestFinish()
                }
            }
        })
    }

    /**
     * 上传文件
     */
    open fun onRequestUploadFileAction(url: String, filePath: String, callback: IRequestCallback) {
        HHLog.e("上传文件地址：$filePath")
        val file = File(filePath)
        // A missing file shows a toast and still calls onRequestFinish, so callers get their
        // finish signal even though no request is made.
        if (!file.exists()) {
            showToast("文件地址有误")
            callback.onRequestFinish()
            return
        }
        val fileList = ArrayList<File>()
        fileList.add(file)
        val params = HttpParams()
        params.putFileParams("file", fileList)
        // The single file is sent in a multipart form under the field name "file".
        OkGo.post<String>(url).params(params).tag(this).isMultipart(true).execute(object : BaseCallback() {
            override fun onSuccess(response: Response<String>?) {
                Thread(Runnable {
                    HHLog.e("$url>>>上传文件：${JsonFormat.format(response!!.body())}")
                }).start()
                try {
                    val resultJson = JSONObject(response?.body())
                    val code = resultJson.optInt("code")
                    val msg = resultJson.optString("msg")
                    // Unlike requestResultData, only code 1 counts as success; any other code
                    // shows msg and calls neither onRequestSuccess nor onRequestError.
                    if (code == 1) {
                        callback.onRequestSuccess(msg, resultJson)
                    } else {
                        showToast(msg)
                    }
                } catch (e: Exception) {
                    showToast(getString(R.string.network_error))
                }

            }
            override fun onError(response: Response<String>?) {
                HHLog.e("上传文件>>>onError：${response!!.message()}")
                if (callback != null) {
                    if (response!!.body() == null) {
                        showToast(getString(R.string.network_error))
                    } else {
                        callback.onRequestError(JSONObject(response!!.body()))
                    }
                }
            }

            // Unlike the other request methods, onFinish here does not call hideLoading.
            override fun onFinish() {
                if (callback != null) {
                    callback.onRequestFinish()
                }
            }
        })
    }

    //处理请求结果
    fun requestResultData(response: Response<String>,callback: IRequestCallback) {
        try {
            val resultJson = JSONObject(response!!.body())
            // optInt gives 0 and optString gives "" when the field is missing, so a body without
            // "code" falls into the 0/201 failure branch.
            val code = resultJson.optInt("code")
            val msg = resultJson.optString("msg")
            if (code == 205 || code == 401) {  //205、401：清除登录信息并跳转登录
                // For 205 and 401 the callback gets no success or error call; it only sees
                // onRequestFinish from the request's onFinish.
                hideLoading()
                showToast(msg)
                SPUtils.clear()
                SPUtils.put(Configs.BaseKey.isFirstLaunch(), false)
                SPUtils.put(Configs.BaseKey.isShowGuide(), true)
                sendBroadcast(Intent("showHomeTabRecevier"))
                // The toast and broadcast happen at once; the login flag is cleared and
                // LoginCodeAct opened 500 ms later on the current thread's looper.
                val handler = Handler()
                handler.postDelayed(Runnable {
                    SPUtils.put(Configs.BaseKey.isLogin(), false)
                    onIntent(LoginCodeAct::class.java)
                }, 500)
            } else if (code == 0 || code == 201) {    //0或201：提示并按失败处理
                showToast(msg)
                callback.onRequestError(resultJson)
            } else if (code == 500) { //500：按失败处理
                callback.onRequestError(resultJson)
            } else {
                // Every other code, e.g. 1 or 200, is passed to onRequestSuccess with the message
                // and full JSON.
                callback.onRequestSuccess(msg, resultJson)
            }

        } catch (e: JSONException) {
            // Only JSON parse failures are caught here; they show the network-error toast and no
            // callback method is called.
            e.printStackTrace()
            showToast(getString(R.string.network_error))
        }
    }

    open fun onCancelRequest() {
        // Cancels every OkGo request tagged with this activity instance.
        OkGo.getInstance().cancelTag(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests still in flight are cancelled once the activity is destroyed.
        onCancelRequest()
    }
}
