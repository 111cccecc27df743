/*
 * Runs the SMS-code step of a phone flow chosen by the verifyType extra. Type 1 requests a code as
 * the screen opens and, once the code is verified, hands over to UserMoblieNewAct. Type 2 expects
 * the code to have been sent already and binds the number through USER_BIND_WX_URL. Type 3 also
 * expects it sent, and submits stored WeChat profile data with the number to USER_LOGIN_WX_URL. A
 * TimingThread calls onLoading once a second to count the resend delay down from 60, and the
 * resend label stays unclickable until the count reaches zero. Every request goes through ProAct's
 * onPostRequestAction, and only the success callbacks act, because the error and finish callbacks
 * are all empty.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.wxhelper.utils.WechatInfoSPHelper
import com.wt.friends.weight.InputCodeView
import org.json.JSONObject

/**
 * Implements ITimingThreadListener so that the shared timingThread can call back onLoading on each
 * tick.
 */
class UserMoblieCodeAct : ProAct(), TimingThread.ITimingThreadListener {

    override fun initView() {
        setTitle("更换绑定手机号")
        setBackText("返回", Color.parseColor("#1A1D2C"))

        setLineVisible(View.GONE)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_mobile_code
    }

    override fun initListener() {
        findViewById<MediumButton>(R.id.btn_confirm).setOnClickListener {
            // Only emptiness and a minimum of six characters are checked here; any longer input
            // goes to the server, which decides whether it is valid.
            if (editCode.isEmpty()) {
                showToast("请输入验证码")
                return@setOnClickListener
            }
            if (editCode.length < 6) {
                showToast("请输入正确的验证码")
                return@setOnClickListener
            }
            onVerificationCodeAction()
        }

        // Resends with the same type as verifyType, through loadCodeAction; the label is clickable
        // only after a countdown has finished.
        findViewById<MediumTextView>(R.id.text_endtime).setOnClickListener {
            loadCodeAction()
        }

        // Opens WebViewAct with a type extra of 3; the page shown is decided by WebViewAct.
        findViewById<MediumTextView>(R.id.text_not_code).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 3);
            onIntent(WebViewAct::class.java, bundle)
        }
    }

    //停留在本页面时的倒计时
    private var timingThread: TimingThread? = null
    /**
     * Seconds left before a resend is allowed. onStartLoading resets it to 60 before every
     * countdown, and onLoading displays it and then decrements it.
     */
    private var mEndTime = 60

    override fun initData() {
        // Shadows the phoneNumber property with its display form from StringUtils, which is both
        // inserted into the tip string and searched for to place the colour span.
        val phoneNumber = StringUtils.PhoneNumberFormat(phoneNumber)
        val string = getString(R.string.login_code_tips)
        val format = String.format(string, phoneNumber)
        val startIndex = format.indexOf(phoneNumber)
        val endIndex = startIndex + phoneNumber.length + 1
        val ss = SpannableString(format)
        val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#2971FF"))
        ss.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        findViewById<MediumTextView>(R.id.text_phonenumber).movementMethod = LinkMovementMethod.getInstance()
        findViewById<MediumTextView>(R.id.text_phonenumber).setLinkTextColor(Color.parseColor("#00000000"))
        findViewById<MediumTextView>(R.id.text_phonenumber).text = ss
        // Type 1 asks the server for a code now. Types 2 and 3 only start the countdown and
        // request nothing, so the screen that opened them must already have sent the code;
        // UserMoblieNewAct does this for type 2. Other values do neither.
        when (verifyType) {
            1 -> {
                loadCodeAction()
            }
            2, 3 -> {
                onStartLoading()
            }
        }
    }

    private val phoneNumber: String
        get() {
            // Read from the launching intent on every access. The intent must carry an extras
            // bundle or the !! throws, while a missing key inside it gives an empty string.
            return intent?.extras?.getString("phoneNumber", "")!!
        }

    private val verifyType: Int
        get() {
            // Defaults to 1 when the key is absent; the same extras requirement applies as for
            // phoneNumber.
            return intent?.extras?.getInt("verifyType", 1)!!
        }

    private val editCode: String
        get() {
            // Read from InputCodeView on every access, so both validation and the verify request
            // see what is typed at that moment.
            return findViewById<InputCodeView>(R.id.input_code).text.toString()
        }

    //开始倒计时
    private fun onStartLoading() {
        // The thread and its listener are created only once and then reused for later resends.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)//1秒执行一次
            timingThread!!.setLoadListener(this)
        }
        // Resets to 60 before each start so that a resend gets the full wait, whatever value the
        // previous run stopped at.
        mEndTime = 60
        timingThread!!.startThread()
        findViewById<MediumTextView>(R.id.text_endtime).text = String.format(getString(R.string.login_code_endtime), "00:60")
        findViewById<MediumTextView>(R.id.text_endtime).setTextColor(Color.parseColor("#999999"))
        findViewById<MediumTextView>(R.id.text_endtime).isClickable = false
    }

    /**
     * Called on each tick. For example, with mEndTime at 7 the label shows 00:07. At 0 it shows
     * 00:00, and then the block below stops the thread and turns the label into a blue, clickable
     * 重新发送.
     */
    override fun onLoading() {
        HHLog.w("倒计时：$mEndTime")
        var mTime = "00:$mEndTime"
        if (mEndTime < 10) {
            mTime = "00:0$mEndTime"
        }
        findViewById<MediumTextView>(R.id.text_endtime).text = String.format(getString(R.string.login_code_endtime), mTime)
        findViewById<MediumTextView>(R.id.text_endtime).isClickable = false
        if (mEndTime <= 0) {
            mEndTime = 60
            timingThread!!.stopThread()
            findViewById<MediumTextView>(R.id.text_endtime).isClickable = true
            findViewById<MediumTextView>(R.id.text_endtime).text = "重新发送"
            findViewById<MediumTextView>(R.id.text_endtime).setTextColor(Color.parseColor("#2971FF"))
        }
        // Also runs after the stop branch, so the count left after a finished run is 59;
        // onStartLoading resets it before the next run.
        mEndTime--
    }

    /**加载验证码----------------------------------------------------------------------------**/

    private fun loadCodeAction() {
        val params = HttpParams()
        // The server's type field mirrors verifyType for values 1 to 3; any other value sends no
        // type at all.
        when (verifyType) {
            1 -> {
                params.put("type", 1)
            }
            2 -> {
                params.put("type", 2)
            }
            3 -> {
                params.put("type", 3)
            }
        }
        params.put("mobile", phoneNumber)
        onPostRequestAction(HttpUrls.CODE_SEND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                showToast(msg)
                // The message is toasted in every case, but the countdown starts only when the
                // response code is 200.
                if (jsonObject!!.optInt("code") == 200) {
                    onStartLoading()
                }
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }


    /**验证码校验----------------------------------------------------------------------------**/

    private fun onVerificationCodeAction() {
        val params = HttpParams()
        params.put("yzm", editCode)
        params.put("mobile", phoneNumber)
        onPostRequestAction(HttpUrls.CODE_VERIFICATION_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                // A null body also counts as failure, and the server message is shown.
                if (jsonObject?.optInt("code") != 200) {
                    showToast(msg)
                    return
                }
                // Type 1 opens UserMoblieNewAct and closes this screen one second later, type 2
                // binds the number, and type 3 logs in with WeChat.
                when (verifyType) {
                    1 -> {
                        showToast(msg)
                        onIntent(UserMoblieNewAct::class.java)
                        Handler().postDelayed({
                            finish()
                        }, 1000)
                    }
                    2 -> {
                        onBindNewPhoneAction()
                    }
                    3 -> {
                        loginWXAction()
                    }
                }
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    /**绑定新手机号----------------------------------------------------------------------------**/

    private fun onBindNewPhoneAction() {
        val map = HttpParams()
        // uid and token are the session values held by ProAct; the request carries type 1 whatever
        // verifyType is.
        map.put("uid", uid)
        map.put("token", token)
        map.put("mobile", phoneNumber)
        map.put("type", 1)
        onPostRequestAction(HttpUrls.USER_BIND_WX_URL, map, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                // Closes UserMoblieNewAct and UserAccountSecurityAct at once and this screen one
                // second later, so the whole change-number flow is left in one step.
                showToast(msg)
                closeActivity(UserMoblieNewAct::class.java)
                closeActivity(UserAccountSecurityAct::class.java)
                Handler().postDelayed({
                    finish()
                }, 1000)
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    /**微信登录----------------------------------------------------------------------------**/

    private fun loginWXAction() = run {
        // Sends the WeChat profile stored by WechatInfoSPHelper together with the verified number.
        showLoading("")
        val params = HttpParams()
        params.put("unionid", WechatInfoSPHelper.getWechatUnionid())
        params.put("wx_openid", WechatInfoSPHelper.getWechatOpenid())
        params.put("nickname", WechatInfoSPHelper.getWechatUserNickname())
        params.put("wx_headimg", WechatInfoSPHelper.getWechatHeadimgurl())
        params.put("sex", WechatInfoSPHelper.getWechatSex())
        params.put("mobile", phoneNumber)
        onPostRequestAction(HttpUrls.USER_LOGIN_WX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                showToast(msg)

                // Code 202 closes LoginWeChatBindMoblieAct and passes the number on to RegisterAct
                // with type 1. Code 200 saves the returned uid and token, records the logged-in
                // flag and opens TabAct. Both close this screen after 500 ms, and any other code
                // only shows the toast.
                when (jsonObject!!.optInt("code")) {
                    202 -> {
                        closeActivity(LoginWeChatBindMoblieAct::class.java)
                        val bundle = Bundle()
                        bundle.putString("mobile", phoneNumber)
                        bundle.putInt("type", 1);
                        onIntent(RegisterAct::class.java, bundle)
                        Handler().postDelayed({
                            finish()
                        }, 500)
                    }
                    200 -> {
                        val data = jsonObject.optJSONObject("data")
                        uid = data.optString("uid")
                        token = data.optString("token")
                        SPUtils.put(Configs.BaseKey.isLogin(), true)//记录登录状态
                        onIntent(TabAct::class.java)
                        Handler().postDelayed({
                            finish()
                        }, 500)
                    }
                }
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }


    /**
     * Stopping the thread here keeps ticks from updating the views of a destroyed screen. The step
     * is skipped when no countdown was ever started.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (timingThread != null) {
            timingThread!!.stopThread()
            mEndTime = 60
        }
    }
}
