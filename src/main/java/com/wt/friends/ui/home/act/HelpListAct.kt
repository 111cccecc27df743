/*
 * Shows the help videos as a list that supports pull-to-refresh and loading more, and opens the
 * player screen when an item is tapped. Pages are requested by POST with twenty items each.
 * initData and the refresh and load-more listeners set mPage and then call
 * loadHelpVideoListAction. Its success callback turns the response's "data" array into a list for
 * setHelpVideoList, which replaces the adapter data for page 1 and appends for later pages. A tap
 * passes the tapped position and the whole list, re-keyed as title/videoUrl JSON, to HelpVideoAct.
 */
package com.wt.friends.ui.home.act

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * @describe：帮助视频列表页
 */
class HelpListAct : ProAct() {

    /**
     * Page number sent as "page". A value of 1 makes the next result replace the list, and larger
     * values append to it.
     */
    var mPage = 1
    var mVideoAdapter: VideoAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("帮助")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadHelpVideoListAction()
    }

    override fun initListener() {

    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // Refresh starts again from page 1. Load more raises the page before requesting, e.g. from
        // 2 to 3, and onRequestError steps it back if the request fails.
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadHelpVideoListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadHelpVideoListAction()
        }
    }

    private fun initRecyclerView() {
        // Adds a 15dp inset on all four sides of each row.
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(
            Apps.dp2px(15.0f),
            Apps.dp2px(15.0f),
            Apps.dp2px(15.0f),
            Apps.dp2px(15.0f)))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mVideoAdapter = VideoAdapter(recyclerView)
        recyclerView.adapter = mVideoAdapter
        // Only item_layout clicks open the player. Position indexes the same adapter list that
        // getVideoArray serializes, so it matches the player's mCurtPosition.
        mVideoAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val itemData = mVideoAdapter!!.getItem(position)
            if (childView.id == R.id.item_layout) {
                val bundle = Bundle()
                bundle.putInt("curtPosition", position)
                // The list travels as a JSON string in the Bundle, and HelpVideoAct parses it back
                // with JSONArray.
                bundle.putString("videoArray", getVideoArray().toString())
                onIntent(HelpVideoAct::class.java, bundle)
            }
        }
        base_empty_text.text = "暂无帮助视频~"
    }

    /**
     * Builds one object per loaded item in adapter order. It copies "title" and renames the
     * server's "url" to "videoUrl", the key HelpVideoAct reads. optString gives empty text for
     * missing keys.
     */
    private fun getVideoArray(): JSONArray {
        val videoArray = JSONArray()
        for (i in 0 until mVideoAdapter!!.data.size) {
            val jsonObject = JSONObject()
            val itemData = mVideoAdapter!!.getItem(i)
            jsonObject.put("title", itemData.optString("title"))
            jsonObject.put("videoUrl", itemData.optString("url"))
            videoArray.put(jsonObject)
        }
        return videoArray
    }

    val VIDEO_URLS = arrayListOf(
        "古绘臻享小分子水光烫发,https://media.example/uploads/file/20221123/5b83be88b65e0bc5729d98a264ac96a4.mp4",
        "#Feiqu 雾光米灰色,https://media.example/uploads/file/20221122/8ba8150745dfe960767e509163c39b4d.mp4",
        "#可本Keben多段发灰棕,https://media.example/uploads/file/20221111/8b3dacaa45a419322db448d01fe6d267.mp4",
        "#可本Keben珍珠米棕8/18,https://media.example/uploads/file/20221111/d3964eff8ef4fa3a2016e8e746387b80.mp4",
        "雾感不只有冷色? 暖色雾感无敌好看！,https://media.example/uploads/file/20221111/e39dbe89f3fe650a21eea4e36f58dc73.mp4",
        "KATONGZI卡彤姿珍珠米棕,https://media.example/uploads/file/20221110/9207dd91a9096073a40478a58c8d0702.mp4",
        "KATONGZI卡彤姿铂金灰棕色,https://media.example/uploads/file/20221102/e75ab0823c7fed5a0deb9ec8e761523b.mp4"
    )

    /**
     * An empty page tells load more that there is no more data, but the replace or append below
     * still runs. So an empty first page clears the list and shows the empty layout.
     */
    private fun setHelpVideoList(videoList: List<JSONObject>) {
        if (videoList.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mVideoAdapter!!.data = videoList
        } else {
            mVideoAdapter!!.addMoreData(videoList)
        }
        // Checks the adapter's total size, not this page's size, so an empty later page leaves the
        // loaded items visible.
        if (mVideoAdapter!!.data.size == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun loadHelpVideoListAction() {
        showLoading("")
        val params = HttpParams()
        params.put("page", mPage)
        params.put("num", 20)
        // Each request sends the current page and a page size of 20.
        onPostRequestAction(HttpUrls.HELP_VIDEO_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Items keep the response's order. optJSONObject returns null for entries that are
                // not objects.
                val dataArray = jsonObject!!.optJSONArray("data")
                val dataList: ArrayList<JSONObject> = ArrayList()
                for (item in 0 until dataArray.length()) {
                    dataList.add(dataArray.optJSONObject(item))
                }
                setHelpVideoList(dataList)
            }

            override fun onRequestError(response: JSONObject?) {
                // Only a load-more page is rolled back, so page 1 stays at 1.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Stops both the refresh and the load-more indicators, whichever one this request
                // started.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

        })
    }

    /**
     * Binds each JSONObject row to item_help_video, with the cover taken from "icon" and the title
     * from "title".
     */
    class VideoAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_help_video) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers item_layout as a child click target so the activity's
            // setOnItemChildClickListener receives taps on it.
            helper.setItemChildClickListener(R.id.item_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imgCover = helper.getImageView(R.id.img_cover)
            ImageUtil.getInstance().loadImage(mContext, imgCover, model.optString("icon"))
            helper.setText(R.id.text_title, model.optString("title"))
        }

    }

}
