/*
 * Builds the "mine" tab: a profile header plus a list of rows that open other screens, with the
 * data refreshed from the server. Each onResume and each pull-to-refresh calls loadUserInfoAction.
 * It posts uid and token, stores the returned service_phone and passes the userinfo object to
 * setUserInfo, which caches it in Apps and fills the header views. The live-room row later reads
 * that cached object to decide access. The customer-service row dials service_phone, first
 * requesting CALL_PHONE with code 200 when it is not yet granted, and onRequestPermissionsResult
 * then completes the dial.
 */
package com.wt.friends.ui.user

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.live.act.LiveListAct
import com.wt.friends.ui.live.act.LiveMineAct
import com.wt.friends.ui.mall.act.MallOrderAct
import com.wt.friends.ui.user.act.AuthenticationAct
import com.wt.friends.ui.user.act.SettingAct
import com.wt.friends.ui.user.act.UserAccountSecurityAct
import com.wt.friends.ui.user.act.UserAddressAct
import com.wt.friends.ui.user.act.UserBlacklistAct
import com.wt.friends.ui.user.act.UserCollectionAct
import com.wt.friends.ui.user.act.UserDynamicAct
import com.wt.friends.ui.user.act.UserFansAct
import com.wt.friends.ui.user.act.UserFollowAct
import com.wt.friends.ui.user.act.UserInfoAct
import com.wt.friends.ui.user.act.UserIntegralAct

import org.json.JSONObject

class MineFragment : ProFragment() {
    /**
     * Customer-service number from the last successful profile load; it stays empty until then,
     * and the service row checks for that before dialing.
     */
    var service_phone: String = ""

    override fun getLayoutId(): Int {
        return R.layout.tab_mine
    }

    override fun initData() {}

