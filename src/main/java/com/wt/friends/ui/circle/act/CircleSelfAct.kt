/*
 * Shows a paged, searchable list of the circles the user manages, loaded twenty per page from a
 * POST request. Resuming, pull-to-refresh and the search button reset the page to 1 and reload,
 * while load-more advances the page first. Each response is converted to a list of JSONObjects and
 * handed to setDataList, which replaces or appends the adapter's rows and swaps between the list
 * and the empty layout. The shared mPage counter drives both the request and whether results
 * replace or append, so it must be set before each load. Tapping a row's container opens
 * CircleDetailsAct with that row's id.
 */
package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct

import org.json.JSONObject

class CircleSelfAct : ProAct() {

    var mCircleAdapter: CircleAdapter? = null
    /**
     * 1-based page number, read when the request is built and again when its response arrives, so
     * a response replaces the list only if mPage is 1 at that moment.
     */
    var mPage: Int = 1

    override fun initView() {
        setTitle("管理圈子")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            // initData here only shows the loading indicator before the search reload.
            initData()
            mPage = 1
            loadCircleDataAction()
        }
    }

    override fun initData() {
        showLoading("")
    }

    override fun onResume() {
        super.onResume()
        // Reloading from page 1 on every resume refreshes the list each time the screen returns to
        // the foreground, including its first showing.
        mPage = 1
        loadCircleDataAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadCircleDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page advances before the request; onRequestError steps it back, so a failed
            // load-more asks for the same page next time.
            mPage++
            loadCircleDataAction()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mCircleAdapter = CircleAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCircleAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mCircleAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val jsonObject = mCircleAdapter!!.getItem(position)
            val id = jsonObject.optString("id")
            // Only item_container is registered as a clickable child in setItemChildListener, so
            // this is the one path to the details screen.
            if (childView.id == R.id.item_container) {
                val bundle = Bundle()
                bundle.putString("circleId", id)
                onIntent(CircleDetailsAct::class.java, bundle)
            }
        }
    }

    private fun getEditKeyword(): String {
        return findViewById<MediumEditView>(R.id.edit_keyword).getText().toString().trim()
    }


    private fun setDataList(arr: List<JSONObject>) {
        // Any empty page stops further load-more, e.g. page 3 returning [] ends paging; an empty
        // first page does the same.
        if (arr.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mCircleAdapter!!.setData(arr)
        } else {
            val oldSize = mCircleAdapter!!.getData().size
            mCircleAdapter!!.addMoreData(arr)
            // Rebinding the old last row lets fillData show its divider again, since it is no
            // longer last; e.g. with 20 rows plus 20 new, row 19 is redrawn.
            if (oldSize > 0 && arr.isNotEmpty()) {
                mCircleAdapter!!.notifyItemChanged(oldSize - 1)
            }
        }
        // Decided on the adapter's total size, not this page, so an empty later page keeps the
        // existing list visible.
        if (mCircleAdapter!!.getData().size == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    private fun loadCircleDataAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        params.put("num", 20)
        // The title filter is sent only when the trimmed keyword is non-empty, so a blank search
        // lists every managed circle.
        if (getEditKeyword().isNotEmpty()) {
            params.put("title", getEditKeyword())
        }

        onPostRequestAction(HttpUrls.CIRCLE_MANAGE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val arr = jsonObject!!.optJSONArray("data")
                val arrList = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) {
                    arrList.add(arr.optJSONObject(i))
                }
                setDataList(arrList)
            }

            override fun onRequestError(response: JSONObject?) {
                // Only pages above 1 are stepped back, keeping mPage at 1 or higher.
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestFinish() {
                // Both refresh and load-more are finished whichever gesture started the load, so
                // neither spinner stays running.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_circle_self_list
    }


    /**
     * Binds each circle JSONObject to an item_circle_manage row showing its image, title and
     * member count.
     */
    class CircleAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_manage) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registering item_container lets the activity's child-click listener receive taps on
            // the whole row.
            helper.setItemChildClickListener(R.id.item_container)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_moment_image), model.optString("img"))
            helper.setText(R.id.tv_title_name, model.optString("title"))
            helper.setText(R.id.tv_content_ct, "圈内老友：${model.optString("user_num")}位")
            // The last item hides its divider line
            if (position == mData.size - 1) {
                helper.setVisibility(R.id.v_line, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_line, View.VISIBLE)
            }
        }
    }
}
