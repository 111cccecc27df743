/*
 * Lets the user log in with a typed phone number, with one-tap login for the SIM's number through
 * GenAuthnHelper, or through WeChat authorization. The phone route validates the input and the
 * agreement checkbox, then hands the number to EmptyAct. The WeChat route registers
 * mWechatAuthObserver with WechatHelper, and each state change becomes a message on mHandler. On
 * the two handled states the observer is unregistered and either an error toast is shown or the
 * stored WeChat profile is posted to USER_LOGIN_WX_URL. A successful server login saves uid, token
 * and the login flag before opening TabAct.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.DigitsKeyListener
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.cmic.gen.sdk.auth.GenAuthnHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.EmptyAct
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.wxhelper.observable.WechatObserver
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import com.wt.friends.utils.wxhelper.utils.WechatInfoSPHelper
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * 登录页面
 */
class LoginCodeAct : ProAct() {

    /**
     * Created in initView; getPhoneInfo dereferences it with !!, so the one-tap path must not run
     * before initView.
     */
    private var mAuthnHelper: GenAuthnHelper? = null
    /**
     * Kept as a single instance because removal from WechatHelper must be given the same object
     * that was added.
     */
    private val mWechatAuthObserver = WechatAuthObserver(this@LoginCodeAct)
    /**
     * Built during construction, so the no-argument Handler binds to the looper of the thread that
     * creates the activity; observer callbacks pass through it before touching the UI.
     */
    private val mHandler: LoginHandler = LoginHandler(this@LoginCodeAct)

    override fun getLayoutId(): Int {
        return R.layout.act_login_code
    }

    override fun initView() {
        mAuthnHelper = GenAuthnHelper.getInstance(Apps.getApp())
        findViewById<MediumEditView>(R.id.edit_phone).keyListener = DigitsKeyListener.getInstance("0123456789")
        // The one-tap entry is hidden here, so its listener in initListener cannot be triggered
        // unless this visibility is changed.
        findViewById<MediumTextView>(R.id.text_login_phone).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<MediumButton>(R.id.btn_login).setOnClickListener(View.OnClickListener {
            // Checks run in order: empty, format via StringUtils.isPhone, then the agreement box.
            // The first failure shows a toast and stops.
            val editPhone = getEditPhone()
            if (editPhone.isEmpty()) {
                showToast("请输入手机号")
                return@OnClickListener
            }
            if (!StringUtils.isPhone(editPhone)) {
                showToast("请输入正确的手机号")
                return@OnClickListener
            }
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@OnClickListener
            }

            // Stored WeChat data is cleared before the phone flow starts, and the number is handed
            // to EmptyAct with showType 1.
            WechatInfoSPHelper.clearWechatPreferences()

            val bundle = Bundle()
            bundle.putInt("showType", 1)
            bundle.putString("phoneNumber", editPhone)
            onIntent(EmptyAct::class.java, bundle)
        })

        findViewById<MediumTextView>(R.id.text_login_phone).setOnClickListener {
            showLoading("")
            getPhoneInfo()
        }

