/*
 * Shows which phone contacts are registered users and lets the user add them as friends. Once
 * READ_CONTACTS is held, getContactsList reads every phone row into mContactsList.
 * loadContactsListAction then posts the joined mobile numbers to the server, and setUserList fills
 * ContactsAdapter with one header row followed by the returned users. The permission is checked in
 * initData and again on each onRestart; if it is missing it is requested, and onGranted or
 * onDenied handles the answer. The adapter's data list is the shared state: the click handler,
 * getIds and onAddFriendsAction all read items from it by position.
 */
package com.wt.friends.ui.message.act

import android.Manifest
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.utils.PermissionPageManagement
import com.wt.friends.utils.dialog.AddFailDialog
import com.wt.friends.utils.dialog.AddFriendsDialog
import com.wt.friends.utils.dialog.TipsDialog
import kotlinx.android.synthetic.main.include_recyclerview_list.*
import org.json.JSONObject

/**
 * 模块：消息
 * 功能：通讯录好友
 */
class ContactsAct : ProAct() {

    // 适配器
    var mAdapter: ContactsAdapter? = null
    /**
     * Raw phone rows built by getContactsList, used only for their mobile values. It is allocated
     * in initRecyclerView and dereferenced with !!, so initRecyclerView must run before any
     * contact read.
     */
    var mContactsList: ArrayList<JSONObject>? = null

