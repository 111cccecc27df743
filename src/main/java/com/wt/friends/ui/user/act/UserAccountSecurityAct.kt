/*
 * Drives the account-security screen: it loads the user's profile from the server, shows the
 * formatted mobile number and WeChat binding state, and handles binding or unbinding WeChat,
 * changing the mobile number, opening privacy settings and signing out. initData calls
 * loadUserInfoAction, which fills mUserObj and writes an isBindWeChat flag into it that the click
 * handlers read. Binding registers mWechatAuthObserver and starts authorization; the observer
 * forwards each state code to AuthHandler, which removes the observer and calls wechatAuthSuccess
 * or wechatAuthError. A successful bind or unbind request reloads the profile so the screen
 * reflects the server.
 */
package com.wt.friends.ui.user.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.StringUtils
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.wxhelper.observable.WechatObserver
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import com.wt.friends.utils.wxhelper.utils.WechatInfoSPHelper

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * 账号安全
 */
class UserAccountSecurityAct : ProAct() {

    /**
     * The userinfo object from the last successful load; null until then, and setBindWeChatStatus
     * adds the isBindWeChat key to it.
     */
    var mUserObj: JSONObject? = null

    /**
     * A single instance is kept so the same object passed to addWechatObserver can later be passed
     * to removeWechatObserver.
     */
    private val mWechatAuthObserver = WechatAuthObserver(this)
    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, the main
     * thread, so AuthHandler runs UI work there.
     */
    private val mHandler = AuthHandler(this)

    override fun getLayoutId(): Int {
        return R.layout.act_user_account_security
    }

