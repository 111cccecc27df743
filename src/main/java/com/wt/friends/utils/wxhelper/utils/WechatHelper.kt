package com.wt.friends.utils.wxhelper.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.WeChatApp
import com.valtavia.library.utils.log.HHLog
import com.wt.friends.config.Configs
import com.wt.friends.utils.wxhelper.observable.WechatObserver
import com.wt.friends.utils.wxhelper.share.ShareParams
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * WeChat login, pay and share through the WeChat SDK (WeChatApp: the WeChat app where it is
 * not installed). Results of an authorisation or payment go
 * to the registered WechatObservers (166 success, 167 failure); a share reports to the handler it
 * was given. The authorisation code is exchanged for the user at WeChat's sign-in API, whose
 * address is the setting friends.wechat.api.
 */
class WechatHelper private constructor() {

    private var api: IWXAPI? = null
    private var mHandler: SucceedAndFailedHandler? = null
    private val observers = ArrayList<WechatObserver>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        api = WeChatApp.createWXAPI(context.applicationContext, Configs.WX_APPID, true)
        api!!.registerApp(Configs.WX_APPID)
    }

    fun getApi(): IWXAPI = api!!

    /** The handler of the share in progress. */
    fun getSucceedAndFailedHandler(): SucceedAndFailedHandler? = mHandler

    fun addWechatObserver(observer: WechatObserver) {
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun removeWechatObserver(observer: WechatObserver) {
        observers.remove(observer)
    }

    fun sendUserConfirmMessage(code: Int) {
        for (observer in ArrayList(observers)) observer.handleStateChange(code)
    }

    /** Asks WeChat for the user's authorisation; the answer comes to WXEntryActivity. */
    fun authorizeByWechat() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "friends_wechat_login"
        if (!getApi().sendReq(req)) {
            HHLog.e("微信授权请求未能发出")
            sendUserConfirmMessage(167)
        }
    }

    /** Exchanges the authorisation code for the WeChat user, keeps it, then reports 166 or 167. */
    fun checkAccessToken(code: String) {
        Thread {
            val result = try {
                val base = System.getProperty("friends.wechat.api", "https://api.weixin.qq.com")!!
                val token = get("$base/sns/oauth2/access_token".toHttpUrl().newBuilder()
                    .addQueryParameter("appid", Configs.WX_APPID)
                    .addQueryParameter("secret", Configs.WX_APPSECRET)
                    .addQueryParameter("code", code)
                    .addQueryParameter("grant_type", "authorization_code").build().toString())
                val user = get("$base/sns/userinfo".toHttpUrl().newBuilder()
                    .addQueryParameter("access_token", token.getString("access_token"))
                    .addQueryParameter("openid", token.getString("openid")).build().toString())
                WechatInfoSPHelper.saveWechatUserInfo(
                    user.optString("unionid", token.optString("unionid")), user.getString("openid"),
                    user.optString("nickname"), user.optString("headimgurl"), user.optInt("sex").toString()
                )
                166
            } catch (e: Exception) {
                HHLog.e("微信用户信息获取失败：$e")
                167
            }
            mainHandler.post { sendUserConfirmMessage(result) }
        }.start()
    }

    private fun get(url: String): JSONObject {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val json = JSONObject(response.body!!.string())
            if (json.has("errcode") && json.optInt("errcode") != 0) throw IllegalStateException(json.optString("errmsg"))
            return json
        }
    }

    /** Shares a web page link to a chat (shareType 0) or to the moments. */
    fun shareWechat(params: ShareParams, handler: SucceedAndFailedHandler) {
        mHandler = handler
        val page = WXWebpageObject()
        page.webpageUrl = params.linkUrl
        val message = WXMediaMessage(page)
        message.title = params.title
        message.description = params.text
        val req = SendMessageToWX.Req()
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        req.scene = if (params.shareType == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        if (!getApi().sendReq(req)) handler.onFailure(-1)
    }

    companion object {
        private val client = OkHttpClient()
        private val instance = WechatHelper()

        @JvmStatic
        fun getInstance(): WechatHelper = instance
    }
}
