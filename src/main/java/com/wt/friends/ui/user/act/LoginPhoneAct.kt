/*
 * Runs phone-number login through the GenAuthnHelper one-tap SDK, with fallbacks to SMS-code login
 * and WeChat login. initData checks the local number with getPhoneInfo, then either opens
 * LoginCodeAct or builds the SDK authorization page and calls loginAuth. A successful auth token
 * is sent to the server to get a mobile number, and that number is sent in a second request that
 * logs in or leads to registration. WeChat login registers an observer on the WechatHelper
 * singleton; its state code is passed through a Handler to wechatAuthSuccess or wechatAuthError,
 * and success posts the stored WeChat profile to the server. Every call on mAuthnHelper uses !!,
 * so initView must run before any of them.
 */
package com.wt.friends.ui.user.act

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.cmic.gen.sdk.auth.GenAuthnHelper
import com.cmic.gen.sdk.view.GenAuthThemeConfig
import com.cmic.gen.sdk.view.GenCheckBoxListener
import com.cmic.gen.sdk.view.GenLoginClickListener
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.wxhelper.observable.WechatObserver
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import com.wt.friends.utils.wxhelper.utils.WechatInfoSPHelper

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * des：一键登录
 */
class LoginPhoneAct : ProAct() {

    /**
     * Set only in initView and cleared of its config and listeners in onDestroy; every later use
     * asserts non-null.
     */
    private var mAuthnHelper: GenAuthnHelper? = null
    
    //自定义授权页控件
    private var mAuthConfigBuilder: GenAuthThemeConfig.Builder? = null

    private val permissionsGroups = arrayOf("android.permission.READ_PHONE_STATE")

    /**
     * The activity's own layout stays empty; the screen the user sees is the SDK authorization
     * page, whose content view is inflated from act_login_phone in initAuthActivityConfigs.
     */
    override fun getLayoutId(): Int {
        return R.layout.include_empty
    }

    override fun initView() {
        mAuthnHelper = GenAuthnHelper.getInstance(Apps.getApp())
        // Only the event string "200087" is logged; the callback ignores every other event and
        // cbJson.
        mAuthnHelper!!.setPageInListener { event, cbJson ->
            if (event == "200087") {
                HHLog.e("initSDK page in---------------")
            }
        }
        GenAuthnHelper.setDebugMode(true)
    }

    override fun initData() {
        // The loading indicator stays up until the getPhoneInfo callback calls hideLoading.
        showLoading("")
        getPhoneInfo()
    }

    override fun initListener() {

    }