    //声明需要申请的权限
    private val permissionsGroups = arrayOf(
            Manifest.permission.READ_CONTACTS
    )

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        // 设置标题
        setTitle("通讯录好友")
        // 返回按钮
        setBackText("返回", Color.parseColor("#1A1D2C"))
        // 初始化刷新布局
        initRefreshLayout()
        // 初始化列表
        initRecyclerView()
    }

    override fun initData() {

        // Contacts are read here only if the permission is already held; otherwise the result of
        // the request arrives in onGranted or onDenied, and onGranted starts the read.
        if (isHasPermissions(permissionsGroups)) {
            getContactsList()
        } else {
            // 请求需要的权限
            hasRequestPermissions(permissionsGroups)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // This repeats on every return to the foreground, for example after the settings page
        // opened from onDenied. A permission granted there then takes effect, and the list is
        // rebuilt from scratch.
        if (isHasPermissions(permissionsGroups)) {
            getContactsList()
        } else {
            // 请求需要的权限
            hasRequestPermissions(permissionsGroups)
        }
    }

    override fun initListener() {
    }

    override fun onGranted(permissions: List<String>, all: Boolean) {
        super.onGranted(permissions, all)
        // The read starts as soon as the grant arrives, because initData returned without loading
        // anything.
        getContactsList()
    }

    override fun onDenied(permissions: List<String>, never: Boolean) {
        super.onDenied(permissions, never)
        // 提示获取权限
        val tipsDialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button acts, handing off to
                // PermissionPageManagement.goToSetting; any other view id falls through without
                // action.
                when (view!!.id) {
                    R.id.tv_confirm -> {
                        PermissionPageManagement.goToSetting(this@ContactsAct)
                    }
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("请在设置-应用-老友宝智能平台-权限管理中开启联系人权限，否则可能会影响功能体验")
        tipsDialog.setConfirmText("去设置", Color.parseColor("#2679C5"))
        tipsDialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    /**
     * 初始化刷新布局
     */
    fun initRefreshLayout() {
        //禁止刷新功能
        refreshLayout.setEnableLoadMore(false)
        // Both pull-to-refresh and load-more are switched off, so the listeners registered below
        // are not reached through gestures.
        refreshLayout.setEnableRefresh(false)
        //刷新监听
        refreshLayout.setOnRefreshListener { refreshLayout -> onRefresh(refreshLayout) }
        //加载更多监听
        refreshLayout.setOnLoadMoreListener { refreshLayout -> onLoadMore(refreshLayout) }
    }

    /**
     * 初始化列表
     */
    fun initRecyclerView() {

        mContactsList = ArrayList<JSONObject>()

        // 初始化列表布局管理器及方向
        recyclerView.layoutManager = LinearLayoutManager(context)
        // 初始化列表适配器
        mAdapter = ContactsAdapter(recyclerView)
        // A single child-click listener serves every row. position counts the header row that
        // setUserList adds first, so the header is position 0 and contacts start at 1.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            // 获取当前点击项数据
            val item = mAdapter!!.getItem(position)
            // 功能判断：全部添加、单独添加
            when (childView.id) {
                //全部添加
                R.id.add_all_layout -> {
                    // 数据判断：ids为空则不做任何处理
                    val ids = getIds();
                    // The ids are computed here to decide whether to open the dialog, and computed
                    // again on confirm, so the request uses the list as it stands when the user
                    // confirms.
                    if (ids.isEmpty()) {
                        showToast("没有查找到手机联系人")
                    } else {
                        val dialog = AddFriendsDialog(this, object : AddFriendsDialog.OnClick {
                            override fun click(view: View?, content: String) {
                                when (view!!.id) {
                                    // Either confirm control sends the request together with the
                                    // message typed into the dialog (content).
                                    R.id.text_sure, R.id.text_complete -> {
                                        // 数据判断：ids为空则不做任何处理
                                        val ids = getIds();
                                        if (ids.isEmpty()) {
                                            showToast("没有可添加的好友")
                                        } else {
                                            onAddFriendsByIdsAction(ids, content);
                                        }
                                    }
                                }
                            }
                        })
                        dialog.show()
                    }
                }
                //单独添加
                R.id.text_add -> {
                    // 查看信息操作：判断是否已经存在
                    val model = item;
                    // Existing friends (is_friends == 1) open the profile page, with their server
                    // id passed as friendId, instead of an add dialog. This matches the label the
                    // adapter shows for them.
                    if (model.optInt("is_friends") == 1) {
                        val bundle = Bundle();
                        bundle.putString("friendId", model.optString("id"))
                        onIntent(CircleFriendInfoAct::class.java, bundle)
                    } else {
                        val dialog = AddFriendsDialog(this, object : AddFriendsDialog.OnClick {
                            override fun click(view: View?, content: String) {
                                when (view!!.id) {
                                    R.id.text_sure, R.id.text_complete -> {
                                        // The position is passed rather than the item, so
                                        // onAddFriendsAction reads the row from the adapter again
                                        // at confirm time.
                                        onAddFriendsAction(position, content)
                                    }
                                }
                            }
                        })
                        dialog.show()
                    }
                }
            }
        }
        recyclerView.adapter = mAdapter
        // 设置空布局文本
        base_empty_text.text = "暂无联系人"
    }


    /**
     * 设置用户列表数据
     */
    private fun setUserList(list: List<JSONObject>) {
        // 清空列表数据
        mAdapter!!.clear()
        // The header is a bare JSONObject with itemType 1. ContactsAdapter picks the header layout
        // from this flag and skips binding for it, and getIds skips it.
        val header = JSONObject()
        header.put("itemType", 1)
        // 添加列表头
        mAdapter!!.addFirstItem(header)
        // 判断是否含有数据，
        // 无数据则显示空布局
        // 有数据则将数据添加到列表中
        if (list.isEmpty()) {
            // The header row stays in the adapter, so the empty text appears alongside the header
            // rather than replacing the list.
            base_empty_text.visibility = View.VISIBLE
        } else {
            mAdapter!!.addMoreData(list)
        }
    }


    /**
     * 获取手机通讯录联系人列表
     */
    private fun getContactsList() {
        // Clearing first lets this run repeatedly, from initData, onRestart and onGranted, without
        // piling up duplicate entries.
        mContactsList!!.clear()
        var phoneCursor: Cursor? = null
        try {
            // This queries the phone-number data rows with all columns, so a contact with two
            // numbers yields two rows and two entries.
            phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)
            while (phoneCursor!!.moveToNext()) {
                val nickName = JSONObject()
                //得到联系人名称
                val name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                //得到电话号码
                val phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The photo columns are looked up by literal name. getString returns null for
                // empty cells, and JSONObject.put with a null value leaves that key out.
                val photoId = phoneCursor.getString(phoneCursor.getColumnIndex("photo_id"))
                val photoFileId = phoneCursor.getString(phoneCursor.getColumnIndex("photo_file_id"))
                val photoUri = phoneCursor.getString(phoneCursor.getColumnIndex("photo_uri"))
                val photoThumbUri = phoneCursor.getString(phoneCursor.getColumnIndex("photo_thumb_uri"))

                nickName.put("photoId", photoId)
                nickName.put("photoFileId", photoFileId)
                nickName.put("photoUri", photoUri)
                nickName.put("photoThumbUri", photoThumbUri)

                // itemType 0 marks an ordinary row. The rows actually displayed come from the
                // server response, not from these objects.
                nickName.put("itemType", 0)
                nickName.put("headerUrl", "https://gimg2.baidu.com/image_search/src=http%3A%2F%2Fc-ssl.duitang.com%2Fuploads%2Fblog%2F202107%2F11%2F20210711101603_fd40d.thumb.1000_0.jpeg&refer=http%3A%2F%2Fc-ssl.duitang.com&app=2002&size=f9999,10000&q=a80&n=0&g=0n&fmt=auto?sec=1672394272&t=70974ff705c34dd26e397e97b0374a9e")
                nickName.put("nickName", name)
                nickName.put("mobile", phoneNumber)

                HHLog.e("联系人>>>>>>" + nickName)
                // 添加到通讯录集合中
                mContactsList!!.add(nickName)
            }
        } catch (e: Exception) {
            // A failing query or column lookup ends the loop early; whatever rows were collected
            // before the failure are still sent, because the request starts in finally.
            e.printStackTrace();
        } finally {
            // Because closing and requesting happen in finally, the server lookup runs after every
            // read attempt.
            phoneCursor!!.close()
            // 获取通讯录好友、非好友信息
            loadContactsListAction();
        }
    }

    /**
     * 获取手机号对应的 id （过滤掉已经是好友的）
     */
    fun getIds(): String {
        // Builds a comma-separated list of ids from the adapter's current rows. For example,
        // [header, {id:5}, {id:8,is_friends:1}, {id:9}] gives "5,9" once the trailing comma is
        // cut. An empty result means nobody can be added.
        var ids = "";
        val size = mAdapter!!.data.size
        for (index in 0..size - 1) {
            val item = mAdapter!!.getItem(index)
            // 是否好友：好友id不添加集合中
            if (item.optInt("itemType") == 1 || item.optInt("is_friends") == 1) {
                continue;
            }
            ids += item.optString("id") + ",";
        }
        // This guard keeps substring from receiving a negative end when no id was appended.
        if (ids.length > 0) {
            ids = ids.substring(0, ids.length - 1);
        }
        return ids;
    }

    // 根据手机号获取用户数据
    private fun loadContactsListAction() {
        // 数据处理
        var mobiles = "";
        // 获取手机号码数据
        for (obj in mContactsList!!) {
            val mobile = obj.optString("mobile");
            // Only spaces are stripped, so "123 456 789" is sent as "123456789"; other separators
            // such as dashes stay in the number.
            val mobileValue = mobile.replace(" ", "");
            mobiles = mobiles + mobileValue + ",";
        }
        // mobiles is empty only when mContactsList is empty, because each contact adds at least a
        // comma. In that case no request is sent and the adapter is left untouched.
        if (mobiles.length == 0) {
            showToast("没有查找到手机联系人");
            return;
        }
        if (mobiles.length > 0) {
            // This drops the trailing comma, so "111,222," becomes "111,222".
            mobiles = mobiles.substring(0, mobiles.length - 1);
        }
        HHLog.e("手机号码组：" + mobiles)
        showLoading("");
        val params = HttpParams()
        // uid and token, inherited from ProAct, are sent with every request on this screen.
        params.put("uid", uid)
        params.put("token", token)
        params.put("mobile", mobiles)
        onPostRequestAction(HttpUrls.USER_LIST_BY_MOBILE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The code expects data.userinfo to be an array of user objects and shows each one
                // as it arrives. The adapter therefore reads head_icon, nickname, is_friends and
                // id from the server's fields.
                val data = jsonObject!!.optJSONObject("data");
                val array = data.optJSONArray("userinfo");
                val dataList = ArrayList<JSONObject>();
                // The range 0..length-1 is empty for an empty array, so an empty userinfo leads
                // setUserList to show the empty text.
                for (index in 0..array.length() - 1) {
                    val model = array.optJSONObject(index)
                    //添加数据
                    dataList.add(model);
                }
                // 将数据展示页面上
                setUserList(dataList)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    // 添加单个好友
    fun onAddFriendsAction(position: Int, content: String) {
        // 获取当前点击项数据
        val item = mAdapter!!.getItem(position)
        // 显示进度
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid);
        params.put("token", token)
        // The row's server id, not its phone number, identifies whom to add.
        params.put("user_id", item.optString("id"))
        params.put("content", content)
        onPostRequestAction(HttpUrls.ADD_USER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val code = jsonObject!!.optInt("code")
                // Code 200 shows the server's message. Code 202 opens AddFailDialog, whose click
                // handler does nothing. Other codes produce no message here.
                if (code == 200) {
                    // 添加好友成功
                    showToast(msg)
                } else if (code == 202) {
                    val dialog = AddFailDialog(this@ContactsAct, object : AddFailDialog.OnClick {
                        override fun click(view: View?, content: String) {

                        }
                    });
                    dialog.show();
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    // 根据ids添加好友
    fun onAddFriendsByIdsAction(ids: String, content: String) {
        showLoading("");
        val params = HttpParams()
        params.put("uid", uid);
        params.put("token", token)
        // ids is the comma-joined string from getIds. The server's message is shown whatever code
        // comes back.
        params.put("user_ids", ids);
        params.put("content", content);
        onPostRequestAction(HttpUrls.ADD_FRIENDS_IDS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                jsonObject!!.optInt("code")
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }


    /**
     * 刷新监听
     */
    private fun onRefresh(refreshLayout: RefreshLayout) {

    }

    /**
     * 加载更多
     */

    private fun onLoadMore(refreshLayout: RefreshLayout) {

    }


    /**
     * Adapter over a mixed list: one header object followed by server user objects, with the kind
     * of each row decided by itemType.
     */
    class ContactsAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {

        override fun getItemViewType(position: Int): Int {
            val model = getItem(position);
            // The layout id itself serves as the view type, so each row inflates its own layout. A
            // missing itemType counts as 0, which means a contact row.
            return if (model.optInt("itemType", 0) == 1) R.layout.item_contacts_header else R.layout.item_contacts
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Clicks on these child ids are routed to the listener set in initRecyclerView.
            helper.setItemChildClickListener(R.id.addTextView);
            helper.setItemChildClickListener(R.id.add_all_layout);
            helper.setItemChildClickListener(R.id.text_add);
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            // The header row has no fields to bind, so only contact rows are filled.
            if (model.optInt("itemType", 0) != 1) {
                // 头像
                val headerView = helper.getImageView(R.id.headerView);
                ImageUtil.getInstance().loadImage(mContext, headerView, model.optString("head_icon"));
                // 昵称
                helper.setText(R.id.nickNameView, model.optString("nickname"));
                // 添加
                val addView = helper.getTextView(R.id.text_add);
                // This label mirrors the branch in initRecyclerView: friends see a view-info
                // action and everyone else sees an add action.
                if (model.optInt("is_friends") == 1) {
                    addView.setText("查看信息");
                } else {
                    addView.setText("+加好友");
                }
            }
        }

    }

}
