/*
 * Runs a login-by-SMS-code screen for the phone number passed in the host activity's intent. When
 * data is first loaded it asks the server to send a code, and a success starts a 60-second resend
 * countdown. The countdown uses a shared TimingThread, with mEndTime updated by onStartLoading and
 * by the onLoading callback, and the resend label stays unclickable until the count reaches zero.
 * Submitting the code either opens registration (server code 202) or stores uid and token on the
 * host EmptyAct, marks the user as logged in and opens TabAct.
 */
package com.wt.friends.ui.user.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import androidx.core.os.bundleOf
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
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.EmptyAct
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.ui.user.act.RegisterAct
import com.wt.friends.utils.StringUtils
import com.wt.friends.weight.InputCodeView
import org.json.JSONObject

class CodeFragment: ProFragment(), TimingThread.ITimingThreadListener{

    /**
     * Created lazily on the first successful code request and reused for later resends. It is
     * stopped when the count reaches zero and again in onDestroy.
     */
    private var timingThread: TimingThread?=null
    /**
     * Seconds left on the resend countdown. It is set back to 60 when a countdown starts and when
     * one ends.
     */
    private var mEndTime = 60


    override fun getLayoutId(): Int {
        return R.layout.fragment_code
    }

    override fun initView() {
        setTitle("登录")
        setBackText("返回")
        setLineVisible(8)
    }

    override fun initListener() {
        // The checks run in this order so that each failure shows its own message: empty input,
        // then fewer than 6 characters, then the unchecked agreement box. Only when all three pass
        // is the login request sent.
        requireView().findViewById<MediumButton>(R.id.btn_login).setOnClickListener(View.OnClickListener {
            if (getEditCode().isEmpty()){
                showToast("请输入验证码")
                return@OnClickListener
            }

            if (getEditCode().length < 6){
                showToast("请输入正确的验证码")
                return@OnClickListener
            }

            if (!requireView().findViewById<CheckBox>(R.id.checkbox).isChecked){
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@OnClickListener
            }


            loginCodeAction()
        })


        // Tapping here requests a new code. onStartLoading and onLoading make this label
        // unclickable while the countdown runs, so a resend is only possible after it ends.
        requireView().findViewById<MediumTextView>(R.id.text_endtime).setOnClickListener {
            loadCodeAction()
        }


        requireView().findViewById<MediumTextView>(R.id.text_not_code).setOnClickListener {
            onIntent(WebViewAct::class.java, bundleOf("type" to 3))
        }

    }


