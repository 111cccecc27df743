/*
 * Shows a circle's daily sign-in page. On start it posts uid, token and the circle id from the
 * launching intent to the sign-info endpoint, and setCircleSignInfo fills the header, sign button,
 * streak and a three-row task list from the reply's data object. The scroll content stays hidden
 * until the first reply is bound. Tapping the sign button posts the sign request; on success the
 * page reloads the info and sends a circle refresh broadcast. mCircleDataObj is the state they
 * share: each info reply writes it, and the sign button's click handler reads it.
 */
package com.wt.friends.ui.circle.act

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.user.act.UserIntegralAct
import com.wt.friends.utils.dialog.CircleGradeInfoDialog
import com.wt.friends.utils.dialog.SignFullDialog
import com.wt.friends.utils.dialog.SignSuccessDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.friends.weight.HorizontalProgressView

import org.json.JSONException
import org.json.JSONObject

class CircleSignAct : ProAct() {

    /**
     * Circle section of the last sign-info reply; null until the first reply arrives, and replaced
     * on each reload.
     */
    var mCircleDataObj: JSONObject? = null
    /**
     * Created in initRecyclerView, then filled with the rows that setCircleSignInfo builds.
     */
    var mTaskAdapter: TaskAdapter? = null

    override fun initView() {
        findViewById<LinearLayout>(R.id.linear_tool).setPadding(0, getStatusBarHeight(), 0, 0)
        initRecyclerView()
        // Kept hidden until setCircleSignInfo makes it visible after a successful info reply.
        findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.GONE
        findViewById<HorizontalProgressView>(R.id.progressView).setProgressColor(Color.parseColor("#FFFFFF"))
        findViewById<HorizontalProgressView>(R.id.progressView).setProgressBgColor(Color.parseColor("#679AFF"))
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener {
            finish()
        }
        findViewById<MediumTextView>(R.id.textGradeInfo).setOnClickListener {
            loadCircleGradeInfoAction()
        }
        findViewById<MediumTextView>(R.id.text_sign).setOnClickListener {
            // Reads is_sign from the circle object of the last reply; a value of 1 shows the
            // already-signed toast and sends no request.
            if (mCircleDataObj!!.optInt("is_sign") == 1) {
                showToast("今日已签到")
                return@setOnClickListener
            }
            onSignAction()
        }
    }

    override fun initData() {
        // The loading indicator goes up before the first request, and the content is revealed only
        // once setCircleSignInfo has bound the reply.
        showLoading("")
        loadCircleSignInfoAction()
    }

