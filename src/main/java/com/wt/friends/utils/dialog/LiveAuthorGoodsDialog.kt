/*
 * A bottom-sheet dialog that lets a live room's host list products in one of two states,
 * "grounding" or "undercarriage", tick several of them and change their state in one request.
 * setLiveInfo stores the activity and live id and opens the "grounding" tab, which resets to page
 * 1 and calls loadGoodsListAction. That call keeps only the rows that carry a "product" object and
 * passes them to setGoodsList, which replaces or appends the adapter data depending on mPage.
 * Ticking a row flips an "isSelect" flag on that row's JSONObject and adds it to or removes it
 * from mSelectGoodsList. getSelectGoodsIds joins that list into ids for onGoodsHandleAction, whose
 * result goes back to the caller through OnClick. initView must run before setLiveInfo, because it
 * creates mSelectGoodsList and wires the views.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.pro.ProDialog

import java.util.ArrayList
import java.util.LinkedList

import kotlinx.android.synthetic.main.dialog_live_author_goods.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 主播直播间商品编辑
 */
class LiveAuthorGoodsDialog : ProDialog {
    /**
     * Supplies uid, token and the POST helper for both requests; it is dereferenced with !!, so
     * setLiveInfo must set it before any load or action.
     */
    var mProAct: ProAct? = null
    private var onClick: OnClick? = null
    private var mAdapter: ItemAdapter? = null
    /**
     * Holds the same JSONObject instances as the adapter data, so remove() finds the instance that
     * was added; the order is tap order, and the head is what onPushFirstGoodsClick receives.
     */
    private var mSelectGoodsList: LinkedList<JSONObject>? = null //选择的商品集合

    var mLiveId: String = ""
    /**
     * Either "grounding" or "undercarriage"; it is sent as "state" when listing and as "condition"
     * when changing goods, and it chooses button text, toasts and the empty message.
     */
    var mGoodsState = "grounding" //上架
    /**
     * 1-based page: 1 replaces the adapter data and clears the selection, while higher values
     * append to it.
     */
    var mPage = 1
    var boldTypeface: Typeface? = null
    var mediumTypeface: Typeface? = null
    var assetManager: AssetManager? = null