    override fun initData() {

        // A code is requested as soon as the screen loads, so the first countdown starts without
        // any tap.
        loadCodeAction()



        val string = SpannableString("我已阅读并同意《用户协议》与《隐私政策》")
        // The span covers characters 7 up to 13 (exclusive) of the sentence, which is the first
        // bracketed title 《用户协议》.
        string.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                // The super call sets the default link colour, and the two lines below then
                // override it with blue text and no underline.
                super.updateDrawState(ds)
                ds.color= Color.parseColor("#2971ff")     //设置文字颜色
                ds.isUnderlineText = false      //去掉下划线
            }
            override fun onClick(widget: View) {
                onIntent(WebViewAct::class.java, bundleOf("type" to 1))
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        // The span covers characters 14 up to 20 (exclusive), which is the second bracketed title
        // 《隐私政策》.
        string.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color= Color.parseColor("#2971ff")     //设置文字颜色
                ds.isUnderlineText = false      //去掉下划线
            }
            override fun onClick(widget: View) {
                onIntent(WebViewAct::class.java, bundleOf("type" to 2))
            }
        }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        requireView().findViewById<MediumTextView>(R.id.text_agreement).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<MediumTextView>(R.id.text_agreement).setLinkTextColor(Color.parseColor("#00000000"))
        requireView().findViewById<MediumTextView>(R.id.text_agreement).setText(string)


    }



    private fun getPhoneNumber():String{
        // The host must be a ProAct whose intent has extras, otherwise the cast or the !! throws.
        // If the key is missing, an empty string is returned.
        return (context as ProAct).intent.extras!!.getString("phoneNumber","")
    }

    private fun getEditCode():String{
        return requireView().findViewById<InputCodeView>(R.id.input_code).text.toString()
    }



    private fun onStartLoading(){
        if (null== timingThread){
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }

        // Every start begins at 60, whatever value the previous countdown left behind.
        mEndTime = 60


        timingThread!!.startThread()

        requireView().findViewById<MediumTextView>(R.id.text_endtime).text = String.format(getString(R.string.login_code_endtime),"00:60")

        requireView().findViewById<MediumTextView>(R.id.text_endtime).setTextColor(Color.parseColor("#999999"))
        requireView().findViewById<MediumTextView>(R.id.text_endtime).isClickable = false
    }

    /**
     * Called by TimingThread on every 1000 ms tick. The current value is shown before it is
     * decremented.
     */
    override fun onLoading() {

        HHLog.w("倒计时："+mEndTime)

        var timeText = "00:" + mEndTime
        // Pads single-digit values, so 9 is shown as "00:09" rather than "00:9".
        if (mEndTime < 10){
             timeText = "00:0" + mEndTime
        }

        requireView().findViewById<MediumTextView>(R.id.text_endtime).text=String.format(getString(R.string.login_code_endtime),timeText)
        requireView().findViewById<MediumTextView>(R.id.text_endtime).isClickable = false
        // At zero the thread is stopped and the label turns into a clickable "重新发送" link. The
        // decrement below still runs, leaving 59, but the next onStartLoading sets the count back
        // to 60.
        if (mEndTime <=0 ){
            mEndTime = 60
            timingThread!!.stopThread()

            requireView().findViewById<MediumTextView>(R.id.text_endtime).isClickable = true
            requireView().findViewById<MediumTextView>(R.id.text_endtime).text="重新发送"
            requireView().findViewById<MediumTextView>(R.id.text_endtime).setTextColor(Color.parseColor("#2971FF"))
        }

        mEndTime--
    }



    private fun loadCodeAction(){
        val params = HttpParams()
        params.put("type", "1")
        params.put("mobile",getPhoneNumber())
        onPostRequestAction(HttpUrls.CODE_SEND_URL,params,object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Only a response with code 200 updates the masked-number hint and starts the
                // countdown. Any other code, or an error, leaves the screen unchanged.
                if (jsonObject!!.optInt("code")==200){
                    showToast(msg)
                    requireView().findViewById<MediumTextView>(R.id.text_phonenumber).text=String.format(getString(R.string.login_code_tips),StringUtils.PhoneNumberFormat(getPhoneNumber()))
                    onStartLoading()
                }
            }

            override fun onRequestFinish() {}

            override fun onRequestError(response: JSONObject?) {}

        })
    }


    private fun loginCodeAction(){
        val params = HttpParams()
        params.put("type", "1")
        params.put("mobile",getPhoneNumber())
        params.put("yzm",getEditCode())
        onPostRequestAction(HttpUrls.USER_LOGIN_URL,params,object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // This cast requires the host activity to be an EmptyAct.
                val act = context as EmptyAct
                // Code 202 sends the user to RegisterAct with the same mobile number and type 1.
                // The host is finished 500 ms later, after the new activity has been launched.
                if (jsonObject!!.optInt("code")==202){

                    onIntent(RegisterAct::class.java ,bundleOf("mobile" to getPhoneNumber(), "type" to 1))
                    Handler().postDelayed({
                        act.finish()
                    },500L)
                }else{
                    // Login is abandoned silently if data is missing or if uid or token is empty.
                    // In that case nothing is stored and no navigation happens.
                    val dataObj = jsonObject.optJSONObject("data") ?: return
                    val uid = dataObj.optString("uid")
                    val token = dataObj.optString("token")
                    if (uid.isEmpty() || token.isEmpty()) return

                    act.setUid(uid)

                    act.setToken(token)
                    SPUtils.put(Configs.BaseKey.isLogin(),true)
                    // Other activities are closed before TabAct is opened, and the host activity
                    // itself is finished after a 500 ms delay.
                    act.closeAllactivity(EmptyAct::class.java)
                    onIntent(TabAct::class.java)
                    Handler().postDelayed({
                        act.finish()
                    },500L)
                }

            }

            override fun onRequestFinish() {}

            override fun onRequestError(response: JSONObject?) {}

        })


    }



    override fun processLogic(savedInstanceState: Bundle?) {}



    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer ticks after the fragment is destroyed.
        if (null!= timingThread){
            timingThread!!.stopThread()
            mEndTime = 60
        }
    }

}
