/*
 * Shows a tab with two collapsible groups of circles, the ones created and the ones joined, in a
 * RecyclerView whose two rows are JSONObjects holding an "isOpen" flag and a "list" array.
 * initData builds the two fixed rows, registers a broadcast receiver, then calls
 * loadCircleListAction, which fetches the created list and chains into loadCircleAction for the
 * joined list. Only when the second request succeeds are both lists written into rows 0 and 1.
 * Expand toggles flip "isOpen" in the shared JSON and request a payload rebind. Search, create and
 * manage controls start other screens.
 */
package com.wt.friends.ui.circle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.circle.act.CircleCreateAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleSelfAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.circle.act.DynamicReleaseAct
import com.wt.friends.ui.circle.adapter.CircleSelfAdapter
import com.wt.friends.ui.home.act.SearchQuanAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class CircleFragment : ProFragment() {
    /**
     * Non-null only after registerRefreshReciver, which is why onDestroy checks it before
     * unregistering.
     */
    private var mRecevier: RefreshCircleRecevier? = null
    /**
     * Created in initRecyclerView; setCircleBrandList and the list setters dereference it with !!,
     * so they need initRecyclerView to have run first.
     */
    private var mBrandAdapter: BrandAdapter? = null
    /**
     * Keeps a reference to the fragment and reloads both circle lists whenever a matching
     * broadcast arrives; Kotlin lets this nested class call the outer private
     * loadCircleListAction.
     */
    class RefreshCircleRecevier(var fragment: CircleFragment) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("refreshCircleRecevier" == intent.action) {
                fragment.loadCircleListAction()
            }
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.tab_circle
    }

    override fun initView() {
        // Pads the title bar down by the status bar height so it is not drawn under the status
        // bar.
        requireView().findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.create_layout).setOnClickListener {
            onIntent(CircleCreateAct::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.manage_layout).setOnClickListener {
            onIntent(CircleSelfAct::class.java)
        }
        requireView().findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            // The text is trimmed, so input of only spaces counts as empty and shows the toast
            // instead of opening search.
            val keywords = getEditTitle()
            if (keywords == "") {
                showToast("请输入您要搜索的圈子")
                return@setOnClickListener
            }
            val intent = Intent().apply {
                this.putExtra("keyWords", keywords)
                setClass(context!!, SearchQuanAct::class.java)
            }
            startActivity(intent)
        }
        requireView().findViewById<MediumEditView>(R.id.edit_keyword)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the IME search action is handled; returning false leaves every other
                    // action, and an empty query, to the editor's default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        val keywords = requireView().findViewById<MediumEditView>(R.id.edit_keyword).text.toString().trim()
                        if (keywords.isEmpty()) {
                            showToast("请输入您要搜索的圈子")
                            return false
                        }
                        // Hides the keyboard, then reuses the search button's click handler so
                        // both paths share the same validation and launch.
                        onHideSoftInput(requireView().findViewById<MediumEditView>(R.id.edit_keyword))
                        requireView().findViewById<MediumTextView>(R.id.text_search).callOnClick()
                        return true
                    }
                    return false
                }
            })
    }

    override fun initData() {
        setCircleBrandList()
        registerRefreshReciver()
        showLoading("")
        loadCircleListAction()
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Pull-to-refresh reloads both lists through the same chained requests as the first load.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { loadCircleListAction() }
        // No paging exists: a load-more gesture just waits 1000 ms and then marks the list as
        // having no more data.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener {
                Handler().postDelayed({
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        .finishLoadMoreWithNoMoreData()
                }, 1000)
            }
    }

    private fun initRecyclerView() {
        // The 12 dp value is passed as the last two spacing arguments of the decoration.
        val padding = Apps.dp2px(12f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                0,
                0,
                padding,
                padding
            )
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mBrandAdapter = BrandAdapter(requireView().findViewById(R.id.recyclerView)).apply {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = this
            requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        }
        // Toggles a group row; the "update" payload sends the bind to the payload branch, which
        // only changes the toggle text, icon and inner list visibility without rebuilding the
        // inner adapter.
        mBrandAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item = mBrandAdapter!!.getItem(position)
            when (childView.id) {
                R.id.open_layout -> {
                    // optBoolean yields false when the key is missing, so a row without "isOpen"
                    // opens on its first tap.
                    item.put("isOpen", !item.optBoolean("isOpen"))
                    mBrandAdapter!!.notifyItemChanged(position, "update")
                }
            }
        }
    }

    private fun getEditTitle(): String {
        return requireView().findViewById<MediumEditView>(R.id.edit_keyword).text.toString().trim()
    }

    private fun registerRefreshReciver() {
        mRecevier = RefreshCircleRecevier(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("refreshCircleRecevier")
        // Uses context!!, so this must run while the fragment is attached.
        context!!.registerReceiver(mRecevier, intentFilter)
    }

    /**
     * Builds exactly two rows, both initially open; the created-circles row must be first and the
     * joined row last, because the list setters write to firstItem/position 0 and
     * lastItem/position 1.
     */
    private fun setCircleBrandList() {
        mBrandAdapter!!.clear()
        val circleJsonData = JSONObject().apply {
            this.put("id", 1)
            this.put("isOpen", true)
            this.put("title", "我创建的圈子")
        }
        mBrandAdapter!!.addFirstItem(circleJsonData)
        val manageJsonData = JSONObject().apply {
            this.put("id", 2)
            this.put("isOpen", true)
            this.put("title", "我加入的圈子")
        }
        mBrandAdapter!!.addLastItem(manageJsonData)
    }

    /**
     * Each circle object is itself given "isOpen" = false, so every inner row starts collapsed
     * after each load.
     */
    private fun setCreateCircleDataList(dataArray: JSONArray) {
        val firstItem = mBrandAdapter!!.firstItem
        val jsonArray = JSONArray()
        for (index in 0 until dataArray.length()) {
            val jsonObject = dataArray.optJSONObject(index)
            jsonObject.put("isOpen", false)
            jsonArray.put(jsonObject)
        }
        // Replacing "list" discards the previous contents, so a refresh fully overwrites the
        // group.
        firstItem!!.put("list", jsonArray)
        // Notifying without a payload triggers the full bind, which recreates the inner adapter
        // from the new "list".
        mBrandAdapter!!.notifyItemChanged(0)
    }

    private fun setJoinCircleDataList(dataArray: JSONArray) {
        val lastItem = mBrandAdapter!!.lastItem
        val jsonArray = JSONArray()
        for (index in 0 until dataArray.length()) {
            val jsonObject = dataArray.optJSONObject(index)
            jsonObject.put("isOpen", false)
            jsonArray.put(jsonObject)
        }
        lastItem!!.put("list", jsonArray)
        mBrandAdapter!!.notifyItemChanged(1)
    }

    /**
     * First of two chained requests; its data is handed to loadCircleAction rather than shown
     * directly, and errors are ignored, leaving the current lists unchanged.
     */
    private fun loadCircleListAction() {
        val httpParams = HttpParams().apply {
            this.put("uid", uid)
            this.put("token", token)
        }
        onPostRequestAction(HttpUrls.CIRCLE_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataArray = jsonObject!!.optJSONArray("data")
                loadCircleAction(dataArray)
            }

            override fun onRequestError(response: JSONObject?) {}
            // Stops the refresh and load-more spinners whether the request succeeded or failed.
            override fun onRequestFinish() {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * The created list arrives as a parameter and is written only after the joined list returns,
     * so both groups update together; if this request fails, neither group changes.
     */
    private fun loadCircleAction(json: JSONArray) {
        val httpParams = HttpParams().apply {
            this.put("uid", uid)
            this.put("token", token)
        }
        onPostRequestAction(HttpUrls.JOIN_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataArray = jsonObject!!.optJSONArray("data")
                setCreateCircleDataList(json)
                setJoinCircleDataList(dataArray!!)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * Unregisters before super.onDestroy so the receiver stops calling into this fragment.
     */
    override fun onDestroy() {
        if (mRecevier != null) {
            context!!.unregisterReceiver(mRecevier)
        }
        super.onDestroy()
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    /**
     * 圈子列表适配器
     */
    class BrandAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_brand) {
        /**
         * Registers clicks on open_layout so the fragment's item-child listener receives them.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.open_layout)
        }

        /**
         * Payload-aware bind: a full notifyItemChanged (empty payloads) goes to the two-argument
         * overload, while an "update" payload only refreshes the expand state.
         */
        override fun onBindViewHolder(
            holder: BGARecyclerViewHolder,
            position: Int,
            payloads: List<Any?>
        ) {
            super.onBindViewHolder(holder, position, payloads)
            if (payloads.isEmpty()) {
                this@BrandAdapter.onBindViewHolder(holder, position)
                return
            }
            val helper = holder.viewHolderHelper
            val itemData = mData[position]
            val itemText = helper.getTextView(R.id.text_open)
            val itemIcon = helper.getImageView(R.id.img_open)
            // Open rows show the collapse label, an up arrow and the inner list; closed rows show
            // the expand label, a down arrow and hide the list.
            if (itemData.optBoolean("isOpen", false)) {
                itemText.text = "收起"
                itemIcon.setImageResource(R.mipmap.pic_up_gray_icon)
                helper.setVisibility(R.id.circle_recycler_view, View.VISIBLE)
            } else {
                itemText.text = "展开"
                itemIcon.setImageResource(R.mipmap.pic_down_gray_icon)
                helper.setVisibility(R.id.circle_recycler_view, View.GONE)
            }
        }

        /**
         * Left empty because all binding happens in the onBindViewHolder overrides.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {}
        /**
         * Full bind: a new LayoutManager and CircleSelfAdapter are created on every call, but the
         * inner rows keep their "isOpen" because the same JSONObjects are reused.
         */
        override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
            super.onBindViewHolder(viewHolder, position)
            val helper = viewHolder.viewHolderHelper
            val itemData = mData[position]
            helper.setText(R.id.text_title, itemData.optString("title"))
            val circleRecyclerView =
                helper.getView(R.id.circle_recycler_view) as RecyclerView
            circleRecyclerView.layoutManager = LinearLayoutManager(mContext)
            val circleAdapter = CircleSelfAdapter(circleRecyclerView)
            circleRecyclerView.adapter = circleAdapter
            circleRecyclerView.itemAnimator = DefaultItemAnimator()
            // The lambda's position is an index into the inner circle list and hides the outer
            // position.
            circleAdapter.setOnItemChildClickListener { parent, childView, position ->
                val item = circleAdapter.getItem(position)
                // Casts the adapter context to ProAct, so the host must be a ProAct for navigation
                // to work.
                val act = mContext as ProAct
                when (childView.id) {
                    R.id.open_layout -> {
                        // Same toggle pattern as the outer list: flip the flag in the JSON and
                        // rebind with a payload.
                        item.put("isOpen", !item.optBoolean("isOpen"))
                        circleAdapter.notifyItemChanged(position, "update")
                    }
                    R.id.content_layout -> {
                        // Opens the details of the circle's content, passing both the circle id
                        // and the id inside "circle_content".
                        val circleContent = item.optJSONObject("circle_content")
                        val bundle = Bundle().apply {
                            this.putString("circleId", item.optString("id"))
                            this.putString("id", circleContent.optString("id"))
                        }
                        act.onIntent(DynamicDetailsAct::class.java, bundle)
                    }
                    R.id.img_thumbs -> {
                        val bundle = Bundle().apply {
                            this.putString("circleId", item.optString("id"))
                        }
                        // Tapping the thumbnail opens the circle's own details screen, keyed only
                        // by circle id.
                        act.onIntent(CircleDetailsAct::class.java, bundle)
                    }
                    R.id.btn_join -> {
                        val bundle = Bundle().apply {
                            // The whole circle JSON is serialized to a string and passed under
                            // "circleItem" to the release screen.
                            this.putString("circleItem", item.toString())
                        }
                        act.onIntent(DynamicReleaseAct::class.java, bundle)
                    }
                }
            }
            val circleList = ArrayList<JSONObject?>()
            // A missing "list", as on the initial rows before both requests finish, yields an
            // empty inner list rather than a failure.
            val circleArray = itemData.optJSONArray("list")
            if (circleArray != null) {
                for (index in 0 until circleArray.length()) {
                    circleList.add(circleArray.optJSONObject(index))
                }
            }
            circleAdapter.data = circleList

            // Mirrors the payload branch's expand-state code; the two must be kept in step or a
            // full rebind and a toggle would show different states.
            val itemText = helper.getTextView(R.id.text_open)
            val itemIcon = helper.getImageView(R.id.img_open)
            if (itemData.optBoolean("isOpen", false)) {
                itemText.text = "收起"
                itemIcon.setImageResource(R.mipmap.pic_up_gray_icon)
                helper.setVisibility(R.id.circle_recycler_view, View.VISIBLE)
            } else {
                itemText.text = "展开"
                itemIcon.setImageResource(R.mipmap.pic_down_gray_icon)
                helper.setVisibility(R.id.circle_recycler_view, View.GONE)
            }
        }
    }

}