    override fun initView() {
        // Pushes the content down by the inherited statusBarHeight plus 10dp so the header clears
        // the status bar.
        requireView().findViewById<FrameLayout>(R.id.content_frameLayout).setPadding(0, statusBarHeight + Apps.dp2px(10f), 0,0)
        initRefreshLayout()
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initListener() {
        // Forwards the tap to the edit button, so the whole info block and the button share the
        // one handler that opens UserInfoAct.
        requireView().findViewById<LinearLayout>(R.id.user_info_layout).setOnClickListener {
            requireView().findViewById<MediumButton>(R.id.btn_edit).callOnClick()
        }

        requireView().findViewById<MediumButton>(R.id.btn_edit).setOnClickListener {
            onIntent(UserInfoAct::class.java)
        }
        // Only this row checks login itself; the other rows open their screens directly.
        requireView().findViewById<RelativeLayout>(R.id.liveListLayout).setOnClickListener {
            if (!isLogin()) {
                showLoginDialog()
                return@setOnClickListener
            }
            onIntent(LiveListAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.myLiveLayout).setOnClickListener {
            // Reads the profile cached by setUserInfo, so a profile load must have succeeded
            // before this row is tapped.
            val userInfoObj:JSONObject = Apps.getInstance().getUserInfoObj()!!
            // Both flags must equal 1 to enter. For example, is_live 1 with is_prohibit 0 fails
            // the second check and shows the same toast as a missing is_live. Absent keys read as
            // 0 through optInt and also fail.
            if(userInfoObj.optInt("is_live") != 1){
                showToast("暂无直播权限，请联系管理员")
                return@setOnClickListener
            }
            if(userInfoObj.optInt("is_prohibit") != 1){
                showToast("暂无直播权限，请联系管理员")
                return@setOnClickListener
            }
            onIntent(LiveMineAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.orderLayout).setOnClickListener {
            onIntent(MallOrderAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.dynamic_layout).setOnClickListener {
            onIntent(UserDynamicAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.authentication_layout).setOnClickListener {
            onIntent(AuthenticationAct::class.java)
        }
        // Same forwarding pattern as the info block: the points summary reuses the points row's
        // handler, and fans_layout2 and follow_layout2 below do the same for their rows.
        requireView().findViewById<LinearLayout>(R.id.integral_self_layout).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.integral_layout).callOnClick()
        }
        requireView().findViewById<RelativeLayout>(R.id.integral_layout).setOnClickListener {
            onIntent(UserIntegralAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.collection_layout).setOnClickListener {
            onIntent(UserCollectionAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.address_layout).setOnClickListener {
            onIntent(UserAddressAct::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.fans_layout2).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.fans_layout).callOnClick()
        }
        requireView().findViewById<RelativeLayout>(R.id.fans_layout).setOnClickListener {
            onIntent(UserFansAct::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.follow_layout2).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.follow_layout).callOnClick()
        }
        requireView().findViewById<RelativeLayout>(R.id.follow_layout).setOnClickListener {
            onIntent(UserFollowAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.blacklist_layout).setOnClickListener {
            onIntent(UserBlacklistAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.account_security_layout).setOnClickListener {
            onIntent(UserAccountSecurityAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.setting_layout).setOnClickListener {
            onIntent(SettingAct::class.java)
        }
        requireView().findViewById<RelativeLayout>(R.id.relative_service).setOnClickListener {
            // The number is empty when no profile load has filled it yet or when the server sent
            // none.
            if (service_phone == "") {
                showToast("电话号码为空，不能拨打")
                return@setOnClickListener
            }

            // Dials directly only when CALL_PHONE is already granted. Otherwise it asks for the
            // permission with request code 200, which onRequestPermissionsResult matches to dial
            // after the user grants it.
            if (checkPhonePremission()) {
                //检查是否获得了权限（Android6.0运行时权限）
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$service_phone"))
                // The dialer is started as a new task rather than inside this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                //没有获得授权，申请授权
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.CALL_PHONE),
                    200
                )
            }
        }
    }

    //检察获取拨打电话的权限
    fun checkPhonePremission(): Boolean {
        // True only when CALL_PHONE is currently granted to the host activity.
        return ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this tab, so the avatar and counts reflect changes made in the
        // screens this tab opens.
        showLoading("")
        loadUserInfoAction()
    }

    private fun initRefreshLayout() {
        // Only pull-down refresh is enabled; pulling reloads the same profile data as onResume.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener { refreshLayout: RefreshLayout ->
                loadUserInfoAction()
            }
    }

    private fun setUserInfo(obj: JSONObject) {
        // Caches the object before touching the views, so other code, such as the live-room row,
        // reads the latest profile.
        Apps.getInstance().setUserInfoObj(obj)
        ImageUtil.getInstance().loadImage(context, requireView().findViewById<BGAImageView>(R.id.img_header), obj.optString("head_icon"))
        // Only "2" selects the woman icon; any other value, including an empty or missing sex,
        // shows the man icon.
        if (obj.optString("sex") == "2") {
            requireView().findViewById<ImageView>(R.id.img_sex).setImageResource(R.mipmap.pic_sex_woman_icon)
        } else {
            requireView().findViewById<ImageView>(R.id.img_sex).setImageResource(R.mipmap.pic_sex_man_icon)
        }
        val s = obj.optString("nickname")
        requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_nickname).text = s
        setNickName(s)
        requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_signature).text = obj.optString("introduce")
        requireView().findViewById<BoldTextView>(R.id.text_fans).text = obj.optString("fans")
        // The text_collect view shows the follow count, not a collection count.
        requireView().findViewById<BoldTextView>(R.id.text_collect).text = obj.optString("follow")
        requireView().findViewById<BoldTextView>(R.id.text_integral).text = obj.optString("score")
    }

    /**
     * 更新本地用户数据
     */
    fun loadUserInfoAction() {
        // Logged-out users get no request, so the loading indicator shown by onResume is hidden
        // here, because no callback will run to hide it.
        if (!isLogin()) {
            hideLoading()
            return
        }
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(HttpUrls.USER_INDEX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Both values come from the response's data object; optString yields an empty
                // service_phone when the key is missing, and the service row then refuses to dial.
                service_phone = jsonObject!!.getJSONObject("data").optString("service_phone")
                val obj = jsonObject.getJSONObject("data").optJSONObject("userinfo")
                setUserInfo(obj!!)
            }

            override fun onRequestFinish() {
                // Ends the pull-to-refresh animation once the request finishes.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            // Errors are ignored, so the views and service_phone keep their earlier values.
            override fun onRequestError(response: JSONObject?) {}
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Code 200 matches the request sent from the service row; an empty grantResults, as
            // when the request is cancelled, or a denial does nothing.
            200 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //已获得授权
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$service_phone"))
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            else -> {
            }
        }
    }
}
