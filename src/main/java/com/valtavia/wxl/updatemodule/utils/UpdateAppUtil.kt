package com.valtavia.wxl.updatemodule.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.utils.log.HHLog
import com.valtavia.wxl.updatemodule.dialog.ProgressDialog
import com.valtavia.wxl.updatemodule.dialog.VisionTipsDialog
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * App updates: asks the server for the newest Android version, offers it in VisionTipsDialog,
 * downloads the APK with a ProgressDialog and hands it to the system installer.
 *
 * The server's answer: {code, msg, data: {vsersion_code, version_name, content, is_force,
 * download_url}}. The APK link may also come as url or file, absolute or relative to the server;
 * is_force (or is_gengxin) 1 means the update cannot be put off.
 */
object UpdateAppUtil {

    /** The request code of applyPermission, answered in the activity's onRequestPermissionsResult. */
    const val PERMISSION_REQUEST_CODE = 200

    private val STORAGE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val main = Handler(Looper.getMainLooper())

    /** The installed versionCode; 0 when the package cannot be read. */
    @JvmStatic
    fun getVisionCode(context: Context): Int = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    /**
     * Whether the download may start. From Android 10 on the APK goes to the app's own storage,
     * which needs no permission; before that both storage permissions must be granted.
     */
    @JvmStatic
    fun checkPhonePermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || STORAGE.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    /** Asks for both storage permissions with request code 200. */
    @JvmStatic
    fun applyPermission(activity: Activity) {
        activity.requestPermissions(STORAGE, PERMISSION_REQUEST_CODE)
    }

    /** Asks url (platform 1: Android) for the newest version and offers it when it is newer than the installed one. */
    @JvmStatic
    fun getUrl(url: String, activity: Activity) {
        val params = HttpParams()
        params.put("platform", 1)
        OkGo.post<String>(url).tag(activity).params(params).execute(object : StringCallback() {
            override fun onSuccess(response: Response<String>?) {
                val data = try {
                    JSONObject(response?.body() ?: "").optJSONObject("data")
                } catch (e: Exception) {
                    null
                }
                if (activity.isFinishing || data == null) return
                if (data.optInt("vsersion_code") <= getVisionCode(activity)) {
                    Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    return
                }
                val link = listOf("download_url", "url", "file").map { data.optString(it) }.firstOrNull { it.isNotEmpty() } ?: ""
                val apkUrl = url.toHttpUrlOrNull()?.resolve(link)?.toString()
                if (apkUrl == null || link.isEmpty()) {
                    HHLog.e("UpdateAppUtil: no APK url in $data")
                    return
                }
                showTips(activity, data, apkUrl)
            }

            override fun onError(response: Response<String>?) {
                if (!activity.isFinishing) Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showTips(activity: Activity, data: JSONObject, apkUrl: String) {
        val force = data.optInt("is_force", data.optInt("is_gengxin")) == 1
        val versionName = data.optString("version_name")
        val dialog = VisionTipsDialog(activity, object : VisionTipsDialog.OnClick {
            override fun click(view: android.view.View) {
                download(activity, apkUrl, versionName)
            }
        })
        dialog.setCancelable(!force)
        dialog.show()
        dialog.setCanceledOnTouchOutside(!force)
        dialog.setTitleColor("发现新版本", 0)
        dialog.setVision("V$versionName")
        dialog.setContent(data.optString("content"))
        dialog.setLeftText(if (force) "" else "以后再说", 0)
        dialog.setRightText("立即更新", 0)
    }

    /** Downloads on a background thread; cancelling the progress dialog cancels the download. */
    private fun download(activity: Activity, apkUrl: String, versionName: String) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.cacheDir
        val file = File(dir, "update.apk")
        val progress = ProgressDialog(activity)
        progress.show()
        progress.setTitleColor("正在下载", 0)
        progress.setVision("V$versionName")
        progress.setMaxProgress(100)
        progress.setProgress(0)
        val call: Call = OkGo.getInstance().okHttpClient.newCall(Request.Builder().url(apkUrl).build())
        progress.setOnCancelListener { call.cancel() }
        Thread {
            try {
                call.execute().use { res ->
                    val body = res.body
                    if (!res.isSuccessful || body == null) throw IOException("HTTP ${res.code}")
                    val total = body.contentLength()
                    var done = 0L
                    var shown = 0
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != shown) {
                                    shown = percent
                                    main.post { progress.setProgress(percent) }
                                }
                            }
                        }
                    }
                }
                main.post {
                    if (progress.isShowing) progress.dismiss()
                    install(activity, file)
                }
            } catch (e: Exception) {
                HHLog.e("UpdateAppUtil: download failed: $e")
                main.post {
                    if (progress.isShowing) progress.dismiss()
                    if (!call.isCanceled() && !activity.isFinishing) Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Opens the system installer on the APK. It goes through the app's FileProvider
     * (authority <package>.fileprovider) when the manifest declares one, else as a file:// Uri,
     * for which the file-exposure check of StrictMode is switched off.
     */
    private fun install(activity: Activity, file: File) {
        val authority = activity.packageName + ".fileprovider"
        val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri = if (activity.packageManager.resolveContentProvider(authority, 0) != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(activity, authority, file)
        } else {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "无法打开安装程序", Toast.LENGTH_SHORT).show()
        }
    }
}
