/*
 * Runs a keyword search and shows the results in four sections (users, circles, dynamic posts and
 * activities), each with its own RecyclerView, adapter and empty-state label that getList
 * switches. The keyword comes from the "keyWords" intent extra in initData or from the keyboard
 * search action, and is stored in keyWords. getList posts the keyword to the search endpoint and
 * copies it into every result row so the adapters can read it. Row taps either open a detail
 * screen, some with request code 8888 so that coming back runs getList again, or call setStatus or
 * joinCircleAction. Those two methods change the tapped row's JSONObject in place once the server
 * replies and then redraw that row. setStatus reads the fields type1 and markType, so the dynamic
 * click handler sets both before calling it.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.bean.ActivitysBean
import com.wt.friends.bean.SearchInfo
import com.wt.friends.bean.TypeBean
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.home.adapter.SearchActivityAdapter
import com.wt.friends.ui.home.adapter.SearchCircleAdapter
import com.wt.friends.ui.home.adapter.SearchDynamicAdapter
import com.wt.friends.ui.home.adapter.SearchUserAdapter
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.wxhelper.share.ShareParams
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import org.json.JSONObject

/**
 * 主页搜索界面
 */
class MainSearchAct : ProAct() {

    /**
     * Adapter for the user section, assigned in initRecyclerView. Every later use dereferences it
     * with !!, so initRecyclerView must have run before a search result arrives or a row is
     * tapped.
     */
    var mAdapter: SearchUserAdapter? = null
    /**
     * Circle section adapter. Its rows are JSONObjects that the click handler and joinCircleAction
     * change in place ("isOpen", "is_join").
     */
    var mCircleAdapter: SearchCircleAdapter? = null
    /**
     * Dynamic section adapter. setStatus edits its JSONObject rows directly and then redraws the
     * changed row.
     */
    var mDynamicAdapter: SearchDynamicAdapter? = null
    /**
     * Activity section adapter. Unlike the other three, it holds the beans from the parsed
     * SearchInfo.activity_list rather than raw JSON rows.
     */
    var mActivityAdapter: SearchActivityAdapter? = null

    /**
     * Every findViewById in this class is resolved against this layout, so all the ids used below
     * must exist in it.
     */
    override fun getLayoutId(): Int {
        return R.layout.act_main_search
    }


    /**
     * Hides the base screen's line and toolbar, so the layout supplies its own search bar. Top
     * padding equal to statusBarHeight keeps the content below the status bar.
     */
    override fun initView() {
        setLineVisible(View.GONE)
        setToolBarVisible(false)
        initRecyclerView()
        findViewById<LinearLayout>(R.id.parent_layout).setPadding(0, statusBarHeight, 0, 0)
    }

