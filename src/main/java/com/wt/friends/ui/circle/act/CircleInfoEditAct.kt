package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Handler
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import org.json.JSONObject

/**
 * Activity for editing a circle's title and notice; both fields are prefilled from intent extras,
 * and the edit is sent together with the circle id taken from the same extras.
 */
class CircleInfoEditAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_circle_info_edit
    }

    override fun initView() {
        setTitle("编辑圈子信息")
        setBackText("返回", Color.parseColor("#1A1D2C"))
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_confirm).setOnClickListener {
            // Both inputs are trimmed and must be non-empty; if either is empty, a toast is shown
            // and no request is made.
            val title = findViewById<MediumEditView>(R.id.edit_title).text.toString().trim()
            if (title.isEmpty()) {
                showToast("请输入圈子名称")
                return@setOnClickListener
            }

            val notice = findViewById<MediumEditView>(R.id.edit_notice).text.toString().trim()
            if (notice.isEmpty()) {
                showToast("请输入圈子公告")
                return@setOnClickListener
            }

            editCircleAction(title, notice)
        }
    }

    override fun initData() {
        findViewById<MediumEditView>(R.id.edit_title).setText(getCircleTitle())
        // The remaining edit count comes from the "circleTitleEditCount" extra and defaults to 0
        // when that key is absent, so a missing count blocks title typing below.
        val count = getCircleTitleEditCount()
        findViewById<MediumTextView>(R.id.text_tips).setText("注意：圈子名称一年仅能修改一次\n当前可以修改次数：${count}次")
        findViewById<MediumEditView>(R.id.edit_notice).setText(getCircleNotice())
        // A count of 0 or less only makes the title field non-focusable; its prefilled text stays,
        // so it equals the original title and editCircleAction leaves it out.
        if (count <= 0) {
            findViewById<MediumEditView>(R.id.edit_title).isFocusable = false
        }
    }

    /*圈子·ID*/
    private fun getCircleId(): String {
        // The extras bundle is force-unwrapped, so starting this activity with no extras throws; a
        // missing key yields "".
        return intent.extras!!.getString("circleId", "")
    }

    /*圈子·标题*/
    private fun getCircleTitle(): String {
        return intent.extras!!.getString("circleTitle", "")
    }

    /*圈子标题·修改次数*/
    private fun getCircleTitleEditCount(): Int {
        return intent.extras!!.getInt("circleTitleEditCount", 0)
    }

    /*圈子·公告*/
    private fun getCircleNotice(): String {
        return intent.extras!!.getString("circleNotice", "")
    }

    /*编辑圈子信息*/
    private fun editCircleAction(title: String, notice: String) {
        //参数
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("id", getCircleId())
        // Only changed fields are sent; for example, original title "A" and trimmed input "A" add
        // no title parameter, while uid, token and id are always sent.
        if (title.isNotEmpty() && title != getCircleTitle()) {
            params.put("title", title)
        }
        if (notice.isNotEmpty() && notice != getCircleNotice()) {
            params.put("content", notice)
        }
        onPostRequestAction(HttpUrls.CIRCLE_CREATE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {
                showToast(msg)
                sendRefreshCircleBroadcast()
                // After the toast and the refresh broadcast, the result code 7777 is set and the
                // activity closes, with a 500 ms delay.
                Handler().postDelayed({
                    setResult(7777)
                    finish()
                }, 500)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }
}
