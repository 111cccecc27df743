/*
 * Shows a batch of recommended circles from the server, lets the user tick some of them, and then
 * either joins the ticked circles or skips; both paths start TabAct and close this screen.
 * initData requests page mPage. A successful response is parsed into JSONObjects that each carry
 * an isSelect flag, and setCircleList advances the page and swaps them into the adapter. Ticks
 * flip that flag on the adapter's own objects. The confirm button turns the ticked ids into one
 * comma-separated string and posts it to the join endpoint.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class RegisterCircleAct : ProAct() {

    /**
     * Assigned in initRecyclerView. Later code dereferences it with !!, so it must exist before
     * any click or request callback reaches it.
     */
    private var mAdapter: ItemAdapter? = null
    /**
     * Page sent with each recommendation request. setCircleList adds one after a non-empty batch
     * and resets it to 1 after an empty one, so repeated requests walk forward and then wrap: if
     * page 3 comes back empty, the next request asks for page 1.
     */
    var mPage = 1

    override fun getLayoutId(): Int = R.layout.act_register_circle

    override fun initView() {
        setTitle("推荐圈子")
        setBackText("返回",Color.parseColor("#1A1D2C"))
        setRightText("换一批",Color.parseColor("#2971FF"))

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRight.setOnClickListener {
            // Uses mPage, which the previous non-empty result already advanced, so each press asks
            // for the next batch.
            loadRecommendCircleListAction()
        }

        findViewById<MediumTextView>(R.id.text_skip).setOnClickListener {
            // Same exit sequence as a successful join: closeAllactivity is called with this class,
            // TabAct is started, and this screen finishes 500 ms later.
            closeAllactivity(RegisterCircleAct::class.java)
            onIntent(TabAct::class.java)
            Handler().postDelayed({finish()},500)
        }

        findViewById<MediumTextView>(R.id.text_confirm).setOnClickListener {
            // An empty string means no row has isSelect set.
            if(getSelectCircleIds().isEmpty()){
                showToast("请选择推荐圈子")
            }else{
                joinCircleAction(getSelectCircleIds())
            }
        }
    }

    override fun initData() {
        mPage = 1
        loadRecommendCircleListAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setBackgroundColor(Color.parseColor("#FFFFFF"))
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            Handler().postDelayed({
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            },1000)
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            Handler().postDelayed({
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            },1000)
        }
    }

    private fun initRecyclerView(){
        // Spacing values are converted from dp to pixels before reaching
        // LinearSpacingItemDecoration; hPadding is passed for both of the last two arguments.
        val zongPadding = Apps.dp2px(18.0f)
        val shuPadding = Apps.dp2px(10.0f)
        val hPadding = Apps.dp2px(13.0f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(zongPadding, shuPadding, hPadding, hPadding))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Only img_choose is registered in setItemChildListener, so it is the only child view
        // handled here.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val bean = mAdapter!!.getItem(position)
            when(childView.id){
                R.id.img_choose -> {
                      // Flips the flag on the JSONObject stored in the adapter list itself, so
                      // getSelectCircleIds sees it and rebinding keeps it. notifyItemChanged
                      // redraws only this row with the matching check image.
                      bean.put("isSelect",!bean.optBoolean("isSelect"))
                      mAdapter!!.notifyItemChanged(position)
                }
            }
        }

        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无推荐圈子"
    }

    private fun getSelectCircleIds() : String{
        // Builds "id," for each ticked row. With ids 5 and 9 ticked this gives "5,9,", and the
        // trailing comma is cut to "5,9". With nothing ticked it stays "".
        var ids = ""
        for (item in mAdapter!!.data) {
            if(item.optBoolean("isSelect")){
                ids += item.optString("id") + ","
            }
        }
        if(ids.isNotEmpty()){
            ids = ids.substring(0,ids.length - 1)
        }
        return ids
    }

    private fun setCircleList(circlelist: MutableList<JSONObject>){
        if (circlelist.isEmpty()) {
            mPage = 1
        } else {
            mPage += 1
        }
        // Replaces the whole list instead of appending, so loading a new batch drops earlier
        // ticks.
        mAdapter!!.data = circlelist

        // An empty batch hides the list, shows the empty layout and disables the grey confirm
        // button. Any other batch does the reverse and uses the enabled background.
        if (mAdapter!!.data.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_confirm).isEnabled = false
            findViewById<MediumTextView>(R.id.text_confirm).setBackgroundResource(R.drawable.base_radius_fill_eaeaea_11)
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_confirm).isEnabled = true
            findViewById<MediumTextView>(R.id.text_confirm).setBackgroundResource(R.drawable.base_radius_fill_2971ff_10)
        }
    }


    /**
     * Binds each circle JSONObject to item_register_circle: its title, a label view sized to the
     * title, and a check image chosen from isSelect.
     */
    class ItemAdapter(recyclerView: RecyclerView): BGARecyclerViewAdapter<JSONObject>(recyclerView,R.layout.item_register_circle) {
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val text_title = helper.getTextView(R.id.text_title)
            text_title.text = model.optString("title")

            val vLable = helper.getView<View>(R.id.vLable)
            val layoutParams = vLable.layoutParams
            // Match the label width to the measured title width
            text_title.post {
                layoutParams.width = text_title.width
                vLable.layoutParams = layoutParams
            }
            val img_choose = helper.getImageView(R.id.img_choose)
            // A missing flag counts as unticked.
            if(model.optBoolean("isSelect",false)){
               img_choose.setImageResource(R.drawable.pic_check_select)
            }else{
               img_choose.setImageResource(R.drawable.pic_check_normal_gray)
            }
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers img_choose so its taps reach the listener set in initRecyclerView.
            helper.setItemChildClickListener(R.id.img_choose)
        }
    }

    // 推荐圈子列表
    private fun loadRecommendCircleListAction(){
        showLoading("")
        val params = HttpParams()
        params.put("uid",getUid())
        params.put("token",getToken())
        params.put("page",mPage)
        // Each request asks for 10 circles of page mPage.
        params.put("num",10)
        params.put("mark",1)
        onPostRequestAction(HttpUrls.INDEX_QUAN_URL,params,object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                val dataObject = jsonObject?.optJSONObject("data")
                // If data or its circle array is missing, the callback returns without calling
                // setCircleList, so the current list and mPage stay unchanged.
                val circleArray = dataObject?.optJSONArray("circle") ?: return
                val list: MutableList<JSONObject> = ArrayList()
                for (i in 0 until circleArray.length()) {
                    val item = circleArray.optJSONObject(i)
                    // Every item starts unticked, whatever the server sent in isSelect.
                    item.put("isSelect",false)
                    list.add(item)
                }
                setCircleList(list)
            }

            override fun onRequestError(msg: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    // 加入圈子
    private fun joinCircleAction(circleId: String){
        val params = HttpParams()
        params.put("uid",getUid())
        params.put("token",getToken())
        // Receives the comma-separated ids from getSelectCircleIds, so several circles are joined
        // in one request.
        params.put("circle_id",circleId)
        onPostRequestAction(HttpUrls.CIRCLE_JOIN_URL,params,object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                // Shows the server's message, then leaves the same way as the skip button.
                showToast(msg)
                closeAllactivity(RegisterCircleAct::class.java)
                onIntent(TabAct::class.java)
                Handler().postDelayed({finish()},500)
            }

            override fun onRequestError(msg: JSONObject) {
            }

            override fun onRequestFinish() {
            }

        })
    }

}
