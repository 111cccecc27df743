/*
 * Runs a message screen with three sub-tabs: chats, system messages and a friend list. All three
 * share one RecyclerView and one SmartRefreshLayout. refreshView restyles the tab headers, builds
 * a fresh adapter for the chosen tab, starts that tab's load and records the tab in `type`. The
 * refresh and load-more listeners and the broadcast receiver read `type` to pick the matching
 * loader. Each loader posts uid and token through onPostRequestAction, parses "data" with Gson and
 * the TypeToken subclasses, and ends the refresh state. Unread badges are fetched on resume and on
 * each broadcast, and only the friend list uses the shared `page` counter.
 */
package com.wt.friends.ui.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNSemiBoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.bean.MessageBean
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.home.act.SearchUserAct
import com.wt.friends.ui.message.act.ChatAct
import com.wt.friends.ui.message.act.FriendsAddAct
import com.wt.friends.ui.message.act.FriendsApplyAct
import com.wt.friends.ui.message.act.SystemActivityAct
import com.wt.friends.ui.message.act.SystemCommentAct
import com.wt.friends.ui.message.act.SystemFollowAct
import com.wt.friends.ui.message.act.SystemMsgAct
import com.wt.friends.ui.message.act.SystemOrderAct
import com.wt.friends.ui.message.act.SystemQuanAct
import com.wt.friends.ui.message.act.SystemZanAct
import com.wt.friends.ui.message.act.SystemZhuanAct
import com.wt.friends.ui.message.adapter.FriendsAdapter
import com.wt.friends.ui.message.adapter.FriendsChatAdapter
import com.wt.friends.ui.message.adapter.MessageMsgAdapter

import org.json.JSONObject

class MsgFragment : ProFragment() {

    /**
     * Each of these is replaced with a new instance every time refreshView selects its tab. Only
     * the current tab's adapter is attached to the RecyclerView.
     */
    var mChatAdapter: FriendsChatAdapter? = null
    var mMsgAdapter: MessageMsgAdapter? = null
    var mFriendsAdapter: FriendsAdapter? = null
    /**
     * Kept so onDestroy can unregister the same receiver instance that registerRefreshMsgReciver
     * registered.
     */
    private var mRecevier: MsgRefreshRecevier? = null
    /**
     * Selected tab: 0 is chats, 1 is system messages, 2 is the friend list. It is written at the
     * end of refreshView and read by the refresh listeners and the receiver.
     */
    var type = 0
    /**
     * Index of the chat row whose delete button was tapped last. It is only written here and is
     * not used to remove the row.
     */
    var position = 0
    /**
     * One-based page for the friend list. It is reset to 1 on pull-to-refresh and tab setup,
     * incremented on load-more, and rolled back when a load-more request fails.
     */
    var page = 1
    /**
     * Header row of the chat tab, assigned in initRecyclerView. The chat loader writes into it, so
     * that loader must not run before initRecyclerView.
     */
    lateinit var headerView: View

    override fun getLayoutId(): Int {
        return R.layout.tab_msg
    }

    override fun initData() {

    }

    override fun initView() {
        // Top padding is the status bar height plus 10dp, so the tab bar sits below the status
        // bar.
        requireView().findViewById<LinearLayout>(R.id.parent_layout).setPadding(0, getStatusBarHeight() + Apps.dp2px(10f), 0 , 0)
        // Builds the chat tab and starts its load first. The refresh listeners are then attached,
        // and the broadcast receiver is registered last.
        refreshView(0)
        initRefreshLayout()
        registerRefreshMsgReciver()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the current tab on every resume, so its list is reloaded with a fresh adapter,
        // then refreshes the unread badges.
        refreshView(type)
        loadMessageUnReadNumAction()
    }

