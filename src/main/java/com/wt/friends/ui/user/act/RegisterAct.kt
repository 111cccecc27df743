/*
 * Registration form that gathers a nickname, a birthday picked from a bottom date dialog, and a
 * sex chosen from two toggles. The next button checks all three and then posts them to
 * USER_LOGIN_URL. The post also carries mobile and type from the intent extras, plus any WeChat
 * ids stored earlier. On code 200 it opens RegisterCircleAct, saves uid and token, sets the login
 * flag and finishes shortly after. mSex and the lazily built date picker are the state that the
 * listeners share with registerAction.
 */
package com.wt.friends.ui.user.act

import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.BasePickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.wxhelper.utils.WechatInfoSPHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class RegisterAct : ProAct() {

    /**
     * This is built on the first birthday tap and reused afterwards. Its select listener is what
     * fills text_birthday.
     */
    var pvStartDateView: TimePickerView? = null
    /**
     * Holds the last picked date. The request sends the text of text_birthday, not this value.
     */
    var mStartDate: Date? = null
    /**
     * The value is -1 until a choice is made, 1 after tapping man_layout and 2 after tapping
     * woman_layout. The next button refuses to submit while it is -1.
     */
    var mSex: Int = -1

    override fun getLayoutId(): Int {
        return R.layout.act_register
    }

    override fun initView() {
        setTitle("注册信息")
        setBackText("返回")

        // At the start both check images are hidden and both text labels are shown, which matches
        // mSex being -1.
        findViewById<ImageView>(R.id.img_choose_man).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_man_choose).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_choose_woman).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_woman_choose).visibility = View.VISIBLE

        // The clear button starts hidden. afterTextChanged keeps it in step with the field
        // afterwards.
        findViewById<LinearLayout>(R.id.close_nickname_layout).visibility = View.GONE
    }

    override fun initData() {
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.close_nickname_layout).setOnClickListener {
            findViewById<MediumEditView>(R.id.edit_nickname).setText("")
        }
        findViewById<MediumEditView>(R.id.edit_nickname).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The field is read again instead of using s. Any character, even a space, shows
                // the clear button, and only an empty field hides it.
                if (findViewById<MediumEditView>(R.id.edit_nickname).text.toString().length == 0) {
                    findViewById<LinearLayout>(R.id.close_nickname_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.close_nickname_layout).visibility = View.VISIBLE
                }
            }
        })
        findViewById<MediumTextView>(R.id.text_birthday).setOnClickListener(View.OnClickListener {
            // Later taps show the same picker again. Its allowed range still ends at the time it
            // was first built.
            if (pvStartDateView == null) {
                showBirthdayDateDialog()
            } else {
                pvStartDateView!!.show()
            }
        })
        findViewById<RelativeLayout>(R.id.man_layout).setOnClickListener {
            // Each toggle sets its own side as chosen and resets the other side's views, so only
            // one appears selected.
            mSex = 1
            findViewById<ImageView>(R.id.img_choose_man).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_man_choose).visibility = View.GONE
            findViewById<ImageView>(R.id.img_choose_woman).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_woman_choose).visibility = View.VISIBLE
        }
        findViewById<RelativeLayout>(R.id.woman_layout).setOnClickListener {
            mSex = 2
            findViewById<ImageView>(R.id.img_choose_man).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_man_choose).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_choose_woman).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_woman_choose).visibility = View.GONE
        }
        findViewById<MediumButton>(R.id.btn_next).setOnClickListener(View.OnClickListener {
            // The checks run in order: nickname, then birthday, then sex. The first failure shows
            // a toast and stops. Trimming rejects a nickname made only of spaces.
            if (findViewById<MediumEditView>(R.id.edit_nickname).text.toString().trim().length == 0) {
                showToast("请输入您的昵称")
                return@OnClickListener
            }
            if (findViewById<MediumTextView>(R.id.text_birthday).text.toString().trim().length == 0) {
                showToast("请选择您的出生日期")
                return@OnClickListener
            }
            if (mSex == -1) {
                showToast("请选择您的性别")
                return@OnClickListener
            }
            registerAction()
        })
    }

    fun getTime(date: Date, key: String): String {
        // The pattern is applied with the default locale. For example, "yyyy-MM-dd" turns 7 March
        // 1995 into "1995-03-07".
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    fun getMobile(): String {
        // The !! throws if the activity was started without any extras. If the extras exist but
        // lack "mobile", an empty string is sent.
        return intent.extras!!.getString("mobile", "")
    }

    fun getType(): Int {
        // When the key is absent, 1 is used.
        return intent.extras!!.getInt("type", 1)
    }

    /**
     * 弹出出生日期选择框
     */
    private fun showBirthdayDateDialog() {
        val startDate = Calendar.getInstance()
        // This sets year 1900, month 0 (January, since months count from 0) and day 1. The picker
        // range is therefore 1 January 1900 up to the moment of building.
        startDate[1900, 0] = 1
        pvStartDateView = TimePickerBuilder(
                mContext,
                OnTimeSelectListener { date: Date, v: View? ->
                    val dateStr = getTime(date, "yyyy-MM-dd")
                    mStartDate = date
                    findViewById<MediumTextView>(R.id.text_birthday).text = dateStr
                })
                .setDate(Calendar.getInstance())
                .setRangDate(startDate, Calendar.getInstance())
                .setLayoutRes(R.layout.pickerview_custom_date) {
                    // The custom layout takes over the cancel and confirm actions. Confirm must
                    // call returnData before dismiss, because returnData is what fires the
                    // OnTimeSelectListener that writes the date.
                    it!!.findViewById<TextView>(R.id.tv_title).text = "更改出生日期"
                    it.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { pvStartDateView!!.dismiss() }
                    it.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
                        pvStartDateView!!.returnData()
                        pvStartDateView!!.dismiss()
                    }
                }
                .isDialog(true)
                .setContentTextSize(22)
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setLabel("", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(2.5f)
                .setTextXOffset(40, 40, 40, 40, 40, 40)
                .isCenterLabel(false)
                .setTextColorCenter(Color.parseColor("#146DBE"))
                .setTextColorOut(Color.parseColor("#999999"))
                .isAlphaGradient(true)
                .setItemVisibleCount(5)
                .setDividerColor(ContextCompat.getColor(mContext, R.color.transparent))
                .build()

        // The picker is built in dialog mode, so it needs showDateDialog to place and show it.
        showDateDialog(pvStartDateView!!)
    }

    private fun showDateDialog(pvTime: BasePickerView) {
        // The picker's dialog is changed before it is shown. Its container is set to full width at
        // the bottom, and the window gets a slide animation and a 0.3 dim.
        val mDialog: Dialog = pvTime.dialog
        val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM)
        params.leftMargin = 0
        params.rightMargin = 0
        pvTime.dialogContainerLayout.layoutParams = params
        val dialogWindow = mDialog.window
        // The window can be null, in which case only the container layout changes and the dialog
        // is still shown.
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setDimAmount(0.3f)
        }
        pvTime.show()
    }

    private fun registerAction() {
        val params = HttpParams()
        // Mobile and type come from the starting intent, not from this form.
        params.put("type", getType())
        params.put("mobile", getMobile())
        params.put("mark", 1)
        params.put("nickname", findViewById<MediumEditView>(R.id.edit_nickname).text.toString().trim())
        params.put("birthday", findViewById<MediumTextView>(R.id.text_birthday).text.toString().trim())
        params.put("sex", mSex)

        /*添加unionid*/
        val unionid: String = WechatInfoSPHelper.getWechatUnionid()
        // Each WeChat field is added only when the helper returns a non-empty string. Otherwise
        // that key is left out of the request.
        if (unionid.isNotEmpty())
            params.put("unionid", unionid)

        /*微信openid*/
        val openid: String = WechatInfoSPHelper.getWechatOpenid()
        if (openid.isNotEmpty())
            params.put("wx_openid", openid)

        /*微信头像*/
        val headImgurl: String = WechatInfoSPHelper.getWechatHeadimgurl()
        if (headImgurl.isNotEmpty())
            params.put("wx_headimg", headImgurl)

        onPostRequestAction(HttpUrls.USER_LOGIN_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The !! throws if the callback gets a null object. data is read before the code
                // is checked.
                val code = jsonObject!!.optInt("code")
                val dataObj = jsonObject.optJSONObject("data")
                if (code == 200) {
                    showToast(msg)
                    // The next screen is started first. Then uid and token are saved and the login
                    // flag is set. finish runs 500 ms later through a Handler tied to the calling
                    // thread's looper.
                    onIntent(RegisterCircleAct::class.java)
                    setUid(dataObj.optString("uid"))
                    setToken(dataObj.optString("token"))
                    SPUtils.put(Configs.BaseKey.isLogin(), true)
                    Handler().postDelayed({ finish() }, 500)
                }
            }

            // Errors and finish do nothing, so the form stays filled in and next can be tapped
            // again.
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
