/*
 * Shows two privacy settings taken from the cached user JSON object held by Apps, and lets the
 * user change each one through its own two-option PhotoDialog, which is built on first use and
 * then reused. Picking an option sets the on-screen label straight away and posts only that one
 * flag to the user-edit endpoint. If the response code is 200, the new value is written into the
 * cached user object. Any other code, and the error callback, call initData, which reloads both
 * labels from the cache and so undoes the label change.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.view.View
import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.PhotoDialog
import kotlinx.android.synthetic.main.act_user_privacy.*
import org.json.JSONException
import org.json.JSONObject

/**
 * 隐私设置
 */
class UserPrivacyAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_user_privacy
    }

    override fun initView() {
        setTitle("隐私设置")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        setStatusBarColor(Color.parseColor("#FFFFFF"), true)
    }

    override fun initListener() {
        add_friends_layout.setOnClickListener {
            // The dialog is built on the first tap only. Later taps reach the else branch and show
            // the same instance, so its option labels and callback stay as set here.
            if (mAddFriendsDialog == null) {
                mAddFriendsDialog = PhotoDialog(getContext(), object : PhotoDialog.OnClick {
                    override fun click(view: View?) {
                        // The text_photo view is the first option and maps to 1. The text_camera
                        // view maps to 0.
                        if (view!!.id == R.id.text_photo) {
                            text_is_add_friends.setText("开启")
                            // Passing -1 as the second argument keeps is_see out of the request,
                            // so only is_prohibit_adding is sent.
                            editUserInfoAction(1, -1)
                        } else if (view.id == R.id.text_camera) {
                            text_is_add_friends.setText("关闭")
                            editUserInfoAction(0, -1)
                        }
                        // Dismiss runs after any click this callback receives, even one whose view
                        // id matches neither option.
                        mAddFriendsDialog!!.dismiss()
                    }
                })
                mAddFriendsDialog!!.setCanceledOnTouchOutside(false)
                mAddFriendsDialog!!.show()
                // The option labels are set after show() on the first build. Because the dialog is
                // reused, they are not set again.
                mAddFriendsDialog!!.setTextPhoto("开启")
                mAddFriendsDialog!!.setTextCamera("关闭")
            } else {
                mAddFriendsDialog!!.show()
            }
        }
        query_home_layout.setOnClickListener {
            if (mQueryHomeDilog == null) {
                mQueryHomeDilog = PhotoDialog(getContext(), object : PhotoDialog.OnClick {
                    override fun click(view: View?) {
                        if (view!!.id == R.id.text_photo) {
                            text_is_query_home.setText("是")
                            editUserInfoAction(-1, 1)
                        } else if (view.id == R.id.text_camera) {
                            text_is_query_home.setText("否")
                            editUserInfoAction(-1, 0)
                        }
                        mQueryHomeDilog!!.dismiss()
                    }
                })
                mQueryHomeDilog!!.setCanceledOnTouchOutside(false)
                mQueryHomeDilog!!.show()
                mQueryHomeDilog!!.setTextPhoto("是")
                mQueryHomeDilog!!.setTextCamera("否")
            } else {
                mQueryHomeDilog!!.show()
            }
        }
    }

    /**
     * This method also works as the rollback path. It sets both labels from the cached values, and
     * if the cache is null the labels keep whatever text they already show.
     */
    override fun initData() {
        //用户数据
        val userObj = Apps.getInstance().getUserInfoObj()
        if (userObj != null) {
            // optInt returns 0 for a missing key, so a user object without this field shows the 关闭
            // label.
            if (userObj.optInt("is_prohibit_adding") == 1) {
                text_is_add_friends.setText("开启")
            } else {
                text_is_add_friends.setText("关闭")
            }
            if (userObj.optInt("is_see") == 1) {
                text_is_query_home.setText("是")
            } else {
                text_is_query_home.setText("否")
            }
        }
    }

    var mAddFriendsDialog: PhotoDialog? = null
    var mQueryHomeDilog: PhotoDialog? = null
    //是否禁止加好友，是否查看主页
    private fun editUserInfoAction(isAddFriends: Int, isQueryHome: Int) {
        // Each argument is 0 or 1 to send that flag, or -1 to leave it out. For example, (0, -1)
        // posts uid, token, type=1 and is_prohibit_adding=0.
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 1)
        if (isAddFriends != -1) {
            params.put("is_prohibit_adding", isAddFriends)
        }
        if (isQueryHome != -1) {
            params.put("is_see", isQueryHome)
        }
        onPostRequestAction(HttpUrls.USER_EDIT_URL, params, object : IRequestCallback {
            @Throws(JSONException::class)
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The server message is toasted for every successful response, whatever its code.
                showToast(msg)
                // Only code 200 updates the cache, and only the field that was sent. Any other
                // code reloads the labels from the cache, so the label returns to the last saved
                // value.
                if (resObj!!.optInt("code") == 200) {
                    val userObj = Apps.getInstance().getUserInfoObj()
                    if (userObj != null) {
                        if (isAddFriends != -1) {
                            userObj.put("is_prohibit_adding", isAddFriends)
                        }
                        if (isQueryHome != -1) {
                            userObj.put("is_see", isQueryHome)
                        }
                    }
                } else {
                    initData()
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
                // A failed request also restores the labels from the cache.
                initData()
            }

            override fun onRequestFinish() {
            }
        })
    }
}
