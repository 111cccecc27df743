/*
 * Collects the new phone number for a number change and requests a code for it. The field accepts
 * digits only, and the confirm button needs at least 11 of them before loadCodeAction sends type 2
 * with that number to CODE_SEND_URL. On a 200 response it opens UserMoblieCodeAct with verifyType
 * 2 and the number. That screen then only starts the countdown, binds the number once the code is
 * verified, and closes this screen when binding succeeds.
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

class UserMoblieNewAct : ProAct() {

    override fun initView() {
        setTitle("更换绑定手机号")
        setBackText("返回", Color.parseColor("#1A1D2C"))

        setLineVisible(View.GONE)

        // Restricts typed input to the digits 0 to 9, so the length check below counts only
        // digits.
        findViewById<MediumEditView>(R.id.edit_mobile).keyListener = DigitsKeyListener.getInstance("0123456789")
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_mobile_new
    }

    override fun initListener() {
        findViewById<MediumButton>(R.id.btn_confirm).setOnClickListener {
            val editMobile = editMobile
            if (editMobile.isNullOrEmpty()) {
                showToast("请输入手机号码")
                return@setOnClickListener
            }
            // Only a lower bound is checked; longer input is sent to the server as typed.
            if (editMobile.length < 11) {
                showToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            loadCodeAction()
        }
    }

    override fun initData() {

    }

    private fun getPhoneNumber(): String {
        return intent?.extras?.getString("phoneNumber", "")!!
    }

    private fun getVerifyType(): Int {
        return intent?.extras?.getInt("verifyType", 1)!!
    }

    private val editMobile: String
        get() {
            return findViewById<MediumEditView>(R.id.edit_mobile).text.toString()
        }

    /**加载验证码----------------------------------------------------------------------------**/

    private fun loadCodeAction() {
        val params = HttpParams()
        params.put("type", 2)
        // Read once into a local, so edits to the field while the request is pending do not change
        // the number that is forwarded.
        val mobile = editMobile
        params.put("mobile", mobile)
        onPostRequestAction(HttpUrls.CODE_SEND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                showToast(msg)
                if (jsonObject!!.optInt("code") == 200) {
                    val bundle = Bundle()
                    bundle.putInt("verifyType", 2)
                    // The number passed on is the one the code was sent to.
                    bundle.putString("phoneNumber", mobile)
                    onIntent(UserMoblieCodeAct::class.java, bundle)
                }
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }
}
