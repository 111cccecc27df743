/*
 * Collects a phone number to bind after a WeChat login and asks the server to send a verification
 * code to it. The confirm button checks the typed number, then loadCodeAction posts it with type
 * 3. When the response code is 200, the flow moves on to UserMoblieCodeAct with the number and
 * verifyType 3. The number is read from the edit field each time, so nothing is kept between taps.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.View
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import org.json.JSONObject

class LoginWeChatBindMoblieAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_user_mobile_new
    }

    override fun initView() {
        setTitle("绑定手机号")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        setLineVisible(View.GONE)

        // Only the keys 0 to 9 are accepted. This means the length check in initListener is in
        // effect counting digits.
        findViewById<MediumEditView>(R.id.edit_mobile).keyListener = DigitsKeyListener.getInstance("0123456789")
    }

    override fun initData() {
    }

    override fun initListener() {
        findViewById<MediumButton>(R.id.btn_confirm).setOnClickListener(View.OnClickListener {
            val mobile = getEditMobile()
            if (mobile.isEmpty()) {
                showToast("请输入手机号码")
                return@OnClickListener
            }
            // This is only a lower bound. Ten digits such as "1380013800" are rejected, while 11
            // or more digits pass and request a code.
            if (mobile.length < 11) {
                showToast("请输入正确的手机号码")
                return@OnClickListener
            }
            loadCodeAction()
        })
    }

    private fun getEditMobile(): String {
        return findViewById<MediumEditView>(R.id.edit_mobile).text.toString()
    }

    /**
     * The mobile value captured here is reused in the success callback. The next screen therefore
     * gets the number exactly as it was sent.
     */
    private fun loadCodeAction() {
        val params = HttpParams()
        params.put("type", 3)
        val mobile = getEditMobile()
        params.put("mobile", mobile)
        onPostRequestAction(HttpUrls.CODE_SEND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The server message is shown on every success callback, whatever its code. Only
                // code 200 goes on to the next screen.
                showToast(msg)
                if (jsonObject!!.optInt("code") == 200) {
                    val bundle = Bundle()
                    bundle.putInt("verifyType", 3)
                    // The number passed on is the one the code was sent to.
                    bundle.putString("phoneNumber", mobile)
                    onIntent(UserMoblieCodeAct::class.java, bundle)
                }
            }

            // On an error or when the request finishes, nothing is done, so the user stays on this
            // screen and can tap confirm again.
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