    fun initRecyclerView() {
        // The list sits inside the NestedScrollView, so its own nested scrolling is turned off and
        // the outer view does the scrolling.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false

        // 12dp converted to pixels, used as the last two spacing values of
        // LinearSpacingItemDecoration.
        val space = Apps.dp2px(12f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(0, 0, space, space))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mTaskAdapter = TaskAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        mTaskAdapter!!.setOnItemChildClickListener { parent, itemView, position ->

        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mTaskAdapter
    }

    /**
     * Binds each task row from a JSONObject carrying the keys resId, title and progress that
     * setCircleSignInfo puts in.
     */
    class TaskAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_sign) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(2131231209)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            // resId holds a drawable resource id stored as an int; optInt yields 0 when the key is
            // missing.
            helper.getImageView(R.id.img_icon).setImageResource(model.optInt("resId"))
            helper.setText(R.id.text_title, model.optString("title"))
            // The action text is hidden, so the text set on it just below does not show.
            helper.setVisibility(R.id.text_action, View.GONE)
            helper.setText(R.id.text_action, "积分+" + model.optString(""))
            helper.setText(R.id.text_progress, model.optString("progress"))
        }
    }

    @Throws(JSONException::class)
    private fun setCircleSignInfo(dataObj: JSONObject) {
        // Stored in the field so the sign button's click handler can check is_sign later.
        mCircleDataObj = dataObj.optJSONObject("circle")
        // 圈子头像
        ImageUtil.getInstance().loadImage(getContext(), findViewById<ImageView>(R.id.img_header), mCircleDataObj!!.optString("img"))
        // 圈子标题
        findViewById<MediumTextView>(R.id.text_title).text = mCircleDataObj!!.optString("title")
        // 创建时间
        findViewById<MediumTextView>(R.id.text_create_time).text = "建圈时间：${mCircleDataObj!!.optString("create_time")}"
        // 圈子等级
        findViewById<MediumTextView>(R.id.text_grade).text = "圈子等级：Lv.${mCircleDataObj!!.optString("grade")}"
        // 签到信息
        val signObj = dataObj.optJSONObject("user")
        // is_sign 0 means not signed yet, so the orange button is enabled; any other value
        // disables it and gives it the grey background.
        if (signObj.optInt("is_sign") == 0) {
            findViewById<MediumTextView>(R.id.text_sign).text = "立即签到"
            findViewById<MediumTextView>(R.id.text_sign).isEnabled = true
            findViewById<MediumTextView>(R.id.text_sign).setBackgroundResource(R.drawable.base_circle_fill_ff9600_shape)
        } else {
            findViewById<MediumTextView>(R.id.text_sign).text = "已签到"
            findViewById<MediumTextView>(R.id.text_sign).isEnabled = false
            findViewById<MediumTextView>(R.id.text_sign).setBackgroundResource(R.drawable.base_circle_fill_c4c4c4)
        }
        // 积分信息
        val mScore = signObj.optInt("score")
        // score is the current count and total_score the maximum of the progress view; for
        // example, score 30 with total_score 100 fills 30 of 100, but the view and the
        // remaining-points text are hidden right after.
        val mCircleScore = signObj.optInt("total_score")
        val mSurplusNum = signObj.optInt("surplus")
        findViewById<HorizontalProgressView>(R.id.progressView).setMaxCount(mCircleScore)
        findViewById<HorizontalProgressView>(R.id.progressView).setCurrentCount(mScore)
        findViewById<MediumTextView>(R.id.text_score).text = "还差${mSurplusNum}积分领取奖励"
        findViewById<HorizontalProgressView>(R.id.progressView).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_score).visibility = View.GONE
        // 圈子连续签到天数
        val dayNum = signObj.optInt("sign_day")
        findViewById<MediumTextView>(R.id.text_day_num).text = dayNum.toString()
        // 圈子等级任务数据
        val circleGradeObj = dataObj.optJSONObject("circle_grade")
        // Rows are added in a fixed order: member count, post count, sign count. Each progress
        // string is the circle's current value over the grade's target, so user_num 8 in circle
        // and 20 in circle_grade gives "8/20".
        val taskList = ArrayList<JSONObject>()
        // 圈子人数
        val task3Obj = JSONObject()
        task3Obj.put("title", "圈子人数")
        task3Obj.put("resId", R.mipmap.pic_circle_task_count_icon)
        task3Obj.put("progress", mCircleDataObj!!.optString("user_num") + "/" + circleGradeObj.optString("user_num"))
        taskList.add(task3Obj)
        // 发帖数量
        val task2Obj = JSONObject()
        task2Obj.put("title", "发帖数量")
        task2Obj.put("resId", R.mipmap.pic_circle_task_dynamic_count_icon)
        task2Obj.put("progress", mCircleDataObj!!.optString("dynamic_num") + "/" + circleGradeObj.optString("dynamic_num"))
        taskList.add(task2Obj)
        // 签到数量
        val taskObj = JSONObject()
        taskObj.put("title", "签到数量")
        taskObj.put("resId", R.mipmap.pic_circle_task_sign_count_icon)
        taskObj.put("progress", mCircleDataObj!!.optString("sign_num") + "/" + circleGradeObj.optString("sign_num"))
        taskList.add(taskObj)
        // setData replaces the adapter's rows, so a reload after signing rebuilds the three rows
        // instead of appending more.
        mTaskAdapter!!.setData(taskList)
        findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
    }

    /**
     * 加载签到数据
     */
    private fun loadCircleSignInfoAction() {
        // The sign request sends the same three parameters.
        val httpParams = HttpParams()
        httpParams.put("uid", getUid())
        httpParams.put("token", getToken())
        httpParams.put("circle_id", getCircleId())
        onPostRequestAction(HttpUrls.CIRCLE_SIGN_INFO_URL, httpParams, object : IRequestCallback {
            @Throws(JSONException::class)
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Only the data object is passed on; setCircleSignInfo reads its circle, user and
                // circle_grade children.
                setCircleSignInfo(jsonObject!!.optJSONObject("data"))
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 圈子签到
     */
    private fun onSignAction() {
        showLoading("")
        val httpParams = HttpParams()
        httpParams.put("uid", getUid())
        httpParams.put("token", getToken())
        httpParams.put("circle_id", getCircleId())
        onPostRequestAction(HttpUrls.CIRCLE_SIGN_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Shows the server message, then refetches the info so setCircleSignInfo rebuilds
                // the button state and counts.
                showToast(msg)
                /**
                 * 签到成功刷新页面
                 */
                loadCircleSignInfoAction()
                sendRefreshCircleBroadcast()
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun loadCircleGradeInfoAction() {
        showLoading("")
        // Sent with no parameters; the whole reply object, not its data field, goes to the dialog.
        val httpParams = HttpParams()
        onPostRequestAction(HttpUrls.CIRCLE_GRADE_INFO_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showCircleGradeInfoDailog(jsonObject!!)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun showSignSuccessDialog() {
        // Today's date in month-day form, handed to the dialog after it is shown.
        val date = getCurrentDateFormat("MM月dd日")
        val dialog = SignSuccessDialog(this, object : SignSuccessDialog.OnClick {
            override fun click(v: View?) {
                when (v!!.id) {
                    R.id.image_change -> {
                        // The image_change button opens UserIntegralAct with position 2 as an
                        // extra.
                        val intent = Intent(this@CircleSignAct, UserIntegralAct::class.java)
                        intent.putExtra("position", 2)
                        startActivity(intent)
                    }
                }
            }
        })
        dialog.show()
        dialog.setSignData(date)
    }

    private fun showSignFullDialog() {
        val dialog = SignFullDialog(this, object : SignFullDialog.OnClick {
            override fun click(v: View?) {
                when (v!!.id) {
                    R.id.image_change -> {

                    }
                }
            }
        })
        dialog.show()
    }

    /**
     * As with the other dialogs, show() is called first and the content is set after it is
     * displayed.
     */
    private fun showCircleGradeInfoDailog(obj: JSONObject) {
        val dialog = CircleGradeInfoDialog(this, object : CircleGradeInfoDialog.OnClick {
            override fun click(v: View) {

            }
        })
        dialog.show()
        dialog.setCircleGradeInfo(obj)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_circle_sign
    }

    private fun getCircleId(): String {
        // Reads circleId from the launching intent's extras, falling back to an empty string when
        // the key is absent; the info and sign requests both use it.
        return intent.extras!!.getString("circleId", "")
    }
}
