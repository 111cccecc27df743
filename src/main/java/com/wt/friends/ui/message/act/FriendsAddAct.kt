/*
 * Drives the add-friend screen: a keyword search posts to the user search endpoint and fills a
 * list adapter with the matching user JSON objects, switching between the default, results and
 * no-results panels. Each result row either opens the friend profile screen, when its is_friends
 * flag is 1, or opens a dialog whose text is sent with that row's id to the add-user endpoint. A
 * share button offers an invitation link over WeChat, QQ or SMS, each built from SHARE_INVITE_URL
 * followed by the signed-in user's number field. The adapter is created during initView, so
 * searches and row clicks depend on initView having run first.
 */
package com.wt.friends.ui.message.act

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.message.adapter.FriendsAddAdapter
import com.wt.friends.utils.dialog.AddFailDialog
import com.wt.friends.utils.dialog.AddFriendsDialog
import com.wt.friends.utils.dialog.ShareFriendsDialog
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import org.json.JSONObject

class FriendsAddAct:ProAct() {

    /**
     * Stays null until initRecyclerView runs; the search and add callbacks dereference it with !!,
     * so it must be assigned before any request result arrives.
     */
    var mAdapter: FriendsAddAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_add_friends_index
    }

    override fun initView() {
        setTitle("添加好友")
        setLineVisible(View.GONE)
        setBackText("返回")
        setToolBarColor(Color.parseColor("#f2f3f5"))
        setStatusBarColor(Color.parseColor("#f2f3f5"),true)
        initRecyclerView()
    }

    override fun initListener() {
        // This button path does not trim the input, unlike the keyboard path below, so text made
        // only of spaces is sent as a search from here.
        findViewById<BoldTextView>(R.id.text_search).setOnClickListener {
            val keywords = findViewById<MediumEditView>(R.id.edit_name).text.toString()
            if(keywords.isEmpty()){
                showDefaultViews()
            }else{
                onSearchAction(keywords)
            }
        }
        // Returning true consumes the IME search action only when a search was started; on empty
        // input it returns false so the keyboard handles the action itself.
        findViewById<MediumEditView>(R.id.edit_name).setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val keywords = findViewById<MediumEditView>(R.id.edit_name).text.toString().trim()
                    if(keywords.isEmpty()){
                        showDefaultViews()
                        return false
                    }else{
                        onHideSoftInput(findViewById<MediumEditView>(R.id.edit_name))
                        onSearchAction(keywords)
                    }
                    return true
                }
                return false
            }
        })

        // The whole share row forwards to the icon's click listener, so both open the same share
        // dialog.
        findViewById<LinearLayout>(R.id.linear_share).setOnClickListener {
            findViewById<ImageView>(R.id.image_share).callOnClick()
        }

        findViewById<ImageView>(R.id.image_share).setOnClickListener {
            ShareFriendsDialog(this,object :ShareFriendsDialog.OnClick{
                override fun click(v: View?) {
                    // Any other clicked id in the dialog is ignored.
                    when(v!!.id){
                        R.id.linear_wei->shareToWeChat()
                        R.id.linear_qq->shareToQQ()
                        R.id.linear_mobile->shareToSystemMessage()
                    }
                }
            }).show()
        }

        findViewById<LinearLayout>(R.id.contacts_layout).setOnClickListener {
            onIntent(ContactsAct::class.java)
        }
    }

    override fun initData() {
        findViewById<MediumTextView>(R.id.text_user_number).text = "你的老友号：${Apps.getInstance().userInfoObj.optString("number")}"
    }

    /**
     * Restores the pre-search panels; it does not touch the RecyclerView's visibility or the
     * adapter's data, so the last results stay loaded behind the hidden panel.
     */
    private fun showDefaultViews(){
        findViewById<LinearLayout>(R.id.linear_no_search).visibility=View.VISIBLE
        findViewById<ImageView>(R.id.image_share).visibility=View.VISIBLE
        findViewById<LinearLayout>(R.id.linear_result).visibility=View.GONE
        findViewById<LinearLayout>(R.id.linear_no_result).visibility=View.GONE
    }

    fun shareToWeChat(){
        val mParams = ShareParams()
        mParams.title = "邀请您加入老友宝智能平台"
        // All three share paths append the user number directly to the prefix with no separator,
        // e.g. number 12345 gives SHARE_INVITE_URL followed by 12345.
        mParams.linkUrl = "${HttpUrls.SHARE_INVITE_URL}${Apps.getInstance().userInfoObj.optString("number")}"
        mParams.text = ""
        mParams.shareType = 0
        WechatHelper.getInstance().shareWechat(mParams,object:SucceedAndFailedHandler{
            override fun onSuccess(data: Any) {
                HHLog.e("微信对话分享成功")
            }

            override fun onFailure(errCode: Int) {
                HHLog.e("微信对话分享失败")
            }
        })
    }

    fun shareToQQ(){
        val params = Bundle()
        params.putString("title", "邀请您加入老友宝智能平台")
        params.putString("appName", "老友宝智能平台")
        params.putString("targetUrl", "${HttpUrls.SHARE_INVITE_URL}${Apps.getInstance().userInfoObj.optString("number")}")
        // The permission flag is set before the instance is built, and a fresh Tencent instance is
        // created on every share.
        Tencent.setIsPermissionGranted(true)
        val mTencent = Tencent.createInstance(Configs.BaseKey.getQQ_APPID(),Apps.getApp(),Configs.BaseKey.getQQ_APP_AUTHORITIES())
        mTencent.shareToQQ(this,params,object : IUiListener {
            override fun onComplete(p0: Any?) {
                HHLog.e("onComplete>>>>>>>>${p0!!}")
            }

            override fun onError(p0: UiError?) {
                HHLog.e("onError: ${p0!!.errorMessage}")
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            // Only warning code -19 is logged; every other warning code is ignored.
            override fun onWarning(p0: Int) {
                if(p0 == -19){
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }

    fun shareToSystemMessage(){
        var shareText = "邀请您加入老友宝智能平台\n${HttpUrls.SHARE_INVITE_URL}${Apps.getInstance().userInfoObj.optString("number")}"
        // An smsto URI with no recipient opens the messaging app with just the body filled from
        // the sms_body extra; startActivity throws if no app handles ACTION_SENDTO.
        val uri = Uri.parse("smsto:")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", shareText)
        startActivity(intent)
    }

    private fun onSearchAction(keywords: String){
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("keyword", keywords)
        onPostRequestAction(HttpUrls.SEARCH_USER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {
                // The response is expected to hold the user array at data.userinfo inside the
                // returned object.
                val userArray = data!!.optJSONObject("data").optJSONArray("userinfo")
                val userList = ArrayList<JSONObject>()
                for (i in 0 until userArray.length()){
                    val jsonObject = userArray.optJSONObject(i)
                    // Each response object is changed in place to carry the search text under
                    // keywords before it is handed to the adapter.
                    jsonObject.put("keywords",keywords)
                    userList.add(jsonObject)
                }
                // A non-empty list shows the results and the share icon and replaces the adapter
                // data, e.g. three users give three rows; an empty list shows the no-result panel,
                // hides the icon and list, and clears the adapter.
                if(userList.size>0){
                    findViewById<LinearLayout>(R.id.linear_result).visibility=View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_no_result).visibility=View.GONE
                    findViewById<LinearLayout>(R.id.linear_no_search).visibility=View.GONE
                    findViewById<ImageView>(R.id.image_share).visibility=View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
                    this@FriendsAddAct.mAdapter!!.setData(userList)
                }else{
                    findViewById<LinearLayout>(R.id.linear_result).visibility=View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_no_result).visibility=View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_no_search).visibility=View.GONE
                    findViewById<ImageView>(R.id.image_share).visibility=View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility=View.GONE
                    this@FriendsAddAct.mAdapter!!.clear()
                }
            }

            // Errors and completion are not handled here, so a failed search leaves whatever
            // panels and results were showing before.
            override fun onRequestError(json: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * position indexes the adapter's current data, so a new search between opening the dialog and
     * sending would point at a different user; content is the string from the add dialog.
     */
    fun onAddFriendsAction(position:Int,content:String){
        val mData = mAdapter!!.getItem(position)
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("user_id", mData.optString("id"))
        params.put("content", content)
        onPostRequestAction(HttpUrls.ADD_USER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, data: JSONObject?) {
                // The outcome is read from the code field of the returned object: 200 shows the
                // server message as a toast, 202 opens a failure dialog whose click handler does
                // nothing, and any other code gives no feedback.
                when(data!!.optInt("code")){
                    200->showToast(msg)
                    202->{
                        val dialog = AddFailDialog(this@FriendsAddAct,object:AddFailDialog.OnClick{
                            override fun click(v: View?, str: String) {
                            }
                        })
                        dialog.show()
                    }
                }
            }

            override fun onRequestError(json: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager= LinearLayoutManager(context)
        mAdapter = FriendsAddAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        // Child clicks are routed by view id: tapping the row body only navigates for existing
        // friends, while the add button navigates for friends and otherwise opens the request
        // dialog.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val mData = mAdapter!!.getItem(position)
            if(view.id == R.id.container_layout){
                if(mData.optInt("is_friends") == 1){
                    val bundle = Bundle()
                    bundle.putString("friendId",mData.optString("id"))
                    // The profile screen receives the user's id under the friendId key; the add
                    // button's friend branch below builds the same bundle.
                    onIntent(CircleFriendInfoAct::class.java,bundle)
                }
            }else if(view.id == R.id.text_add_friends){
                if(mData.optInt("is_friends") == 1){
                    val bundle = Bundle()
                    bundle.putString("friendId",mData.optString("id"))
                    onIntent(CircleFriendInfoAct::class.java,bundle)
                }else{
                    val dialog = AddFriendsDialog(this@FriendsAddAct,object:AddFriendsDialog.OnClick{
                        override fun click(v: View?, type: String) {
                            // Only the dialog's send buttons trigger the request; the dialog's
                            // string is passed on as the request content.
                            if(v!!.id == R.id.text_sure || v.id == R.id.text_complete){
                                this@FriendsAddAct.onAddFriendsAction(position,type)
                            }
                        }
                    })
                    dialog.show()
                }
            }
        }
        // The adapter is attached only after its click listener is set, so rows are interactive
        // from the first search result.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }
}