    override fun initListener() {
        // Despite its id, this text closes the screen. A search starts only from the keyboard
        // action below or from initData.
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            finish()
        }
        // Setting empty text also fires the TextWatcher below, which hides linear_clear again.
        findViewById<LinearLayout>(R.id.linear_clear).setOnClickListener {
            findViewById<MediumEditView>(R.id.edit_keyWords).setText("")
        }
        findViewById<MediumEditView>(R.id.edit_keyWords)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the IME search action is consumed. Returning false for any other action
                    // leaves it to the editor's default handling.
                    return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // The trimmed text is stored in keyWords before getList runs, because
                        // getList and the "more" buttons read this field, not the edit box.
                        keyWords = findViewById<MediumEditView>(R.id.edit_keyWords).text.toString().trim()
                        // Input of only spaces trims to "", so it shows a toast, sends no request
                        // and leaves keyWords empty.
                        if (keyWords.isEmpty()) {
                            showToast("请输入搜索内容")
                            return false
                        }
                        // Hides the keyboard before the request so the results are not covered.
                        onHideSoftInput(findViewById<MediumEditView>(R.id.edit_keyWords))
                        getList()
                        true
                    } else {
                        false
                    }
                }
            })
        findViewById<MediumEditView>(R.id.edit_keyWords)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Shows the clear button only while the trimmed text is non-empty. For example, "
                // " hides it and " a" shows it.
                override fun afterTextChanged(s: Editable?) {
                    if (findViewById<MediumEditView>(R.id.edit_keyWords).text.toString().trim().isEmpty()) {
                        findViewById<LinearLayout>(R.id.linear_clear).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.linear_clear).visibility = View.VISIBLE
                    }
                }
            })
        // Each "more" button forwards keyWords, which is the last submitted keyword. Text typed
        // into the box but not yet searched is not passed on.
        findViewById<MediumTextView>(R.id.text_more_user).setOnClickListener {
            val intent = Intent()
            intent.putExtra("keyWords", keyWords)
            intent.setClass(this, SearchUserAct::class.java)
            startActivity(intent)
        }
        findViewById<MediumTextView>(R.id.text_more_quan).setOnClickListener {
            val intent = Intent()
            intent.putExtra("keyWords", keyWords)
            intent.setClass(this, SearchQuanAct::class.java)
            startActivity(intent)
        }
        findViewById<MediumTextView>(R.id.text_more_dynamic).setOnClickListener {
            val intent = Intent()
            intent.putExtra("keyWords", keyWords)
            intent.setClass(this, SearchDynamicAct::class.java)
            // Only the dynamic "more" screen is started for a result. Returning from it with
            // request code 8888 makes onActivityResult run getList again.
            startActivityForResult(intent, 8888)
        }
        findViewById<MediumTextView>(R.id.text_more_activity).setOnClickListener {
            val intent = Intent()
            intent.putExtra("keyWords", keyWords)
            intent.setClass(this, SearchActivityAct::class.java)
            startActivity(intent)
        }
    }
    /**
     * Last submitted keyword. getList sends it to the server and writes it into every result row.
     */
    var keyWords = ""//关键字
    override fun initData() {
        // On a missing extra the keyword is left empty.
        keyWords = intent.getStringExtra("keyWords") ?: ""
        findViewById<MediumEditView>(R.id.edit_keyWords).setText(keyWords)
        // Searches right away, so an empty or missing extra sends an empty keyword.
        getList()
    }

    /**
     * Sent as "page" with every search. Nothing in this class changes it from 1.
     */
    var page = 1
    /**
     * Any return with request code 8888, whatever resultCode is, reloads all four sections. That
     * code is used by the dynamic "more" screen, circle details and dynamic details.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 8888) {
            getList()
        }
    }

    /**
     * Wires each of the four lists with a vertical LinearLayoutManager, its adapter and a
     * child-click handler. The adapter fields are assigned here before any of them is used.
     */
    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerUser).layoutManager = LinearLayoutManager(context)
        mAdapter = SearchUserAdapter(findViewById(R.id.recyclerUser))
        // In a user row only the name view reacts. optInt gives 0 for a missing "is_look", so a
        // row without that key is treated as closed and shows the toast instead of opening the
        // profile.
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mAdapter!!.getItem(position)
            if (view.id == R.id.text_user_name) {
                if (item.optInt("is_look")==0) {
                    showToast("该用户禁止陌生人查看主页！")
                }
                else{
                    val bundle = Bundle()
                    bundle.putString("friendId", item.optString("id"))
                    onIntent(CircleFriendInfoAct::class.java, bundle)
                }

            }
        }
        findViewById<RecyclerView>(R.id.recyclerUser).adapter = mAdapter

        findViewById<RecyclerView>(R.id.recyclerQuan).layoutManager = LinearLayoutManager(context)
        mCircleAdapter = SearchCircleAdapter(findViewById(R.id.recyclerQuan))
        mCircleAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mCircleAdapter!!.data[position]
            if (view.id == R.id.linear_status) {
                // "isOpen" is a local display flag that is never sent to the server. A missing
                // flag reads as false, so the first tap sets it to true, and only that row is
                // redrawn.
                item.put("isOpen", !item.optBoolean("isOpen", false))
                mCircleAdapter!!.notifyItemChanged(position)
            } else if (view.id == R.id.linear_lable) {//跳转到圈详情
                val bundle = Bundle()
                bundle.putString("circleId", item.optString("id"))
                onIntentForResult(CircleDetailsAct::class.java, bundle, 8888)
            } else if (view.id == R.id.text_to_join) {//加入圈子
                // When "is_join" is 0 or missing, tapping sends a join request. Any other value
                // opens the circle details. After a successful join the row holds 1, so the next
                // tap opens the details.
                if (item.optInt("is_join") == 0) {
                    joinCircleAction(position)
                } else {
                    val bundle = Bundle()
                    bundle.putString("circleId", item.optString("id"))
                    onIntentForResult(CircleDetailsAct::class.java, bundle, 8888)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerQuan).adapter = mCircleAdapter

        findViewById<RecyclerView>(R.id.recyclerDynamic).layoutManager =
            LinearLayoutManager(context)
        mDynamicAdapter = SearchDynamicAdapter(findViewById(R.id.recyclerDynamic))
        mDynamicAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mDynamicAdapter!!.data[position]
            // Copies the tapped index into the position field. setStatus itself receives the index
            // as a parameter.
            this@MainSearchAct.position = position

            // The like tap sets type1 = 3 and markType = 1, and the collect tap sets markType = 2.
            // setStatus reads both fields when it builds the request and again when the reply
            // arrives.
            if (view.id == R.id.linear_zan) {//赞的状态变化
                type1 = 3
                markType = 1
                setStatus(position)
            } else if (view.id == R.id.linear_collection) {//收藏状态变化
                type1 = 3
                markType = 2
                setStatus(position)
            } else if (view.id == R.id.linear_user) {//跳转到详情
                val bundle = Bundle()
                bundle.putString("id", item.optString("id"))
                onIntentForResult(DynamicDetailsAct::class.java, bundle, 8888)

            } else if (view.id == R.id.shadowLayout) {//跳转到详情
                val bundle = Bundle()
                bundle.putString("id", item.optString("id"))
                onIntentForResult(DynamicDetailsAct::class.java, bundle, 8888)
            } else if (view.id == R.id.linear_share) {
                showShareDialog()
            }
        }
        findViewById<RecyclerView>(R.id.recyclerDynamic).adapter = mDynamicAdapter

        findViewById<RecyclerView>(R.id.recyclerActivity).layoutManager =
            LinearLayoutManager(context)
        mActivityAdapter = SearchActivityAdapter(findViewById(R.id.recyclerActivity))
        mActivityAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mActivityAdapter!!.data[position]

            // Activity rows are beans, so their id goes into the "id" extra straight from the
            // field, not through optString.
            if (view.id == R.id.btn) {//跳转到活动详情
                val intent = Intent(this, ActivitysDetailAct::class.java)
                intent.putExtra("id", item.id)
                startActivity(intent)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerActivity).adapter = mActivityAdapter
    }

    /**
     * 显示分享
     */
    private fun showShareDialog() {
        // Each entry is "id,title". It is split on the comma: the first part becomes TypeBean.id
        // and the second part becomes the title. "2,…" becomes id 2L, which calls shareToQQ. Id 0
        // matches no branch in click, so nothing is shared.
        val list =
            arrayListOf<String>("1,分享给微信好友", "2,分享给QQ好友", "0,取消")
        val list1 = ArrayList<TypeBean>()
        for (bean in list) {
            val bean1 = TypeBean()
            val strings = bean.split(",")
            // Only strings[1] is kept as the title, so any comma inside a title would cut it
            // short.
            bean1.id = strings[0].toLong()
            bean1.title = strings[1]
            list1.add(bean1)
        }

        val dialog = ListDialog2(context, object : ListDialog2.OnClick {
            override fun click(typeBean: TypeBean) {
                when (typeBean.id) {
                    1L -> {
                        shareToWeChat()
                    }
                    2L -> {
                        shareToQQ()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("请选择分享方式")
        dialog.setDataList(list1)
    }

    /**
     * 微信好友分享
     */
    private fun shareToWeChat() {
        // Shares the download link. loadShareSuccessAction runs only from onSuccess, and a failure
        // is only logged.
        val shareParams = ShareParams()
        shareParams.title = "邀请您加入老友宝智能平台"
        shareParams.linkUrl = HttpUrls.SHARE_DOWNLOAD_URL
        shareParams.text = ""
        shareParams.shareType = 0
        WechatHelper.getInstance().shareWechat(shareParams, object : SucceedAndFailedHandler {
            override fun onSuccess(obj: Any) {
                HHLog.e("微信对话分享成功")
                loadShareSuccessAction()
            }

            override fun onFailure(errorCode: Int) {
                HHLog.e("微信对话分享失败")
            }
        })
    }

    /**
     * QQ分享
     */
    private fun shareToQQ() {
        // The share record is posted before the QQ share starts, so it is sent whatever the
        // listener later reports.
        loadShareSuccessAction()
        // shareToQQ is given the activity; here context is cast to ProAct for that.
        val act = context as ProAct
        val params = Bundle()
        params.putString("title", "邀请您加入老友宝智能平台")
        params.putString("appName", "老友宝智能平台")
        params.putString("targetUrl", HttpUrls.SHARE_DOWNLOAD_URL)
        Tencent.setIsPermissionGranted(true)
        // The share goes through a Tencent instance built from the app id, the application object
        // and the authorities string in Configs.BaseKey.
        Tencent.createInstance(
            Configs.BaseKey.QQ_APPID,
            Apps.getApp(),
            Configs.BaseKey.QQ_APP_AUTHORITIES
        ).shareToQQ(act, params, object : IUiListener {
            // Every listener callback only logs, so the screen does not change after a QQ share.
            override fun onComplete(response: Any?) {
                HHLog.e("onComplete>>>>>>>>${response!!}")
            }

            override fun onError(e: UiError?) {
                HHLog.e("onError: ${e!!.errorMessage}")
            }

            override fun onCancel() {
                HHLog.e("onCancel>>>>>>>>")
            }

            override fun onWarning(code: Int) {
                if (code == -19) {
                    HHLog.e("onWarning: 请授权手Q访问分享的文件的读取权限!")
                }
            }
        })
    }


    /**
     * 获取列表
     */
    fun getList() {
        // Loads all four result sections in one request. showLoading is called before the request
        // is sent.
        showLoading("")
        val params = HttpParams()
        params.put("token", token)
        params.put("uid", uid)
        params.put("page", page)
        params.put("num", 10)
        params.put("keyword", keyWords)
        params.put("type", 1)
        onPostRequestAction(HttpUrls.SEARCH_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // If "data" is missing, the method returns before touching any section, so the
                // previous results stay on screen.
                val data = jsonObject!!.optJSONObject("data") ?: return
                val userList = data.optJSONArray("user_list")
                val quanList = data.optJSONArray("circle_list")
                val dynamicList = data.optJSONArray("dynamic_list")

                // The arrays are read before this check. A code other than 200 leaves every
                // section unchanged.
                if (jsonObject.optInt("code") == 200) {
                    // The data object is read again as raw text for Gson. These replacements turn
                    // empty-string values into null for those two keys. For example, "imgs":""
                    // becomes "imgs":null. They match only that exact text with no spaces.
                    var data1: String = jsonObject.optString("data")
                    data1 = data1.replace("\"circle_content\":\"\"", "\"circle_content\":null")
                    data1 = data1.replace("\"imgs\":\"\"", "\"imgs\":null")
                    val searchInfo = Gson().fromJson(
                        data1,
                        SearchInfo::class.java
                    )

                    // The activity section uses the Gson-parsed beans. The other three sections
                    // use the JSONArrays read above.
                    if (searchInfo.activity_list.size > 0) {
                        findViewById<RecyclerView>(R.id.recyclerActivity).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_no_activity).visibility = View.GONE
                        for (i in 0 until searchInfo.activity_list.size) {
                            // Each bean gets the current keyword, the same way the JSON rows get a
                            // "keywords" key below.
                            searchInfo.activity_list[i].keywords = keyWords
                        }
                        mActivityAdapter!!.setData(searchInfo.activity_list)
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerActivity).visibility = View.GONE
                        findViewById<MediumTextView>(R.id.text_no_activity).visibility = View.VISIBLE
                    }


                    // A null or empty array hides the list and shows text_no_user. Otherwise
                    // setData receives a new list of the response objects.
                    if (userList != null && userList.length() > 0) {
                        findViewById<RecyclerView>(R.id.recyclerUser).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_no_user).visibility = View.GONE
                        val list = ArrayList<JSONObject>()
                        for (i in 0 until userList.length()) {
                            val item = userList.optJSONObject(i)
                            // put changes the response object itself, so the row handed to the
                            // adapter carries "keywords".
                            item.put("keywords", keyWords)
                            list.add(item)
                        }
                        mAdapter!!.setData(list)
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerUser).visibility = View.GONE
                        findViewById<MediumTextView>(R.id.text_no_user).visibility = View.VISIBLE
                    }


                    // Same pattern as the user section, using recyclerQuan and text_no_quan.
                    if (quanList != null && quanList.length() > 0) {
                        findViewById<RecyclerView>(R.id.recyclerQuan).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_no_quan).visibility = View.GONE
                        val list = ArrayList<JSONObject>()
                        for (i in 0 until quanList.length()) {
                            val item = quanList.optJSONObject(i)
                            item.put("keywords", keyWords)
                            list.add(item)
                        }
                        mCircleAdapter!!.setData(list)
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerQuan).visibility = View.GONE
                        findViewById<MediumTextView>(R.id.text_no_quan).visibility = View.VISIBLE
                    }

                    // Same pattern for dynamic posts. These rows are the objects that setStatus
                    // later changes.
                    if (dynamicList != null && dynamicList.length() > 0) {
                        findViewById<RecyclerView>(R.id.recyclerDynamic).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_no_dynamic).visibility = View.GONE

                        val list = ArrayList<JSONObject>()
                        for (i in 0 until dynamicList.length()) {
                            val item = dynamicList.optJSONObject(i)
                            item.put("keywords", keyWords)
                            list.add(item)
                        }
                        mDynamicAdapter!!.setData(list)
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerDynamic).visibility = View.GONE
                        findViewById<MediumTextView>(R.id.text_no_dynamic).visibility = View.VISIBLE
                    }

                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Kind of status change that setStatus sends as "mark": 1 is a like and 2 is a collect. The
     * dynamic click handler sets it.
     */
    var markType = 0
    /**
     * Index of the last tapped dynamic row.
     */
    var position = 0
    /**
     * Sent as "type" by setStatus. The dynamic handler sets it to 3 before each call.
     */
    var type1 = 1

    /**
     * 变化状态
     */
    private fun setStatus(position: Int) {
        // The row object is taken before the request. The reply then changes this same object, so
        // the adapter shows the new state without reloading.
        val item = mDynamicAdapter!!.getItem(position)
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", type1)
        params.put("mark", markType)
        params.put("other_id", item.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 200) {

                    // The toggle is done locally and not read back from the server. For example,
                    // is_fabulous 1 with fabulous_num 5 becomes 0 and 4, and is_fabulous 0 with 5
                    // becomes 1 and 6. markType is read when the reply arrives.
                    if (markType == 1) {
                        val isFabulous = item.optInt("is_fabulous")
                        val fabulousNum = item.optInt("fabulous_num")
                        if (isFabulous == 1) {
                            item.put("is_fabulous", 0)
                            item.put("fabulous_num", (fabulousNum - 1))
                        } else {
                            item.put("is_fabulous", 1)
                            item.put("fabulous_num", (fabulousNum + 1))
                        }

                    } else if (markType == 2) {
                        // Same toggle for collections. is_collection 1 with collection_num 2
                        // becomes 0 and 1.
                        val isCollection = item.optInt("is_collection")
                        val collectionNum = item.optInt("collection_num")
                        if (isCollection == 1) {
                            item.put("is_collection", 0)
                            item.put("collection_num", (collectionNum - 1))

                        } else {
                            item.put("is_collection", 1)
                            item.put("collection_num", (collectionNum + 1))
                        }
                    }
                    // Only the changed row is redrawn, so the scroll position is kept.
                    mDynamicAdapter!!.notifyItemChanged(position)
                }
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }


    /**
     * 加入圈子
     */
    private fun joinCircleAction(position: Int) {
        showLoading("")
        // The row is taken before the request so that the success callback marks that same object.
        val item = mCircleAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("circle_id", item.optString("id"))
        onPostRequestAction(HttpUrls.CIRCLE_JOIN_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The success callback shows the server's message, sends the circle refresh
                // broadcast and sets "is_join" to 1. The next tap on the join view then opens the
                // circle details.
                showToast(msg)
                sendRefreshCircleBroadcast()

                item.put("is_join", 1)
                mCircleAdapter!!.notifyItemChanged(position)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 上报分享记录
     */
    private fun loadShareSuccessAction() {
        // Posts a share record with only uid and token, so no item id is sent. All three callbacks
        // are empty, so the reply is ignored.
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(HttpUrls.DYNAMIC_SHARE_RECORD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }
}