    override fun initListener() {
        // Tapping a header calls refreshView even if that tab is already selected, which recreates
        // its adapter and reloads it.
        requireView().findViewById<RelativeLayout>(R.id.relative_friends).setOnClickListener {
            refreshView(0)
        }

        requireView().findViewById<RelativeLayout>(R.id.relative_system).setOnClickListener {
            refreshView(1)
        }

        requireView().findViewById<RelativeLayout>(R.id.relative_friends_list).setOnClickListener {
            refreshView(2)
        }

        // This add-friend icon is only made visible on tab 2.
        requireView().findViewById<ImageView>(R.id.image_share).setOnClickListener {
            onIntent(FriendsAddAct::class.java)
        }

        // An empty keyword only shows the toast "please enter search content". Any other keyword
        // opens SearchUserAct with keyWords and searchType 6.
        requireView().findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            val keyWord = requireView().findViewById<MediumEditView>(R.id.edit_keyword).text.toString()
            if (keyWord == "") {
                showToast("请输入搜索内容")
                return@setOnClickListener
            }

            val intent = Intent()
            intent.putExtra("keyWords", keyWord)
            intent.putExtra("searchType", 6)
            intent.setClass(requireActivity(), SearchUserAct::class.java)
            startActivity(intent)
        }

        //回车键监听
        requireView().findViewById<MediumEditView>(R.id.edit_keyword).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Only the IME search action is handled. The keyword is trimmed here, so input made
            // only of spaces counts as empty. Returning true consumes the action, and returning
            // false leaves it to default handling.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    var keyWord = requireView().findViewById<MediumEditView>(R.id.edit_keyword).text.toString().trim()

                    if (keyWord.isEmpty()) {
                        showToast("请输入搜索内容");
                        return false;
                    }

