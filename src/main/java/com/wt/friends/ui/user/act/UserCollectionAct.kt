/*
 * Shows the signed-in user's collection list with two category tabs, a three-state sort toggle,
 * pull-to-refresh and paged loading, and per-row actions such as opening details, liking,
 * un-collecting and deleting. Tabs, sort, refresh, load-more, returning from a detail screen and
 * un-collecting all change shared state (mCurtType, mSortType, mPage) and then call
 * loadDataAction. That method posts the query and passes the result to setDataList, which replaces
 * the list on page 1 and appends on later pages. initView must run before initData, because
 * initData dereferences the tab adapter that initTabLayout creates.
 */
package com.wt.friends.ui.user.act

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.mall.act.MallGoodsDetailsAct
import com.wt.friends.ui.user.adapter.CustomTabAdapter
import com.wt.friends.ui.user.adapter.UserCollectionAdapter
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

/**
 * "我的-->收藏"
 */
class UserCollectionAct : ProAct() {

    /**
     * Created in initTabLayout; the non-null assertions elsewhere depend on that having run.
     */
    private var mCustomTabAdapter: CustomTabAdapter? = null
    /**
     * Its data size drives the no-more-data check and the header counter after a row is removed.
     */
    var mCollectionAdapter: UserCollectionAdapter? = null

    /**
     * Page number starting at 1. It is reset to 1 before every full reload, incremented by
     * load-more, and decremented again if that request fails.
     */
    var mPage: Int = 1
    /**
     * Cycles 0 → 1 → 2 → 0 in onCheckSortStatus and is sent as is_sort.
     */
    var mSortType: Int = 0
    /**
     * Id of the selected tab. When it equals 3, loadDataAction sends no "type" parameter; initData
     * overwrites it with the first tab's id.
     */
    var mCurtType: Int = 3
    var mTextCount: TextView? = null
    /**
     * Each entry is "id,title": the part before the comma becomes the tab id and is parsed to Int,
     * and the part after it is the label.
     */
    var mTabList: ArrayList<String> = arrayListOf(
        "3,圈子动态", "5,收藏商品"
    )

    override fun getLayoutId(): Int {
        return R.layout.act_user_collection
    }

