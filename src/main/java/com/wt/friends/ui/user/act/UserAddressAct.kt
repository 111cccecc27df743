/*
 * Shows a paged list of the user's mall delivery addresses and lets them add, edit, set as default
 * or delete an entry. initData loads page 1, and pull-to-refresh or load-more changes mPage before
 * calling loadAddressListAction, whose callback passes the parsed JSON items and the server total
 * to setAddressList. Adding and editing open UserAddressAddAct with request code 8888, and a 7777
 * result reloads from page 1. Setting the default and deleting both go through setDefaultAction,
 * which posts to one endpoint with flags and then reloads page 1 after 500 ms.
 */
package com.wt.friends.ui.user.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import org.json.JSONObject

class UserAddressAct: ProAct() {

    /**
     * Current 1-based page sent to the server; every full reload resets it to 1, and a failed
     * load-more steps it back.
     */
    private var mPage: Int = 1
    /**
     * Created in initRecyclerView, so the non-null assertions elsewhere rely on initView having
     * run before any load or click.
     */
    private var mAdapter: ItemAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_mall_address
    }

    override fun initView() {
        setTitle("收货地址管理")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#F3F3F5"), true)
        findViewById<BoldTextView>(R.id.btnAddress).text = "添加新地址"
        findViewById<LinearLayout>(R.id.parentLayout).setBackgroundColor(Color.parseColor("#F3F3F5"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.btnAddress).setOnClickListener {
            onIntentForResult(
                UserAddressAddAct::class.java, null, 8888)
        }
    }

    override fun initData() {
        showLoading("")
        loadAddressListAction()
    }

    /**
     * Only the pair 8888/7777 triggers a reload from page 1; any other result leaves the shown
     * list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 8888 && resultCode == 7777){
            mPage = 1
            loadAddressListAction()
        }
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadAddressListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError undoes it so the next
            // load-more asks for the same page again.
            mPage++
            loadAddressListAction()
        }
    }

    private fun initRecyclerView() {
        val dp16 = Apps.dp2px(16f)
        val dp15 = Apps.dp2px(15f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(dp16, dp16, dp15, dp15))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = ItemAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item = mAdapter!!.getItem(position)
            when (childView.id){
                R.id.defaultLayout -> {
                    showDefaultDialog(position)
                }
                R.id.editLayout -> {
                    val bundle = Bundle()
                    // The whole address JSON is passed as text under "addressInfo", which is what
                    // distinguishes an edit from the add button's empty launch.
                    bundle.putString("addressInfo", item.toString())
                    onIntentForResult(
                        UserAddressAddAct::class.java, bundle, 8888)
                }
                R.id.deleteLayout -> {
                    showDeleteDialog(position)
                }
            }
        }
        // The empty-state image starts hidden; setAddressList decides between it and the list once
        // the first response arrives.
        findViewById<ImageView>(R.id.imgEmpty).visibility = View.GONE
    }

    private fun showDefaultDialog(position: Int) {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                when(view!!.id){
                    // Only the confirm button acts; it sends the flags (1, 0), meaning set as
                    // default without deleting.
                    R.id.tv_confirm -> { setDefaultAction(position, 1, 0) }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确认要将该地址设为默认地址吗?", Gravity.CENTER)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    private fun showDeleteDialog(position: Int) {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                when(view!!.id){
                    // Deletion reuses setDefaultAction with flags (0, 1), so the same endpoint
                    // receives delete=1 instead of default=1.
                    R.id.tv_confirm -> { setDefaultAction(position, 0, 1) }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要删除该地址吗?", Gravity.CENTER)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    private fun setAddressList(list: List<JSONObject>, totalCount: Int) {
        // A total of zero clears the adapter, switches to the white empty-state look, blocks
        // further load-more and returns before any data is assigned.
        if (totalCount == 0) {
            mAdapter!!.clear()
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<ImageView>(R.id.imgEmpty).visibility = View.VISIBLE
            setStatusBarColor(Color.parseColor("#FFFFFF"), true)
            findViewById<LinearLayout>(R.id.parentLayout).setBackgroundColor(Color.parseColor("#FFFFFF"))
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            return
        } else{
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgEmpty).visibility = View.GONE
            setStatusBarColor(Color.parseColor("#F3F3F5"), true)
            findViewById<LinearLayout>(R.id.parentLayout).setBackgroundColor(Color.parseColor("#F3F3F5"))
        }

        // Page 1 replaces the data and later pages append. For example, with a total of 120 and a
        // limit of 50, the list holds 50, then 100, then 120 items, and at 120 >= 120 load-more is
        // closed.
        if (mPage == 1) mAdapter!!.data = list else mAdapter!!.addMoreData(list)
        if (mAdapter!!.data.size >= totalCount)
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
    }

    private fun loadAddressListAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        // Page size; setAddressList detects the last page by comparing the accumulated count with
        // the total, not with this limit.
        params.put("limit", 50)
        onPostRequestAction(
            HttpUrls.MALL_ADDRESS_LIST, params, object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // Expects the response to contain data.lists as an array of address objects
                    // and data.total as the overall count.
                    val data = jsonObject!!.optJSONObject("data")
                    val lists = data.optJSONArray("lists")
                    val total = data.optInt("total")
                    val items = mutableListOf<JSONObject>()
                    for (i in 0 until lists.length())
                        items.add(lists.optJSONObject(i))
                    setAddressList(items, total)
                }

                override fun onRequestError(resObj: JSONObject?) {
                    // Rolls back the increment made by load-more; a failed page-1 request leaves
                    // mPage at 1.
                    if (mPage > 1) mPage--
                }

                // Both indicators are stopped whatever triggered the request, because a call to
                // finish one that is not running has no visible effect.
                override fun onRequestFinish() {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }
            })
    }

    private fun setDefaultAction(position: Int, isDefault: Int, isDelete: Int) {
        // The item is looked up by adapter position when the dialog is confirmed, not when it was
        // opened.
        val item = mAdapter!!.getItem(position)
        showLoading("")
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("id", item.optString("id"))
        // Only flags equal to 1 are sent, so a call with both flags at 0 would post just uid,
        // token and id.
        if (isDefault == 1) params.put("default", 1)
        if (isDelete == 1) params.put("delete", 1)
        onPostRequestAction(HttpUrls.GET_MALL_INSERT_ADDRESS, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                if (isDelete == 1)
                    // Removing the row locally gives immediate feedback, and the delayed page-1
                    // reload then replaces the whole list anyway.
                    mAdapter!!.removeItem(position)
                showLoading("")
                // Waits 500 ms before reloading from page 1, with the loading indicator shown
                // again during the wait.
                Handler().postDelayed(Runnable {
                    mPage = 1
                    loadAddressListAction()
                }, 500)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Single-layout adapter whose models are the raw JSON address objects returned by the list
     * request.
     */
    class ItemAdapter(recyclerView: RecyclerView)
        : BGARecyclerViewAdapter<JSONObject>(recyclerView) {

        override fun getItemViewType(position: Int): Int {
            return R.layout.item_user_address
        }

        /**
         * Registers which child views report clicks to the activity's item-child listener; the
         * activity's handler reacts to defaultLayout, editLayout and deleteLayout.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.btnAddressModify)
            helper.setItemChildClickListener(R.id.defaultLayout)
            helper.setItemChildClickListener(R.id.editLayout)
            helper.setItemChildClickListener(R.id.deleteLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imgDefault2 = helper.getImageView(R.id.imgDefault2)
            // A value of 1 shows the default badge and the checked icon; any other value,
            // including a missing field, shows the unchecked icon.
            if (model.optInt("default") == 1) {
                helper.setVisibility(R.id.imgDefault, View.VISIBLE)
                imgDefault2.setImageResource(R.mipmap.mall_addr_default_check)
            } else {
                helper.setVisibility(R.id.imgDefault, View.GONE)
                imgDefault2.setImageResource(R.mipmap.mall_addr_default)
            }
            // The name and mobile number are shown on one line, separated by two tab characters.
            helper.setText(
                R.id.tvConsigneeAndPhone,
                "${model.optString("name")}\t\t${model.optString("mobile")}")
            helper.setText(R.id.tvDefaultAddress, model.optString("region_text"))
        }

    }
}