        findViewById<ImageView>(R.id.img_login_wx).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@setOnClickListener
            }
            showLoading("")
            // The observer is registered before authorizeByWechat so that a state change reported
            // during authorization reaches it. It is removed again in LoginHandler or in
            // onDestroy.
            WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
            WechatHelper.getInstance().authorizeByWechat()
        }
    }

    override fun initData() {
        // Span offsets are character indices into this string: 7 to 13 covers 《用户协议》 and 14 to 20
        // covers 《隐私政策》 (end exclusive), so changing the text means updating both ranges.
        val builder = SpannableString("我已阅读并同意《用户协议》与《隐私政策》")
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The colour is set after super.updateDrawState, which overrides the link colour
                // that super applies.
                ds.color = Color.parseColor("#2971ff")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                // type 1 goes with the 《用户协议》 span and type 2 with the 《隐私政策》 span below.
                bundle.putInt("type", 1)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2971ff")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putInt("type", 2)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the ClickableSpan onClick handlers would not receive taps.
        findViewById<MediumTextView>(R.id.text_agreement).setMovementMethod(LinkMovementMethod.getInstance())
        findViewById<MediumTextView>(R.id.text_agreement).setLinkTextColor(Color.parseColor("#00000000"))
        findViewById<MediumTextView>(R.id.text_agreement).setText(builder)
    }

    private fun getEditPhone(): String {
        return findViewById<MediumEditView>(R.id.edit_phone).text.toString().trim()
    }

    //获取本机手机号码
    private fun getPhoneInfo() {
        mAuthnHelper!!.getPhoneInfo(Configs.BaseKey.LOGIN_APPID, Configs.BaseKey.LOGIN_APPKEY
        ) { code, result ->
            hideLoading()
            HHLog.e("一键登录获取本机号码：" + code + "，result：" + result)
            // Only resultCode 103000 leads on to LoginPhoneAct, and this screen finishes 500 ms
            // later. Any other code leaves the user here with a toast.
            if (result.optInt("resultCode") == 103000) {
                onIntent(LoginPhoneAct::class.java)
                Handler().postDelayed({ finish() }, 500)
            } else {
                showToast("无法识别sim卡或没有sim卡，请使用其他登录方式登录")
            }
        }
    }

    /**
     * 授权失败
     */
    private fun wechatAuthError() {
        hideLoading()
        showToast("授权失败")
    }

    /**
     * 授权成功
     */
    private fun wechatAuthSuccess() {
        // Logs the WeChat fields stored in preferences, then posts them to the server through
        // loginWXAction.
        HHLog.e("unionid :" +WechatInfoSPHelper.getWechatUnionid())
        HHLog.e("wx_openid :" +WechatInfoSPHelper.getWechatOpenid())
        HHLog.e("nickname :" +WechatInfoSPHelper.getWechatUserNickname())
        HHLog.e("wx_headimg :" +WechatInfoSPHelper.getWechatHeadimgurl())
        HHLog.e("sex :" +WechatInfoSPHelper.getWechatSex())

        HHLog.e("mobile :" + WechatInfoSPHelper.getWechatUserNickname())
        loginWXAction()
    }

    /**
     * 微信登录
     */
    private fun loginWXAction(){
        showLoading("")
        val params = HttpParams()
        params.put("unionid", WechatInfoSPHelper.getWechatUnionid())
        params.put("wx_openid", WechatInfoSPHelper.getWechatOpenid())
        params.put("nickname", WechatInfoSPHelper.getWechatUserNickname())
        params.put("wx_headimg", WechatInfoSPHelper.getWechatHeadimgurl())
        params.put("sex", WechatInfoSPHelper.getWechatSex())
        onPostRequestAction(HttpUrls.USER_LOGIN_WX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The server message is shown for every response code. Code 203 opens the
                // mobile-binding screen with verifyType 3 and keeps this screen open. Code 200
                // saves uid and token, sets the login flag, opens TabAct and finishes 500 ms
                // later. Other codes only show the toast.
                showToast(msg)
                when (jsonObject!!.optInt("code")) {
                    203 -> {
                        val bundle = Bundle()
                        bundle.putInt("verifyType", 3)
                        onIntent(LoginWeChatBindMoblieAct::class.java,bundle)
                    }
                    200 -> {
                        val dataObj = jsonObject.optJSONObject("data")
                        setUid(dataObj.optString("uid"))
                        setToken(dataObj.optString("token"))
                        SPUtils.put(Configs.BaseKey.isLogin(), true)
                        onIntent(TabAct::class.java)
                        Handler().postDelayed({ finish() }, 500)
                    }
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Turns each WechatHelper state change into a Message whose what is the state value, so
     * handling happens in LoginHandler rather than in the observer callback. It holds a strong
     * reference to the activity, which is why it is also removed in onDestroy.
     */
    private class WechatAuthObserver(activity: LoginCodeAct) : WechatObserver() {

        val mAct: LoginCodeAct = activity

        public override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    class LoginHandler(activity: LoginCodeAct) : Handler() {

        /**
         * The weak reference lets the activity be collected; a message arriving after that is
         * dropped at the null check.
         */
        private val mActivityRef: WeakReference<LoginCodeAct>

        init {
            mActivityRef = WeakReference<LoginCodeAct>(activity)
        }

        override fun handleMessage(msg: Message) {
            val act = mActivityRef.get() ?: return
            // Both handled states unregister the observer before reacting, so a repeated state
            // change has no further effect. Other values are ignored and leave the observer
            // registered.
            when (msg.what) {
                // 微信授权失败
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.wechatAuthError()
                }
                // 微信授权成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.wechatAuthSuccess()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers the case where authorization never reached a handled state, so the observer,
        // which references this activity, is not left registered.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }

}