    override fun initView() {
        // Adds top padding equal to the status bar height so the title bar is laid out below it.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initTabLayout()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.sort_layout).setOnClickListener {
            onCheckSortStatus()
        }
    }

    /**
     * Turns each tab string into {id, title, isSelect}. For "3,圈子动态" the id is "3", and because it
     * is first it is selected and mCurtType becomes 3.
     */
    override fun initData() {
        val dataList = ArrayList<JSONObject>()
        val size = mTabList.size
        for (index in 0 until size) {
            val jsonObject = JSONObject()
            val split = mTabList[index].split(",")
            jsonObject.put("id", split[0])
            jsonObject.put("title", split[1])
            jsonObject.put("isSelect", false)
            if (index == 0) {
                mCurtType = split[0].toInt()
                jsonObject.put("isSelect", true)
            }
            dataList.add(jsonObject)
        }
        mCustomTabAdapter!!.setData(dataList)

        // The first load always uses page 1 of the first tab.
        showLoading("")
        mPage = 1
        loadDataAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code used when opening a dynamic or goods detail screen. The result
        // code is ignored, so any return reloads page 1 and shows changes made there.
        if (requestCode == 8888) {
            mPage = 1
            loadDataAction()
        }
    }

    /**
     * 初始化Tab导航布局
     */
    private fun initTabLayout() {
        // Two columns, one for each entry in mTabList.
        findViewById<RecyclerView>(R.id.rvTab).layoutManager = GridLayoutManager(context, 2)
        mCustomTabAdapter = CustomTabAdapter(findViewById(R.id.rvTab))
        findViewById<RecyclerView>(R.id.rvTab).adapter = mCustomTabAdapter
        findViewById<RecyclerView>(R.id.rvTab).itemAnimator = DefaultItemAnimator()
        mCustomTabAdapter!!.setOnItemChildListener(object : CustomTabAdapter.IItemClickListener {
            override fun onItemChildClick(view: View, position: Int) {
                val jsonObject = mCustomTabAdapter!!.getItem(position)
                // The tapped tab's id becomes the filter, and the list reloads from page 1 with a
                // loading indicator.
                mCurtType = jsonObject.optInt("id")
                showLoading("")
                mPage = 1
                loadDataAction()
            }
        })
    }

    /**
     * 列表刷新配置
     */
    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Pull-down reloads from page 1 without calling showLoading.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request, and onRequestError rolls it back so a retry
            // asks for the same page.
            mPage++
            loadDataAction()
        }
    }

    /**
     * 初始化RecyclerView列表
     */
    private fun initRecyclerView() {
        val space = Apps.dp2px(12f)
        val verticalSpacing = Apps.dp2px(10f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                space,
                space,
                verticalSpacing,
                verticalSpacing
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mCollectionAdapter = UserCollectionAdapter(findViewById(R.id.recyclerView))
        // The header/footer wrapper is attached instead of the bare adapter so the count header
        // added at the end of this method is shown.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCollectionAdapter!!.headerAndFooterAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Dispatches on the clicked child view. Card or title opens a detail screen chosen by the
        // item's "type": type 1 uses startActivity with an Int id, so returning does not reload.
        // Types 3 and 5 pass a String id (under "goodsId" for goods) with request code 8888. Other
        // types do nothing.
        mCollectionAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val jsonObject = mCollectionAdapter!!.getItem(position)
            if (view.id == R.id.shadowLayout || view.id == R.id.title_tv) {
                when (jsonObject.optInt("type")) {
                    1 -> {
                        val intent = Intent(this, ActivitysDetailAct::class.java)
                        intent.putExtra("id", jsonObject.optInt("id"))
                        startActivity(intent)
                    }
                    3 -> {
                        val bundle = Bundle()
                        bundle.putString("id", jsonObject.optString("id"))
                        onIntentForResult(DynamicDetailsAct::class.java, bundle, 8888)
                    }
                    5 -> {
                        val bundle = Bundle()
                        bundle.putString("goodsId", jsonObject.optString("id"))
                        onIntentForResult(MallGoodsDetailsAct::class.java, bundle, 8888)
                    }
                }
            } else if (view.id == R.id.img_share) {
                // Sharing only shows a toast.
                showToast("分享")
            } else if (view.id == R.id.img_zan) {
                // The like button sends mark 1 and the collect button sends mark 2;
                // onFabulousAction handles the two differently after success.
                onFabulousAction(position, 1)
            } else if (view.id == R.id.img_cang) {
                onFabulousAction(position, 2)
            } else if (view.id == R.id.imgDel) {
                checkGoodsCollectAction(position)
            }
        }
        // Inflated with no parent, so explicit RecyclerView layout params with a 5dp left margin
        // are set before it is added as a header.
        val layout = LayoutInflater.from(context).inflate(R.layout.item_list_count, null)
        val layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(Apps.dp2px(5f), 0, 0, 0)
        layout.layoutParams = layoutParams
        mTextCount = layout.findViewById(R.id.text_count)
        mCollectionAdapter!!.addHeaderView(layout)
    }

    /**
     * 设置排序更改状态
     */
    private fun onCheckSortStatus() {
        // Each tap moves to the next sort state and swaps the icon to match. The list then reloads
        // from page 1.
        when (mSortType) {
            0 -> {
                mSortType = 1
                findViewById<ImageView>(R.id.img_sort).setImageResource(R.mipmap.pic_sort_asc_icon)
            }
            1 -> {
                mSortType = 2
                findViewById<ImageView>(R.id.img_sort).setImageResource(R.mipmap.pic_sort_desc_icon)
            }
            2 -> {
                mSortType = 0
                findViewById<ImageView>(R.id.img_sort).setImageResource(R.mipmap.pic_sort_default_icon)
            }
        }
        mPage = 1
        showLoading("")
        loadDataAction()
    }

    /**
     * 设置界面的数据列表
     * @param totalCount 总数
     * @param dataList 数据列表
     */
    private fun setDataList(
        totalCount: Int,
        dataList: MutableList<JSONObject>
    ) {
        // The header shows the server's total count, not the number of rows loaded.
        mTextCount!!.text = totalCount.toString()
        if (mPage == 1) {
            mCollectionAdapter!!.setData(dataList)
        } else {
            mCollectionAdapter!!.addMoreData(dataList)
        }
        // With count 45 and pages of 20, page 1 leaves 20 < 45 and clears the no-more flag, page 2
        // loads 40, and page 3 reaches 45, so load-more is closed. Clearing the flag on page 1
        // reopens load-more after a reload that follows an exhausted list.
        if (totalCount <= mCollectionAdapter!!.data.size) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        } else if (mPage == 1) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(false)
        }

        // The empty view depends on the server total, not on the rows held by the adapter.
        if (totalCount == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    private fun loadDataAction() {
        val params = HttpParams()
        params.put("is_sort", mSortType)
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        // Fixed page size of 20, which the no-more-data check in setDataList compares against the
        // total.
        params.put("num", 20)
        if (mCurtType != 3) params.put("type", mCurtType)
        onPostRequestAction(HttpUrls.COLLECTION_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: JSONObject?) {
                // Success assumes a non-null response. A missing "count" reads as 0, and each
                // element of "data" is copied into a list.
                val count = response!!.optInt("count")
                val dataArray = response.optJSONArray("data")
                val dataList = ArrayList<JSONObject>()
                val size = dataArray.length()
                for (index in 0 until size) {
                    dataList.add(dataArray.optJSONObject(index))
                }
                setDataList(count, dataList)
            }

            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both spinners are stopped whatever the outcome, since either refresh or
                // load-more may have started this request.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * 点赞和取消赞
     * @param position Int
     */
    private fun onFabulousAction(position: Int, type: Int) {
        // A null item returns before any loading indicator or request.
        val jsonObject = mCollectionAdapter!!.getItem(position) ?: return
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        // The type is always 3, whichever tab is showing.
        params.put("type", 3) // 3、圈子动态
        params.put("mark", type) // 1、点赞 2、取消喜欢
        params.put("other_id", jsonObject.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: JSONObject?) {
                showToast(msg)
                // A like toggles the row locally instead of reloading. For example, is_fabulous 1
                // with fabulous_num 7 becomes 0 and 6, and only that row is redrawn.
                if (type == 1) {
                    if (jsonObject.optInt("is_fabulous") == 1) {
                        jsonObject.put("is_fabulous", 0)
                        jsonObject.put("fabulous_num", jsonObject.optInt("fabulous_num") - 1)
                    } else {
                        jsonObject.put("is_fabulous", 1)
                        jsonObject.put("fabulous_num", jsonObject.optInt("fabulous_num") + 1)
                    }
                    mCollectionAdapter!!.notifyItemChangedWrapper(position)
                } else if (type == 2) {
                    // Un-collecting removes the row locally, and the header then shows the number
                    // of rows still loaded rather than the server total. When no rows remain, page
                    // 1 is fetched again to pull in any later pages.
                    mCollectionAdapter!!.removeItem(position)
                    val size = mCollectionAdapter!!.data.size
                    mTextCount!!.text = "$size"
                    if (size == 0) {// 当前的集合都移除完毕,刷新数据
                        mPage = 1
                        loadDataAction()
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
     * Un-collects a goods item (type 5, mark 2). On success the whole list reloads from page 1
     * rather than removing the row locally, so the header gets the server total again.
     */
    private fun checkGoodsCollectAction(position: Int) {
        val jsonObject = mCollectionAdapter!!.getItem(position)
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("type", 5) // 5、收藏商品
        params.put("mark", 2) // 2、取消收藏
        params.put("other_id", jsonObject.optString("id"))
        onPostRequestAction(HttpUrls.SET_STATUS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: JSONObject?) {
                showToast(msg)
                mPage = 1
                loadDataAction()
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

}