                    // Hides the soft keyboard before leaving for the search screen.
                    onHideSoftInput(requireView().findViewById<MediumEditView>(R.id.edit_keyword))
                    val intent = Intent()
                    intent.putExtra("keyWords", keyWord)
                    intent.putExtra("searchType", 6)
                    intent.setClass(requireActivity(), SearchUserAct::class.java)
                    startActivity(intent);
                    return true
                }
                return false
            }
        })
    }

    fun initRefreshLayout() {
        // Load-more is enabled here, but refreshView turns it off again on the system tab and back
        // on for the other tabs.
        requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)

        // Pull-to-refresh resets paging to the first page and reloads only the source of the
        // current tab.
        requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            when (type) {
                0 -> {
                    loadFriendsChatMessageAction()
                }
                1 -> {
                    loadSystemMessageAction()
                }
                2 -> {
                    loadFriendsListAction()
                }
            }
        }

        // The page is incremented before branching. Only the friend list is paged, so the chat and
        // system tabs end load-more at once with the no-more-data state. Their extra increment is
        // undone by the next refresh or tab setup, which resets page to 1.
        requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            page++

            when (type) {
                0 -> {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
                1 -> {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
                2 -> {
                    loadFriendsListAction()
                }
            }
        }
    }
    /**
     * Builds the chat tab: a new adapter, row click handling, the friend-apply header, and an
     * initial load.
     */
    fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        mChatAdapter = FriendsChatAdapter(requireView().findViewById(R.id.recyclerView))
        mChatAdapter?.setOnItemChildClickListener { _, view, position ->
            val item = mChatAdapter!!.getItem(position)
            if (view.id == R.id.container_layout) {
                val bundle  = Bundle()
                // friendId is passed as a string. The title prefers remarks: with remarks "" and
                // to_nickname "Tom", toNickName is "Tom".
                bundle.putString("friendId", item.to_uid.toString())
                val remarks = item.remarks
                bundle.putString("toNickName", if (remarks.isEmpty()) item.to_nickname else remarks)
                onIntent(ChatAct::class.java, bundle)
            } else if (view.id == R.id.del_btn) {
                // The row is not removed locally; deleteChat reloads the whole chat list once the
                // server confirms the delete.
                this.position = position
                deleteChat(item)
            }
        }

        // The header-and-footer wrapper is attached so the header row shows above the chats. The
        // other tabs attach their adapters directly.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mChatAdapter?.headerAndFooterAdapter

        // Inflating with a null parent drops the root's layout params, so explicit params give the
        // header full width and wrapped height.
        val headView: View = LayoutInflater.from(requireContext()).inflate(R.layout.item_friends_head, null)
        headerView = headView
        headerView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Tapping the header summary opens the friend-apply list.
        headerView.findViewById<LinearLayout>(R.id.itemLayout).setOnClickListener {
            onIntent(FriendsApplyAct::class.java)
        }
        mChatAdapter?.addHeaderView(headerView)

        // Loads only when the newly built adapter holds no rows.
        if (mChatAdapter?.data!!.isEmpty()) {
            page = 1
            loadFriendsChatMessageAction()
        }
    }

    /**
     * Builds the friend-list tab with its own adapter and a first-page load when the adapter is
     * empty.
     */
    fun initFriendsRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        mFriendsAdapter = FriendsAdapter(requireView().findViewById(R.id.recyclerView))
        mFriendsAdapter?.setOnItemChildClickListener { _, view, position ->
            val item = mFriendsAdapter!!.getItem(position)
            if (view.id == R.id.container_layout) {
                // is_view 0 opens a chat titled with the nickname. Any other value opens
                // CircleFriendInfoAct with only friendId.
                if (item.is_view == 0) {
                    val bundle  = Bundle()
                    bundle.putString("friendId", item.to_uid.toString())
                    bundle.putString("toNickName", item.nickname)
                    onIntent(ChatAct::class.java, bundle)
                } else {
                    val bundle  = Bundle()
                    bundle.putString("friendId", item.to_uid.toString())
                    onIntent(CircleFriendInfoAct::class.java, bundle)
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mFriendsAdapter

        if (mFriendsAdapter?.data!!.isEmpty()) {
            page = 1
            loadFriendsListAction()
        }
    }

    /**
     * Builds the system-message tab. It has no paging and always loads on setup.
     */
    fun initMsgRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        mMsgAdapter = MessageMsgAdapter(requireView().findViewById(R.id.recyclerView))
        mMsgAdapter?.setOnItemChildClickListener { _, view, position ->
            val item = mMsgAdapter!!.getItem(position)
            if (view.id == R.id.container_layout) {
                // Maps item.type to a detail screen. Type 6, and any value not listed, does
                // nothing on tap.
                if (item.type == 1) {
                    onIntent(SystemMsgAct::class.java)
                } else if (item.type == 2) {
                    onIntent(SystemActivityAct::class.java)
                } else if (item.type == 3) {
                    onIntent(SystemFollowAct::class.java)
                } else if (item.type == 4) {
                    onIntent(SystemZanAct::class.java)
                } else if (item.type == 5) {
                    onIntent(SystemCommentAct::class.java)
                } else if (item.type == 7) {
                    onIntent(SystemQuanAct::class.java)
                } else if (item.type == 8) {
                    onIntent(SystemZhuanAct::class.java)
                } else if (item.type == 9) {
                    onIntent(SystemOrderAct::class.java)
                } 
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mMsgAdapter

        page = 1
        loadSystemMessageAction()
    }

    /**
     * First resets all three headers to grey 18sp with hidden underlines, and hides the list, the
     * list area and the share icon. Then it shows the chosen tab in black 20sp with its underline
     * and builds its list. A type outside 0..2 leaves the list hidden but is still stored.
     */
    fun refreshView(type : Int) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.list_friends).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.image_share).visibility = View.GONE

        requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends).setTextColor(Color.parseColor("#8D8F9C"))
        requireView().findViewById<View>(R.id.view_friends).visibility = View.INVISIBLE
        requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_18))

        requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_system).setTextColor(Color.parseColor("#8D8F9C"))
        requireView().findViewById<View>(R.id.view_system).visibility = View.INVISIBLE
        requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_system).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_18))

        requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends_list).setTextColor(Color.parseColor("#8D8F9C"))
        requireView().findViewById<View>(R.id.view_friends_list).visibility = View.INVISIBLE
        requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends_list).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_18))

        // Re-enabled on every switch because case 1 turns load-more off.
        requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)

        when (type) {
            0 -> {
                requireView().findViewById<RelativeLayout>(R.id.list_friends).visibility = View.VISIBLE
                requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends).setTextColor(Color.parseColor("#000000"))
                requireView().findViewById<View>(R.id.view_friends).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_20))

                initRecyclerView()
            }

            1 -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
                requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_system).setTextColor(Color.parseColor("#000000"))
                requireView().findViewById<View>(R.id.view_system).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_system).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_20))
                requireView().findViewById<RelativeLayout>(R.id.list_friends).visibility = View.VISIBLE

                initMsgRecyclerView()
            }

            2 -> {
                requireView().findViewById<ImageView>(R.id.image_share).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.list_friends).visibility = View.VISIBLE
                requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends_list).setTextColor(Color.parseColor("#000000"))
                requireView().findViewById<View>(R.id.view_friends_list).visibility = View.VISIBLE
                requireView().findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_friends_list).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp_20))

                initFriendsRecyclerView()
            }
        }

        // Stored after the tab is built, and read later by the refresh listeners and the receiver.
        this.type = type
    }

    /**
     * Replaces the whole system-message list on each success and hides the empty layout. A
     * response code other than 200 leaves the list unchanged.
     */
    private fun loadSystemMessageAction() {
        showLoading("");
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)

        onPostRequestAction(HttpUrls.MSG_INDEX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                if (resObj!!.optInt("code") == 200) {
                    val dataStr = resObj.optString("data")
                    // data is parsed as a JSON array. The TypeToken subclass carries the generic
                    // list type that Gson needs.
                    val  messageList: ArrayList<MessageBean> = Gson().fromJson(dataStr, SystemMessageListType().type)
                    mMsgAdapter!!.setData(messageList);
                    requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
                // finishRefresh(false) ends the pull-to-refresh state and marks it failed.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Requests one page of 20 friends for the current page value.
     */
    private fun loadFriendsListAction() {
        showLoading("");
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", page)
        params.put("num", 20)

        onPostRequestAction(HttpUrls.FRIENDS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                if (resObj!!.optInt("code") == 200) {
                    val dataStr = resObj.optString("data");
                    val  messageList: ArrayList<MessageBean> = Gson().fromJson(dataStr, FriendsMessageListType().type)
                    // Page 1 replaces the rows and switches between the list and the empty layout,
                    // whose text is set to "no friends yet". Later pages append rows instead.
                    if (page == 1) {
                        if (mFriendsAdapter != null) {
                            mFriendsAdapter?.setData(messageList);
                            requireView().findViewById<MediumTextView>(R.id.base_empty_text).setText("暂无好友");
                            if (messageList.size == 0) {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // For example, if page 3 returns 0 items, the footer shows no-more-data.
                        // If it returns 20 items, load-more finishes normally and the items are
                        // appended.
                        if (messageList.size == 0) {
                            requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                        } else {
                            requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                        }
                        mFriendsAdapter!!.addMoreData(messageList)
                    }
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
                // A failed load-more undoes the increment: if page 3 fails, page goes back to 2,
                // so the next pull-up requests 3 again. A failed first page only ends the refresh
                // state.
                if (page > 1) {
                    page--
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
                } else {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                }
            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Deletes the conversation from uid to item.to_uid. A response code of 200 reloads the chat
     * list, and any other result changes nothing on screen.
     */
    private fun deleteChat(item : MessageBean) {
        showLoading("")
        val params = HttpParams()
        params.put("from", uid);
        params.put("token", token)
        params.put("to", item.to_uid)
        onPostRequestAction(HttpUrls.CHAT_DETELE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                if (resObj!!.optInt("code") == 200) {
                    loadFriendsChatMessageAction()
                }
            }
            override fun onRequestError(resObj: JSONObject?) {

            }
            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Does nothing when not logged in. The response's data object holds a "chat" array and a
     * "friends" summary object for the header.
     */
    private fun loadFriendsChatMessageAction() {
        if (!isLogin()) {
            return
        }

        showLoading("");
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)

        onPostRequestAction(HttpUrls.CHAT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                if (resObj!!.optInt("code") == 200) {
                    val chatStr = resObj.optJSONObject("data")!!.optString("chat")
                    val friendsObj = resObj.optJSONObject("data")!!.optJSONObject("friends")
                    val  messageList: ArrayList<MessageBean> = Gson().fromJson(chatStr, ChatMessageListType().type)
                    // Clearing before setData makes the new response fully replace the old rows.
                    mChatAdapter!!.clear()
                    mChatAdapter!!.setData(messageList)

                    // The header shows the friends summary's content, time and count.
                    headerView.findViewById<MediumTextView>(R.id.text_content).text = friendsObj!!.optString("content")
                    headerView.findViewById<MediumTextView>(R.id.text_time).text = friendsObj.optString("time")

                    // getInt, unlike optInt, throws JSONException when count is missing or not
                    // numeric.
                    val count = friendsObj.getInt("count")
                    headerView.findViewById<MediumTextView>(R.id.text_list_num).text = count.toString()
                    // INVISIBLE rather than GONE keeps the badge's space, so the header layout
                    // does not shift.
                    if (count > 0) {
                        headerView.findViewById<MediumTextView>(R.id.text_list_num).visibility = View.VISIBLE;
                    } else {
                        headerView.findViewById<MediumTextView>(R.id.text_list_num).visibility = View.INVISIBLE;
                    }
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
            }

            override fun onRequestFinish() {
            }

        })
    }

    /**
     * Fetches unread counts: data.message feeds the system tab badge, and data.chat feeds the
     * chats tab badge. Does nothing when not logged in.
     */
    private fun loadMessageUnReadNumAction() {
        if (!isLogin()) {
            return
        }

        showLoading("");
        val params = HttpParams()
        params.put("uid", uid);
        params.put("token", token);

        onPostRequestAction(HttpUrls.MESSAGE_NUM_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                if (resObj!!.optInt("code") == 200) {
                    val dataObj = resObj.optJSONObject("data")!!;
                    val messageNum = dataObj.optInt("message");
                    val chatNum = dataObj.optInt("chat");

                    requireView().findViewById<TextView>(R.id.text_friends_num).setText(chatNum.toString());
                    requireView().findViewById<TextView>(R.id.text_system_num).setText(messageNum.toString());

                    // A count of 0 hides the badge but keeps its space. For example, message 3
                    // shows "3", and message 0 leaves it invisible.
                    if (messageNum > 0) {
                        requireView().findViewById<TextView>(R.id.text_system_num).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.text_system_num).visibility = View.INVISIBLE
                    }

                    if (chatNum > 0) {
                        requireView().findViewById<TextView>(R.id.text_friends_num).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.text_friends_num).visibility = View.INVISIBLE
                    }
                }
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Listens for the two actions on the fragment's context. The registration is undone in
     * onDestroy.
     */
    private fun registerRefreshMsgReciver() {
        mRecevier = MsgRefreshRecevier(this)
        val filter = IntentFilter()
        filter.addAction("refreshApplyMsg")
        filter.addAction("refreshChatMsg")
        requireContext().registerReceiver(mRecevier, filter)
    }

    /**
     * A nested class, not an inner class, so it holds the fragment through the constructor field.
     * Either action refreshes the badges and reloads the current list on the chat or system tab.
     * The friend-list tab is not reloaded.
     */
    class MsgRefreshRecevier constructor(var fragment: MsgFragment): BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            fragment.loadMessageUnReadNumAction()

            if (fragment.type == 0) {
                fragment.loadFriendsChatMessageAction()
            } else if (fragment.type == 1){
                fragment.loadSystemMessageAction()
            }

            if ("refreshApplyMsg" == intent.action) {

            } else if ("refreshChatMsg" == intent.action) {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters only when registerRefreshMsgReciver created a receiver.
        if (mRecevier != null) {
            requireContext().unregisterReceiver(mRecevier)
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }
}