    constructor(context: Context?) : super(context)
    /**
     * Only this constructor loads the typefaces; with the one-argument constructor they stay null
     * when checkTypeLayout applies them, and a null context throws here.
     */
    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
        val assets = context!!.assets
        boldTypeface = Typeface.createFromAsset(assets, "fonts/bold.TTF")
        mediumTypeface = Typeface.createFromAsset(assets, "fonts/medium.TTF")
    }

    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_live_author_goods
    }

    override fun initWindow() {
        window!!.apply {
            val layoutParams = attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            // Integer division comes before multiplying, e.g. a height of 2401 gives 2401 / 4 =
            // 600, then 600 * 3 = 1800 pixels.
            layoutParams.height = (Apps.getPhoneHeight() / 4 * 3);
            attributes = layoutParams
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun initView() {
        setOnClickListener(R.id.closeImg)
        setOnClickListener(R.id.upLayout)
        setOnClickListener(R.id.downLayout)
        setOnClickListener(R.id.textFun)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            //关闭
            R.id.closeImg -> {
                dismiss()
            }
            //切换上架
            R.id.upLayout -> {
                checkTypeLayout(1)
            }
            //切换下架
            R.id.downLayout -> {
                checkTypeLayout(2)
            }
            //操作商品（上架 或下架）
            R.id.textFun -> {
                // An empty string means nothing is ticked; the toast then matches the current tab
                // and no request is sent.
                val goodsIds = getSelectGoodsIds()
                if (goodsIds.isEmpty()) {
                    if (mGoodsState == "grounding") {
                        showToast("请选择上架商品")
                    } else {
                        showToast("请选择下架商品")
                    }
                    return
                }
                onGoodsHandleAction(goodsIds)
            }
        }
    }


    override fun initData() {
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableRefresh(true);
        // Pull-to-refresh restarts at page 1, which also clears the selection inside
        // loadGoodsListAction.
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadGoodsListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request; onRequestError lowers it again so the next
            // load-more asks for the same page.
            mPage++
            loadGoodsListAction()
        }
    }

    fun initRecyclerView() {
        mSelectGoodsList = LinkedList()
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Passing the "check" payload makes the adapter take its partial-bind path, so only the
        // check icon is redrawn.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val goodsInfo: JSONObject = mAdapter!!.data[position]
            if (childView.id == R.id.imgCheck) {
                //选中
                val isSelect: Boolean = !goodsInfo.optBoolean("isSelect", false)
                // The flag is stored on the row object itself, so it survives rebinding; a fresh
                // page-1 load brings new objects without it.
                goodsInfo.put("isSelect", isSelect);
                mAdapter!!.notifyItemChanged(position, "check")
                if (isSelect) {
                    mSelectGoodsList!!.add(goodsInfo)
                } else {
                    mSelectGoodsList!!.remove(goodsInfo)
                }
            }
        }
        emptyLayout.visibility = View.GONE
    }


    //分类选择
    private fun checkTypeLayout(page: Int) {

        // A value other than 1 or 2 changes no state, but the code after the when still reloads
        // page 1.
        when (page) {
            1 -> {
                //切换为上架
                mGoodsState = "grounding"
                textUp.setTextColor(Color.parseColor("#000000"))
                textUp.setTypeface(boldTypeface)
                vUp.visibility = View.VISIBLE
                textDown.setTextColor(Color.parseColor("#999999"))
                textDown.setTypeface(mediumTypeface)
                vDown.visibility = View.INVISIBLE

                textFun.setText("上架")
                textFun.setBackgroundResource(R.drawable.base_radius_fill_2971ff_10)

            }
            2 -> {
                //切换为下架
                mGoodsState = "undercarriage"
                textUp.setTextColor(Color.parseColor("#999999"))
                textUp.setTypeface(mediumTypeface)
                vUp.visibility = View.INVISIBLE
                textDown.setTextColor(Color.parseColor("#000000"))
                textDown.setTypeface(boldTypeface)
                vDown.visibility = View.VISIBLE

                textFun.setText("下架")
                textFun.setBackgroundResource(R.drawable.base_radius_fill_f75252_10)

            }
        }
        // Every tab switch reloads from page 1 with the new state, which also drops the other
        // tab's selection.
        mPage = 1
        loadGoodsListAction()
    }


    /**
     * Uses each row's nested product id, e.g. rows with product ids 7 and 9 build "7,9," and the
     * trim gives "7,9"; with no selection the result is "".
     */
    private fun getSelectGoodsIds(): String {
        var ids = ""
        for (i in 0 until mSelectGoodsList!!.size) {
            val info: JSONObject = mSelectGoodsList!!.get(i)
            //获取商品原始id
            ids += info.optJSONObject("product").optString("id") + ","
        }
        if (ids.isNotEmpty()) {
            ids = ids.substring(0, ids.length - 1)
        }
        return ids
    }

    /**
     * 商品列表适配器
     */
    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(
            recyclerView,
            R.layout.dialog_live_author_goods_item
        ) {
        /**
         * Registers child-click targets; the dialog's listener acts only on imgCheck.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(2131231209)
            helper.setItemChildClickListener(R.id.imgCheck)
        }

        /**
         * Left empty; the onBindViewHolder overrides below fill the views.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        }

        override fun onBindViewHolder(
            holder: BGARecyclerViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            super.onBindViewHolder(holder, position, payloads)
            // Without a payload this does a full bind; with one, such as the "check" from a tap,
            // only the check icon is updated and the image is not reloaded.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
                return
            }
            val helper = holder.viewHolderHelper
            val item: JSONObject = getData()[position]
            val checkImg = helper.getImageView(R.id.imgCheck)
            if (item.optBoolean("isSelect", false)) {
                checkImg.setImageResource(R.mipmap.pic_check_circle_select_icon)
            } else {
                checkImg.setImageResource(R.mipmap.pic_check_circle_normal_icon)
            }
        }

        override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val helper = holder.viewHolderHelper
            val item: JSONObject = getData()[position]
            val product: JSONObject? = item.optJSONObject("product")
            if (product != null) {
                val logoImg = helper.getImageView(R.id.logoImg)
                ImageUtil.getInstance().loadImage(mContext, logoImg, product.optString("logo"), R.drawable.default_head)
                helper.setText(R.id.nameText, product.optString("title"))
                helper.setText(R.id.textSalesCount, "已售" + product.optString("sales"))
                helper.setText(R.id.textPrice, product.optString("price"))
                val oldPriceText: TextView? = helper.getTextView(R.id.textOldPrice)
                oldPriceText!!.setText("￥" + product.optString("market_price"))
                // Assigning flags replaces the paint's other flags, which is why anti-aliasing is
                // switched back on in the next line.
                oldPriceText.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                oldPriceText.paint.isAntiAlias = true
            }
            val checkImg = helper.getImageView(R.id.imgCheck)
            if (item.optBoolean("isSelect", false)) {
                checkImg.setImageResource(R.mipmap.pic_check_circle_select_icon)
            } else {
                checkImg.setImageResource(R.mipmap.pic_check_circle_normal_icon)
            }
        }
    }

    /**
     * Entry point for the caller: it stores the activity and live id and loads page 1 of the
     * "grounding" tab.
     */
    fun setLiveInfo(act: ProAct, liveId: String) {
        mLiveId = liveId
        mProAct = act
        checkTypeLayout(1)
    }

    fun setGoodsList(totalCount: Int, productList: List<JSONObject>) {
        // A total of 0 shows the empty state and disables the action button; both branches use the
        // same image and only the text differs.
        if (totalCount == 0) {
            emptyLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE

            if ("grounding" == mGoodsState) {
                imgEmpty.setImageResource(R.mipmap.pic_live_goods_author_empty)
                textEmpty.setText("暂无可上架的商品，请联系管理员")
            } else {
                imgEmpty.setImageResource(R.mipmap.pic_live_goods_author_empty)
                textEmpty.setText("暂无可下架的商品")
            }

            textFun.isEnabled = false
            textFun.setBackgroundResource(R.drawable.base_radius_fill_cdcdcd_10)
        } else {
            emptyLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            // Page 1 replaces the list, and later pages append to it.
            if (mPage == 1) {
                mAdapter!!.setData(productList)
            } else {
                mAdapter!!.addMoreData(productList)
            }
            textFun.isEnabled = true
            if ("grounding" == mGoodsState) {
                textFun.setText("上架")
                textFun.setBackgroundResource(R.drawable.base_radius_fill_2971ff_10)

            } else {
                textFun.setText("下架")
                textFun.setBackgroundResource(R.drawable.base_radius_fill_f75252_10)

            }
        }
        // With the page size of 20 and a total of 45, itemCount reaches 45 after page 3 and
        // load-more stops; a total of 0 always stops it.
        if (mAdapter!!.itemCount >= totalCount) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    //加载商品列表
    private fun loadGoodsListAction() {
        // A page-1 load (refresh, tab switch) clears the selection, so selected ids always come
        // from the list currently being shown; load-more keeps it.
        if (mPage == 1) {
            mSelectGoodsList!!.clear()
        }
        val params = HttpParams()
        // uid and token come from the activity; live_id is sent only when it is non-empty.
        params.put("uid", mProAct!!.uid)
        params.put("token", mProAct!!.token)
        params.put("page", mPage)
        // A fixed page size, which the load-more end check relies on.
        params.put("limit", 20)
        if (mLiveId.isNotEmpty()){
            params.put("live_id", mLiveId)
        }
        params.put("state", mGoodsState)
        mProAct!!.onPostRequestAction(
            HttpUrls.LIVE_GOODS_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, `object`: JSONObject?) {
                    // If "list" is missing or is not an array, the total counts as 0 and the empty
                    // state is shown; otherwise the total comes from "total", not from the list
                    // length.
                    val data = `object`!!.optJSONObject("data")
                    val totalCount: Int
                    val productList: MutableList<JSONObject> = ArrayList()
                    if (data.has("list")) {
                        val list: JSONArray? = data.optJSONArray("list")
                        if (list != null) {
                            totalCount = data.optInt("total")
                            for (i in 0 until list.length()) {
                                val item: JSONObject? = list.optJSONObject(i)
                                // Rows without a "product" object are skipped, since binding and
                                // the selected ids both read it.
                                val product: JSONObject? = item!!.optJSONObject("product")
                                if (product != null) {
                                    productList.add(list.optJSONObject(i))
                                }
                            }
                        } else {
                            totalCount = 0
                        }
                    } else {
                        totalCount = 0
                    }
                    setGoodsList(totalCount, productList)
                }

                override fun onRequestError(response: JSONObject?) {
                    // Undoes the increment made by load-more so the failed page can be requested
                    // again.
                    if (mPage > 1) {
                        mPage--
                    }
                }
                // Runs after success or error and stops both the refresh and load-more spinners.
                override fun onRequestFinish() {
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }
            })
    }


    //上架或下架
    private fun onGoodsHandleAction(goodsIds: String) {
        val params = HttpParams()
        params.put("uid", mProAct!!.uid)
        params.put("token", mProAct!!.token)
        // Sends the comma-joined product ids with the current tab's state as the condition, so the
        // action applies to that tab's goods.
        params.put("product_id", goodsIds)
        params.put("condition", mGoodsState)
        mProAct!!.onPostRequestAction(
            HttpUrls.LIVE_GOODS_HANDLE_URL,
            params,
            object : IRequestCallback {
                @Throws(JSONException::class)
                override fun onRequestSuccess(msg: String?, `object`: JSONObject?) {
                    showToast(msg)
                    // Only for "grounding", the first product ticked (the head of the list) is
                    // passed to onPushFirstGoodsClick before onConfirmClick.
                    if ("grounding" == mGoodsState) {
                        //操作上架时，将第一个选中的商品回调给直播间置顶
                        if (mSelectGoodsList!!.size > 0) {
                            if (onClick != null) {
                                var goodsInfo:JSONObject = mSelectGoodsList!!.get(0).optJSONObject("product")
                                onClick!!.onPushFirstGoodsClick(goodsInfo)
                            }
                        }
                    }
                    // Reports the same ids and state that were sent.
                    if (onClick != null) {
                        onClick!!.onConfirmClick(goodsIds, mGoodsState)
                    }
                    // Reloading page 1 clears the selection and shows the list after the change.
                    mPage=1
                    loadGoodsListAction()
                }

                override fun onRequestFinish() {}
                override fun onRequestError(response: JSONObject?) {}
            })
    }

    /**
     * Callbacks to the host screen; both are declared to throw JSONException, which the success
     * handler above also declares.
     */
    interface OnClick {
        @Throws(JSONException::class)
        fun onConfirmClick(ids: String, state: String)

        @Throws(JSONException::class)
        fun onPushFirstGoodsClick(firstGoodsInfo: JSONObject)
    }

}