    /**
     * Builds the theme only on the first call for this activity, because of the null check on
     * mAuthConfigBuilder, but wires the click handlers on the content view on every call. It must
     * run before loginAuth so the SDK page uses this configuration.
     */
    private fun initAuthActivityConfigs() {
        if (mAuthConfigBuilder == null) {
            //扩展授权页
            val relativeLayout = RelativeLayout(this)
            relativeLayout.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // The inflated act_login_phone view becomes the page's custom content; passing
            // attachToRoot false means relativeLayout only supplies layout params and is never a
            // parent. Where two setLogBtnText calls set the same text, the later four-argument
            // call also fixes the colour and size at white and 26.
            mAuthConfigBuilder = GenAuthThemeConfig.Builder()
                .setStatusBar(-1, true)
                .setAuthContentView(
                    layoutInflater.inflate(R.layout.act_login_phone, relativeLayout, false)
                ) //标题栏
                .setNavTextSize(20)
                .setNavTextColor(Color.BLACK)
                .setNavColor(Color.WHITE)
                .setClauseLayoutResID(R.layout.include_title_layout, "backLayout")
                //号码配置
                .setNumberSize(32, false)
                .setNumberColor(Color.parseColor("#333333"))
                .setNumberOffsetX(100)
                .setNumFieldOffsetY_B(280)
                .setNumFieldOffsetY(260) //登录按钮
                .setLogBtnText("本机号码一键登录/注册")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath("base_radius_fill_2971ff_11")
                .setLogBtnText("本机号码一键登录/注册", Color.WHITE, 26, false)
                .setLogBtnOffsetY_B(265)
                .setLogBtnOffsetY(320)
                .setLogBtn(Apps.getPhoneWidth(), 55)
                .setLogBtnMargin(17, 17) //复选框
                .setCheckTipText("")
                .setGenBackPressedListener {
                    // Back on the SDK page finishes this activity as well, so no blank activity is
                    // left behind.
                    finish()
                }
                .setLogBtnClickListener(object : GenLoginClickListener {
                    override fun onLoginClickStart(context: Context?, info: JSONObject?) {
                        HHLog.e("login>>Start>>>$info")
                        // The loading indicator is shown when the SDK login button is pressed.
                        showLoading("")
                    }

                    override fun onLoginClickComplete(context: Context?, info: JSONObject?) {
                        HHLog.e("login>>Complete>>>$info")
                    }
                })
                .setGenCheckBoxListener(object : GenCheckBoxListener {
                    override fun onLoginClick(context: Context?, info: JSONObject?) {
                        // The privacy box starts unchecked because of setPrivacyState(false), and
                        // this listener shows a toast asking the user to agree to the terms first.
                        showToast("请先同意用户协议和隐私政策")
                    }
                }) //复选框勾选自定义参数
                .setCheckedImgPath("pic_check_select")
                .setUncheckedImgPath("pic_check_normal")
                .setCheckBoxImgPath("pic_check_select", "pic_check_normal", 22, 22)
                .setPrivacyState(false) //条款配置
                .setPrivacyAlignment(
                    "我已阅读并同意\$\$运营商条款\$\$用户协议和隐私政策",
                    "用户协议",
                    HttpUrls.XIYI_URL,
                    "隐私政策",
                    HttpUrls.YINSI_URL,
                    "", "", "", ""
                )
                .setPrivacyText(18, Color.parseColor("#666666"), Color.parseColor("#2971FF"), false, false)
                .setClauseColor(Color.parseColor("#666666"), Color.parseColor("#2971FF"))
                .setPrivacyMargin(17, 17)
                .setPrivacyOffsetY(30)
                .setPrivacyOffsetY_B(22)
                .setCheckBoxLocation(1)
                .setAppLanguageType(0)
                .setWindowBottom(0)
                .setPrivacyBookSymbol(true)
            //配置授权页
            mAuthnHelper!!.setAuthThemeConfig(mAuthConfigBuilder!!.build())
        }

        //添加图标点击监听事件
        val contentView = mAuthnHelper!!.authThemeConfig.contentView
        // These views come from the content view held in the SDK config, not from this activity's
        // layout.
        contentView.findViewById<TextView>(R.id.text_login_code).setOnClickListener {
            showLoginCodeViews()
        }

        contentView.findViewById<ImageView>(R.id.btn_login_wx).setOnClickListener {
            loginWeChatAction()
        }

        val tvPrivacy = contentView.findViewById<TextView>(R.id.tv_privacy)
        // The string is 20 characters long, and the span offsets below depend on it exactly:
        // 《用户协议》 sits at indices 7 to 12, and 《隐私政策》 at 14 to 19.
        val spanText = SpannableString("我已阅读并同意《用户协议》与《隐私政策》")
        //设置用户协议点击事件
        val clickableSpan1: ClickableSpan = object : ClickableSpan() {
            // super sets the paint from the default link style, and these lines then override it
            // with grey text and no underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                //设置下划线
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                // Opens WebViewAct with type 1 for the user agreement; the second span passes type
                // 2 for the privacy policy.
                val bundle = Bundle()
                bundle.putInt("type", 1)
                onIntent(WebViewAct::class.java, bundle)
            }
        }

        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                //设置下划线
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putInt("type", 2)
                onIntent(WebViewAct::class.java, bundle)
            }
        }

        // With end indices exclusive, the range 7 to 13 covers the six characters 《用户协议》, and 14
        // to 20 covers 《隐私政策》. If the text changes, these indices have to change with it.
        spanText.setSpan(
            clickableSpan1,
            7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spanText.setSpan(
            clickableSpan2,
            14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        //设置点击事件必须的步骤
        tvPrivacy.movementMethod = LinkMovementMethod.getInstance()
        // A fully transparent link colour keeps the view's default link tint from showing, so the
        // text keeps the grey colour set in updateDrawState.
        tvPrivacy.setLinkTextColor(Color.parseColor("#00000000"))
        tvPrivacy.text = spanText
    }


    override fun onDenied(permissions: List<String>, never: Boolean) {
        super.onDenied(permissions, never)
        // A denied permission sends the user to SMS-code login; a granted one retries the number
        // lookup.
        showLoginCodeViews()
    }

    override fun onGranted(permissions: List<String>, all: Boolean) {
        super.onGranted(permissions, all)
        getPhoneInfo()
    }

    /**
     * 进入手机验证码登录
     */
    private fun showLoginCodeViews() {
        // LoginCodeAct is started first, and the SDK page and this activity are closed 500 ms
        // later, so the screen does not go empty while the new activity opens.
        onIntent(LoginCodeAct::class.java)
        //主动关闭授权页
        Handler().postDelayed({
            mAuthnHelper!!.quitAuthActivity()
            finish()
        }, 500)
    }

    //获取本机号码
    private fun getPhoneInfo() {
        mAuthnHelper!!.getPhoneInfo(
            Configs.BaseKey.LOGIN_APPID, Configs.BaseKey.LOGIN_APPKEY
        ) { event, jsonObject ->
            hideLoading()
            HHLog.e("一键登录获取本机号码：$event，result：$jsonObject")
            // optInt gives 0 when resultCode is missing, so only an explicit 103000 goes on to the
            // one-tap page; anything else, including 0, falls back to code login.
            val resultCode = jsonObject.optInt("resultCode")
            if (resultCode != 103000) {
                //跳转验证码登录页
                showLoginCodeViews()
            } else {
                loginPhoneAuth()
            }
        }
    }

    //一键登录-授权
    private fun loginPhoneAuth() {
        // The theme has to be set before loginAuth opens the page.
        initAuthActivityConfigs()

        mAuthnHelper!!.loginAuth(
            Configs.BaseKey.LOGIN_APPID, Configs.BaseKey.LOGIN_APPKEY
        ) { event, jsonObject ->
            HHLog.e("一键登录授权：$event，result：$jsonObject")
            val resultCode = jsonObject.optInt("resultCode")
            // 200020 closes the SDK page and this activity. 103000 passes the token to the server,
            // and any other code only shows the SDK's desc text and leaves the page open.
            when (resultCode) {
                200020 -> {
                    mAuthnHelper!!.quitAuthActivity()
                    finish()
                }
                103000 -> {
                    val token = jsonObject.optString("token")
                    loginCurtMobileAction(token)

                }
                else -> {
                    val desc = jsonObject.optString("desc")
                    showToast(desc)
                }
            }
        }
    }

    /**
     * ************************************** 微信授权登录接口 ***************************************************
     */
    //微信授权回调指令handler
    class LoginHandler(activity: LoginPhoneAct) : Handler() {
        /**
         * A weak reference lets a queued message arrive after the activity is gone without keeping
         * it in memory; the null check then drops the message.
         */
        private val mActivityRef: WeakReference<LoginPhoneAct> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val act = mActivityRef.get()
            if (act == null) {
                return
            }

            // The observer is removed before either branch runs, so each WeChat authorization tap
            // gets exactly one result, and a later tap registers it again. Values other than 166
            // and 167 are ignored and leave the observer registered.
            when (msg.what) {
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.wechatAuthSuccess()
                }

                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.wechatAuthError()
                }
            }
        }
    }

    /**
     * Property initializers run in declaration order, but the observer only reads mHandler when a
     * state change arrives, so declaring it first is safe.
     */
    private val mWechatAuthObserver = WechatAuthObserver(this)

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity,
     * normally the main thread, so handleMessage can touch the UI.
     */
    private val mHandler = LoginHandler(this)

    private class WechatAuthObserver(activity: LoginPhoneAct) : WechatObserver() {

        val mAct = activity

        override fun handleStateChange(data: Int) {
            // The raw state code becomes the message's what field, which moves handling onto the
            // handler's thread.
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    private fun loginWeChatAction() {
        showLoading("")
        // The observer must be added before authorizeByWechat, or the result could arrive with no
        // listener registered.
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        WechatHelper.getInstance().authorizeByWechat()
    }

    private fun wechatAuthError() {
        hideLoading()
        showToast("授权失败")
    }

    private fun wechatAuthSuccess() {
        // Logs the profile that WechatHelper stored in WechatInfoSPHelper; loginWXAction then
        // reads the same stored values as request parameters.
        HHLog.e("unionid :" + WechatInfoSPHelper.getWechatUnionid()) //获取微信用户唯一标识
        HHLog.e("wx_openid :" + WechatInfoSPHelper.getWechatOpenid()) //获取微信用户openid
        HHLog.e("nickname :" + WechatInfoSPHelper.getWechatUserNickname()) //获取微信用户昵称
        HHLog.e("wx_headimg :" + WechatInfoSPHelper.getWechatHeadimgurl()) //获取微信用户头像

        HHLog.e("sex :" + WechatInfoSPHelper.getWechatSex()) //获取微信用户性别
        HHLog.e("mobile :" + WechatInfoSPHelper.getWechatUserNickname())
        loginWXAction()
    }

    override fun onDestroy() {
        // Clearing the theme config and page-in listener stops the SDK helper from holding views
        // and callbacks built by this activity; removing the observer does the same for the
        // WechatHelper singleton.
        mAuthnHelper!!.setAuthThemeConfig(null)
        mAuthnHelper!!.setPageInListener(null)
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
        super.onDestroy()
    }

    /**
     * 根据移动返回的token 获取电话号码
     */
    private fun loginCurtMobileAction(token: String) {
        // A request with type "1" exchanges the SDK token for the phone number, which the server
        // returns as a string in "data".
        val httpParams = HttpParams()
        httpParams.put("type", "1")
        httpParams.put("mobile_token", token)
        onPostRequestAction(HttpUrls.USER_LOGIN_GET_MOBILE_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val mobile = jsonObject!!.optString("data")
                loginAction(mobile)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {
            }
        })
    }

    private fun loginAction(mobile: String) {
        val httpParams = HttpParams()
        // A request with type "2" logs in with the number that loginCurtMobileAction just
        // resolved.
        httpParams.put("type", "2")
        httpParams.put("mobile", mobile)
        onPostRequestAction(HttpUrls.USER_LOGIN_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val code = jsonObject!!.optInt("code")
                // Code 202 opens RegisterAct with the mobile number and type 2 and leaves this
                // activity open.
                if (code == 202) {
                    val bundle = Bundle()
                    bundle.putString("mobile", mobile)
                    bundle.putInt("type", 2)
                    onIntent(RegisterAct::class.java, bundle)
                } else {
                    // If data is missing, or uid or token is empty, the method returns after the
                    // toast and nothing is stored.
                    val data = jsonObject.optJSONObject("data") ?: return
                    if (data.optString("uid").isEmpty() || data.optString("token").isEmpty()) return
                    setUid(data.optString("uid"))
                    setToken(data.optString("token"))
                    // uid, token and the login flag are saved before TabAct starts, so the next
                    // screen already sees a logged-in state.
                    SPUtils.put(Configs.BaseKey.isLogin(), true)
                    closeAllactivity(LoginPhoneAct::class.java)
                    onIntent(TabAct::class.java)
                    //主动关闭授权页
                    Handler().postDelayed({
                        // The SDK page and this activity close 500 ms after TabAct starts, the
                        // same delay that showLoginCodeViews uses.
                        mAuthnHelper!!.quitAuthActivity()
                        finish()
                    }, 500)
                }
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 微信登录
     */
    private fun loginWXAction() {
        // The indicator is shown again because the WeChat callback path calls this method after
        // authorization has finished.
        showLoading("")
        val httpParams = HttpParams()
        httpParams.put("unionid", WechatInfoSPHelper.getWechatUnionid())
        httpParams.put("wx_openid", WechatInfoSPHelper.getWechatOpenid())
        httpParams.put("nickname", WechatInfoSPHelper.getWechatUserNickname())
        httpParams.put("wx_headimg", WechatInfoSPHelper.getWechatHeadimgurl())
        httpParams.put("sex", WechatInfoSPHelper.getWechatSex())
        onPostRequestAction(HttpUrls.USER_LOGIN_WX_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val code = jsonObject!!.optInt("code")
                //未绑定手机号
                if (code == 203) {
                    // verifyType 3 tells the bind-phone screen that the user arrived from WeChat
                    // login.
                    val bundle = Bundle()
                    bundle.putInt("verifyType", 3)
                    onIntent(LoginWeChatBindMoblieAct::class.java, bundle)
                } else if (code == 200) {
                    val data = jsonObject.optJSONObject("data")
                    setUid(data.optString("uid"))
                    setToken(data.optString("token"))
                    SPUtils.put(Configs.BaseKey.isLogin(), true)
                    onIntent(TabAct::class.java)
                    Handler().postDelayed({
                        finish()
                    }, 500)
                }
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {
            }
        })
    }

}
