/*
 * Runs the daily check-in screen. initData writes today's month and day, then fetches the sign-in
 * state. setUserSignInfo uses the response to fill the greeting, the sign button, the points bar
 * and a seven-column grid, and caches the user object in mUserDataObj. A tap on the sign button
 * reads that cached object to refuse a second sign-in. Otherwise it posts the sign request, shows
 * either the full-streak or the success dialog, and reloads the state so the screen refreshes. The
 * button does nothing until the first load has stored mUserDataObj.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.home.adapter.SignAdapter
import com.wt.friends.ui.user.act.UserIntegralAct
import com.wt.friends.utils.dialog.SignFullDialog
import com.wt.friends.utils.dialog.SignSuccessDialog

import java.util.Calendar

import kotlinx.android.synthetic.main.act_sign.*

import org.json.JSONObject

// 签到
class SignAct : ProAct() {

    /**
     * The "user" object from the last sign-info response. It stays null until the first load
     * succeeds, and both the button and the sign callback read it.
     */
    var mUserDataObj: JSONObject? = null // 用户信息
    var mSignAdapter: SignAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_sign
    }

    override fun initView() {
        linear_tool.setPadding(0, getStatusBarHeight(), 0, 0)
        initRecyclerView()
        progressView.setProgressColor(Color.parseColor("#FFFFFF"))
        progressView.setProgressBgColor(Color.parseColor("#679AFF"))
    }

    override fun initListener() {
        linear_back.setOnClickListener {
            finish()
        }

        text_sign.setOnClickListener {
            // Taps are ignored until a sign-info load has filled mUserDataObj.
            val userObj = mUserDataObj ?: return@setOnClickListener
            // Checks the cached state, which changes only after the next reload finishes.
            if (userObj.optInt("is_sign") == 1) {
                showToast("今日已签到")
                return@setOnClickListener
            }

            onSignAction()
        }
    }

    override fun initData() {
        val instance = Calendar.getInstance()
        // Calendar.MONTH counts from zero, so May comes back as 4 and the label adds one to show
        // "5月".
        val month = instance.get(Calendar.MONTH)
        val day = instance.get(Calendar.DAY_OF_MONTH)

        text_month.text = "${month + 1}月"
        text_day.text = "${day}日"

        showLoading("")
        loadUserSignInfoAction()
    }

    fun initRecyclerView() {
        // Seven columns put each run of seven sign entries on one row.
        recyclerView.layoutManager = GridLayoutManager(getContext(), 7)
        mSignAdapter = SignAdapter(recyclerView)
        mSignAdapter!!.setOnItemChildClickListener { _, _, _ ->

        }
        recyclerView.adapter = mSignAdapter
    }

    // 签到成功
    private fun showSignSuccessDialog() {
        // The pattern yields a zero-padded month and day, for example "05月03日" on the third of
        // May.
        val currentDateFormat = getCurrentDateFormat("MM月dd日")
        SignSuccessDialog(this, object : SignSuccessDialog.OnClick {
            override fun click(view: View?) {
                // Only a tap on image_change acts: it opens the points screen with position 2.
                when (view!!.id) {
                    R.id.image_change -> {
                        val intent = Intent(this@SignAct, UserIntegralAct::class.java)
                        intent.putExtra("position", 2)
                        startActivity(intent)
                    }
                }
            }
        }).run {
            show()
            setSignData(currentDateFormat)
        }
    }

    // 签到满
    private fun showSignFullDialog() {
        SignFullDialog(this, object : SignFullDialog.OnClick {
            override fun click(view: View?) {
                when (view!!.id) {
                    R.id.image_open -> {
                        val bundle = Bundle()
                        bundle.putString("loadContent", HttpUrls.SIGN_LUCK_DRAW_URL)
                        onIntent(SignLuckDrawAct::class.java, bundle)
                    }
                }
            }
        }).show()
    }

    /**
     * Fills the header and button from data.user and the grid from data.sign. Any is_sign other
     * than 0 gives the grey, disabled "已签到" state.
     */
    private fun setUserSignInfo(dataObj: JSONObject) {
        val userObj = dataObj.optJSONObject("user")
        mUserDataObj = userObj
        text_user_name.text = "Hi！${userObj.optString("nickname")}"

        if (userObj.optInt("is_sign") == 0) {
            text_status.text = "今天您还没有完成签到！"
            text_sign.text = "立即签到"
            text_sign.isEnabled = true
            text_sign.setBackgroundResource(R.drawable.base_circle_fill_ff9600_shape)
        } else {
            text_status.text = "今天您已经完成签到！"
            text_sign.text = "已签到"
            text_sign.isEnabled = false
            text_sign.setBackgroundResource(R.drawable.base_circle_fill_c4c4c4)
        }

        val score = userObj.optInt("score")
        val totalScore = userObj.optInt("total_score")
        val surplus = userObj.optInt("surplus")
        text_now_score.text = "当前积分：$score"
        // The bar's maximum is total_score and its fill is score. The text shows surplus exactly
        // as the server sends it, not a difference the client computes.
        progressView.setMaxCount(totalScore)
        progressView.setCurrentCount(score)
        text_score.text = "还差${surplus}积分领取奖励"

        val signDay = userObj.optInt("sign_day")
        text_day_num.text = signDay.toString()

        // Copies each entry of the sign array into a new list, which replaces the adapter's data.
        val array = dataObj.optJSONArray("sign")
        val dataList = ArrayList<JSONObject>()
        for (i in 0 until array.length()) {
            dataList.add(array.optJSONObject(i))
        }
        mSignAdapter!!.setData(dataList)
    }

    // 获取用户签到信息
    private fun loadUserSignInfoAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.SIGN_NAME_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                setUserSignInfo(dataObj)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    // 执行签到
    private fun onSignAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.SIGN_SET_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // sign_day comes from the state cached before this sign-in. If it reads 6, this
                // sign-in completes the streak, so the draw dialog opens instead of the success
                // dialog.
                if (mUserDataObj!!.optInt("sign_day") == 6) { // 签到满
                    showSignFullDialog()
                } else { // 否则弹出签到成功对话框
                    showSignSuccessDialog()
                }
                // The reload refreshes mUserDataObj and the button. A later tap then meets is_sign
                // 1 and gets the toast.
                loadUserSignInfoAction()
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

}
