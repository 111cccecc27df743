/*
 * Shows a paged list of forward notices from the server and lets the user open the forwarded
 * activity or dynamic. It also clears unread dots, either one row at a time or all at once. Data
 * flows from loadDataAction's POST through onRequestSuccess into setMessageList, which replaces or
 * appends adapter rows depending on mPage and then switches between the list and the empty layout.
 * mPage is shared state: refresh and mark-all reset it to 1, load-more increments it, and a failed
 * request rolls that increment back. Read state lives in the JSONObjects held by
 * SystemZhuanAdapter, which binds them to rows by from_type.
 */
package com.wt.friends.ui.message.act

import android.content.Intent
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
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class SystemZhuanAct : ProAct() {

    /**
     * 1-based page number sent as "page", which also decides replace versus append. Example: after
     * two load-mores it is 3; if that request fails it drops back to 2, so the next load-more asks
     * for page 3 again.
     */
    private var mPage = 1

    /**
     * Must be assigned in initRecyclerView before setMessageList or setOneSeeAction touches it.
     */
    lateinit var mAdapter : SystemZhuanAdapter

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("转发提示")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"),true)
        setRightImagViewDrawable(R.drawable.clear_all)
        setRightText("全部已读")

        initRefreshLayout()

        initRecyclerView()
    }

    override fun initListener() {
        // 关闭全部消息角标
        toolbarRight.setOnClickListener {
            showLoading("")
            // Mark-all does not edit rows locally; on success it re-fetches page 1, and the dots
            // disappear from the new data.
            setAllSeeAction()
        }
    }

    override fun initData() {
        showLoading("")
        // Resetting to 1 makes the first response replace, not append, the adapter contents.
        mPage = 1
        loadDataAction()
    }

    fun initRefreshLayout(){
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadDataAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request; onRequestError lowers it again if the request
            // fails.
            mPage++
            loadDataAction()
        }
    }


    fun initRecyclerView() {
        // The same 17dp gap is applied on all four sides of each item.
        val dp2px = Apps.dp2px(17f)
        recyclerView.addItemDecoration(
                LinearSpacingItemDecoration(
                        dp2px,
                        dp2px,
                        dp2px,
                        dp2px
                )
        )
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = SystemZhuanAdapter(recyclerView)
        mAdapter.setOnItemChildClickListener { parent, childView, position ->
            val obj = mAdapter.data[position]
            when (childView.id) {
                R.id.content_layout -> {
                    val from_id = obj.optString("from_id")
                    val from_type = obj.optInt("from_type")
                    when (from_type) {
                        2 -> {  // 活动
                            val intent = Intent(context, ActivitysDetailAct::class.java)
                            // The activity screen receives the id as an Int extra, while the
                            // dynamic screen receives it as a String in a Bundle.
                            intent.putExtra("id", from_id.toInt())
                            startActivity(intent)
                        }
                        3 -> {  // 动态
                            val bundle = Bundle()
                            bundle.putString("id", from_id)
                            onIntent(DynamicDetailsAct::class.java, bundle)
                        }
                    }
                }
                R.id.img_cancel -> {
                }
            }
            // This check runs after any registered child click, whatever the from_type. Only rows
            // still unread send a request.
            if (obj.optInt("is_see") == 0){
                // 关闭一条消息角标
                setOneSeeAction(position)
            }
        }
        recyclerView.adapter = mAdapter

        base_empty_text.text = "暂无转发提示"
    }

    private fun setMessageList(dataList: List<JSONObject>) {
        // An empty page disables further load-more, even when it is page 1.
        if (dataList.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        if (mPage == 1) {
            mAdapter.setData(dataList)
        } else {
            mAdapter.addMoreData(dataList)
        }

        // The check uses the adapter's total size, so an empty later page keeps the existing list
        // visible.
        if (mAdapter.data.size == 0) {
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            base_empty_layout.visibility = View.GONE
        }
    }

    // 获取转发提示列表
    private fun loadDataAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        // Twenty rows are requested per page.
        params.put("num", 20)

        onPostRequestAction(HttpUrls.MESSAGE_FORWARD_LIST_URL, params, object : IRequestCallback {

            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The rows are read from the nested "data" object's "data" array in the response.
                val dataObj = jsonObject!!.optJSONObject("data")
                val jsonArray = dataObj.optJSONArray("data")

                val dataList = ArrayList<JSONObject>()
                for (i in 0 until jsonArray.length()) {
                    dataList.add(jsonArray.optJSONObject(i))
                }
                setMessageList(dataList)
            }

            override fun onRequestFinish() {
                // Both finish calls run after success and after error, so whichever indicator is
                // active stops.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    // 关闭全部消息角标
    private fun setAllSeeAction(){
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", 8)  // 消息类型：转发

        onPostRequestAction(HttpUrls.SYSTEM_ALL_SEE_URL, params, object : IRequestCallback {

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Reloading page 1 replaces every row with the server's updated read state.
                mPage = 1
                loadDataAction()
            }

            override fun onRequestFinish() {
            }

        })
    }

    // 关闭一条消息角标
    private fun setOneSeeAction(position : Int){
        showLoading("")
        // The row object is captured now, and the success callback mutates this same object so the
        // adapter's data reflects the change.
        val seeObj = mAdapter.getItem(position)
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("mid", seeObj.optString("id"))

        onPostRequestAction(HttpUrls.SYSTEM_ONE_SEE_URL, params, object : IRequestCallback {

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                seeObj.put("is_see",1)
                // Redraws the row at the position captured at click time, so fillData hides its
                // dot.
                mAdapter.notifyItemChanged(position)
            }

            override fun onRequestFinish() {
            }

        })
    }



    /**
     * Binds each notice JSONObject to item_system_comment. Child clicks go to the listener set in
     * initRecyclerView.
     */
    class SystemZhuanAdapter(recyclerView: RecyclerView?) :
            BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_system_comment) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // These two views are the only child views whose clicks reach the activity's listener.
            helper.setItemChildClickListener(R.id.img_cancel)
            helper.setItemChildClickListener(R.id.content_layout)
        }

        override fun fillData(holder: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val itemImgHead = holder.getImageView(R.id.item_img_head)
            ImageUtil.getInstance().loadImage(mContext,itemImgHead,model.optString("head_icon"))
            holder.setText(R.id.item_tv_nick,model.optString("nickname"))
            holder.setText(R.id.item_tv_time,model.optString("time"))
            holder.setVisibility(2131231767,View.GONE)

            // Only from_type 2, 3 and 5 set the texts and preview; any other value leaves those
            // views as they were.
            val from_type = model.optInt("from_type")
            when (from_type){
                2 -> {  // 活动
                    holder.setText(R.id.text_status_type,"转发了你的活动")
                    holder.setText(R.id.text_my_type,"我的活动：")
                    // Activity rows hide the preview block, while dynamic and work rows show it
                    // with "img" and "other_content".
                    holder.setVisibility(R.id.linear_dynamic,View.GONE)
                }
                3 -> {  // 动态
                    holder.setText(R.id.text_status_type,"转发了你的动态")
                    holder.setText(R.id.text_my_type,"我的动态：")
                    holder.setVisibility(R.id.linear_dynamic,View.VISIBLE)
                    val img_icon = holder.getImageView(R.id.img_icon)
                    ImageUtil.getInstance().loadImage(mContext, img_icon,model.optString("img"))

                    holder.setText(R.id.text_dunamic_content,model.optString("other_content"))
                }
                5 -> {  // 作品
                    holder.setText(R.id.text_status_type,"转发了你的作品")
                    holder.setText(R.id.text_my_type,"我的作品：")
                    holder.setVisibility(R.id.linear_dynamic,View.VISIBLE)
                    val img_icon = holder.getImageView(R.id.img_icon)
                    ImageUtil.getInstance().loadImage(mContext, img_icon,model.optString("img"))

                    holder.setText(R.id.text_dunamic_content,model.optString("other_content"))

                }
            }
            // 小红点(是否查看（0.将角标以红点显示 1.不显示）)
            if (model.optInt("is_see") == 1){
                // Marked INVISIBLE rather than GONE, so the dot keeps its space and the row layout
                // does not shift.
                holder.setVisibility(R.id.v_point,View.INVISIBLE)
            }else{
                holder.setVisibility(R.id.v_point,View.VISIBLE)
            }
        }
    }

}