    override fun initView() {
        // The status-bar height is added as top padding so the title bar content starts below the
        // status bar.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener { finish() }
        findViewById<MediumTextView>(R.id.text_wx_bind_status).setOnClickListener {
            // This does nothing until loadUserInfoAction has set mUserObj. isBindWeChat is written by
            // setBindWeChatStatus, and a missing key reads as unbound.
            if (mUserObj?.optBoolean("isBindWeChat", false) != false) {
                return@setOnClickListener
            }

            // wechatAuthError hides this loading indicator when authorization fails.
            showLoading("")
            // The observer is added before authorization starts so the result code reaches
            // AuthHandler.
            WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
            WechatHelper.getInstance().authorizeByWechat()
        }
        findViewById<RelativeLayout>(R.id.unbind_wx_layout).setOnClickListener {
            // If mUserObj is still null or has no flag, this reads as unbound and only the toast
            // is shown.
            if (mUserObj?.optBoolean("isBindWeChat", false) == true) {
                showUnBindWeChatDialog()
            } else {
                showToast("请先绑定微信")
            }
        }
        findViewById<MediumButton>(R.id.btn_logout).setOnClickListener {
            val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
                override fun click(view: View?) {
                    // Only the confirm button acts; a click on any other view id does nothing
                    // here.
                    if (view!!.id == R.id.tv_confirm) {
                        onLoginOutAction()
                    }
                }
            })
            dialog.show()
            dialog.setTipsTitle("温馨提示")
            dialog.setTips("确定要退出登录吗？")
            dialog.setCancelText("再看看")
            dialog.setConfirmText("退出")
        }
        findViewById<RelativeLayout>(R.id.privacy_layout).setOnClickListener {
            onIntent(UserPrivacyAct::class.java)
        }
        findViewById<RelativeLayout>(R.id.change_mobile_layout).setOnClickListener {
            // This reads the app-wide user object, not mUserObj; if it is null the click does
            // nothing.
            val userInfoObj = Apps.getInstance().getUserInfoObj()
            if (userInfoObj != null) {
                val bundle = Bundle()
                bundle.putInt("verifyType", 1)
                bundle.putString("phoneNumber", userInfoObj.optString("mobile"))
                onIntent(UserMoblieCodeAct::class.java, bundle)
            }
        }

        findViewById<MediumButton>(R.id.btnCancel).setOnClickListener {
            val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
                override fun click(view: View?) {
                    if (view!!.id == R.id.tv_confirm) {
                        // Confirming calls onLoginOutAction, the same local sign-out that the
                        // logout button uses.
                        onLoginOutAction()
                    }
                }
            })
            dialog.show()
            dialog.setTipsTitle("账号注销")
            dialog.setTips("注销后老友宝智能平台所有该账号对应行为和内容都将清空，不可恢复，是否注销账号")
            dialog.setCancelText("不注销")
            dialog.setConfirmText("注销")
        }
    }

    override fun initData() {
        showLoading("")
        loadUserInfoAction()
    }

    private fun showUnBindWeChatDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    onUnBindWeChatAction()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        // The tip text is centred, and both button colours are set explicitly.
        dialog.setTips("确定要解绑微信吗?", Gravity.CENTER)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确定", Color.parseColor("#2971FF"))
    }

    private fun setUserInfo(obj: JSONObject) {
        // This is stored first because setBindWeChatStatus dereferences mUserObj with !!.
        mUserObj = obj
        findViewById<MediumTextView>(R.id.text_mobile)
            .setText(StringUtils.PhoneNumberFormat(obj.optString("mobile")))
        setBindWeChatStatus()
    }

    private fun setBindWeChatStatus() {
        // optString returns an empty string for a missing key, so either id being non-empty counts
        // as bound; for example, an empty unionid with a non-empty wx_openid still shows 已绑定.
        val unionid = mUserObj!!.optString("unionid")
        val wxOpenid = mUserObj!!.optString("wx_openid")
        if (unionid.isNotEmpty() || wxOpenid.isNotEmpty()) {

            mUserObj!!.put("isBindWeChat", true)
            // The status text is disabled while bound, and the click handler's flag check also
            // stops a second bind.
            findViewById<MediumTextView>(R.id.text_wx_bind_status).setEnabled(false)
            findViewById<MediumTextView>(R.id.text_wx_bind_status).setText("已绑定")
            findViewById<MediumTextView>(R.id.text_wx_bind_status)
                .setTextColor(Color.parseColor("#277AC5"))
            findViewById<ImageView>(R.id.img_bind).setVisibility(View.VISIBLE)
        } else {
            mUserObj!!.put("isBindWeChat", false)
            findViewById<MediumTextView>(R.id.text_wx_bind_status).setEnabled(true)
            findViewById<MediumTextView>(R.id.text_wx_bind_status).setText("未绑定")
            findViewById<MediumTextView>(R.id.text_wx_bind_status)
                .setTextColor(Color.parseColor("#999999"))
            findViewById<ImageView>(R.id.img_bind).setVisibility(View.GONE)
        }
    }

    /**
     * 退出登录
     */
    fun onLoginOutAction() {
        // clear wipes every stored preference; the four keys are then written back with fixed
        // values so isLogin becomes false while the launch, agreement and guide flags stay set.
        SPUtils.clear()
        SPUtils.put(Configs.BaseKey.isFirstLaunch(), false)
        SPUtils.put(Configs.BaseKey.isAgreement(), true)
        SPUtils.put(Configs.BaseKey.isShowGuide(), true)
        SPUtils.put(Configs.BaseKey.isLogin(), false)
        sendBroadcast(Intent("showHomeTabRecevier"))
        onIntent(LoginCodeAct::class.java)
        // The activity remains for 1000 ms after LoginCodeAct is started and then finishes itself.
        Handler().postDelayed({
            finish()
        }, 1000);
    }


    private fun wechatAuthError() {
        hideLoading()
        showToast("授权失败")
    }

    /**
     * The values logged here come from WechatInfoSPHelper, and onBindWeChatAction sends the
     * unionid from the same helper.
     */
    private fun wechatAuthSuccess() {
        HHLog.e("绑定微信授权成功")
        HHLog.e("unionid :" + WechatInfoSPHelper.getWechatUnionid())
        HHLog.e("wx_openid :" + WechatInfoSPHelper.getWechatOpenid())
        HHLog.e("nickname :" + WechatInfoSPHelper.getWechatUserNickname())
        HHLog.e("wx_headimg :" + WechatInfoSPHelper.getWechatHeadimgurl())
        HHLog.e("sex :" + WechatInfoSPHelper.getWechatSex())
        onBindWeChatAction()
    }

    // 加载用户基本信息
    private fun loadUserInfoAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        onPostRequestAction(HttpUrls.USER_INDEX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // getJSONObject throws if data is missing, and userInfo!! throws if userinfo is
                // absent or not an object; onRequestError and onRequestFinish are left empty.
                val userInfo = jsonObject!!.getJSONObject("data").optJSONObject("userinfo")
                setUserInfo(userInfo!!)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    // 绑定微信
    private fun onBindWeChatAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // mUserObj is non-null here because the bind click returns early until a profile has
        // loaded.
        params.put("mobile", mUserObj!!.optString("mobile"))
        params.put("type", 2)
        params.put("unionid", WechatInfoSPHelper.getWechatUnionid())
        onPostRequestAction(HttpUrls.USER_BIND_WX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // Reloading lets setBindWeChatStatus recompute the flag from the server's ids
                // instead of setting it locally.
                loadUserInfoAction()
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    // 解绑微信
    private fun onUnBindWeChatAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 2)
        onPostRequestAction(HttpUrls.USER_UNBIND_WX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // As with binding, the profile is reloaded so the unbound state comes from the
                // server's emptied ids.
                loadUserInfoAction()
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // WechatHelper is a singleton and the observer holds the activity strongly, so removing
        // the observer here stops a pending authorization from reaching this destroyed activity.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }

    /**
     * Holds the activity weakly so that a queued message does not keep it alive.
     */
    class AuthHandler(activity: UserAccountSecurityAct) : Handler() {

        private val mActivityRef: WeakReference<UserAccountSecurityAct>

        init {
            this.mActivityRef = WeakReference<UserAccountSecurityAct>(activity)
        }

        override fun handleMessage(msg: Message) {
            // If the activity has already been collected, the message is dropped.
            val act = mActivityRef.get() ?: return

            // 166: authorization succeeded, 167: authorization failed
            when (msg.what) {
                166 -> {
                    // Removing the observer before dispatching means each authorization handles
                    // one result; the next bind click adds the observer again.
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
     * Forwards every state code unchanged as the message's what value; codes other than 166 and
     * 167 match no branch in AuthHandler.
     */
    private class WechatAuthObserver(val mAct: UserAccountSecurityAct) :
        WechatObserver() {

        override fun handleStateChange(data: Int) {
            // Posting through mHandler moves the result onto the main thread, whatever thread
            // calls handleStateChange.
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

}
