/*
 * Lists goods that match a keyword in a two-column grid, fetching 20 per request with
 * pull-to-refresh and load-more paging. The keyword comes from the intent extras and is put into
 * the edit box; every request then reads the keyword from that box, so edits change later
 * requests. initData and refresh reset mPage to 1, load-more increments it, and
 * loadProductListAction posts that page. setProductList then replaces or appends items based on
 * mPage, toggles the empty view, and stops load-more once the item count reaches the server total.
 * A failed request for a later page steps mPage back, and tapping an item opens
 * MallGoodsDetailsAct with its id.
 */
package com.wt.friends.ui.mall.act

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.mall.adapter.MallProductAdapter
import com.wt.friends.utils.recyclerview.GridSpacingItemDecoration

import org.json.JSONObject

class MallSearchGoodsAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_mall_search_goods
    }

    /**
     * Created in initRecyclerView; setProductList and the item click handler depend on it existing
     * when a response or click arrives.
     */
    private var mProductAdapter: MallProductAdapter? = null
    /**
     * Number of the last requested page. Starts at 1, is reset to 1 by initData and refresh, and
     * is incremented by load-more. onRequestError decrements it for pages above 1, and
     * setProductList reads it to choose between replacing and appending.
     */
    var mPage = 1
    override fun initView() {
        setTitle("搜索商品")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#ffffff"), true)
        initRefreshLayout()
        initRecyclerView()
        findViewById<MediumEditView>(R.id.edit_keyWords).setText(getKeywords())
    }


    override fun initListener() {
        findViewById<LinearLayout>(R.id.linear_clear).setOnClickListener({
            // Empties the keyword and reloads page 1, so the list shows results for an empty
            // keyword.
            findViewById<MediumEditView>(R.id.edit_keyWords).setText("")
            initData()
        })
        findViewById<MediumEditView>(R.id.edit_keyWords).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?,
                                        actionId: Int,
                                        event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val searchedit = findViewById<MediumEditView>(R.id.edit_keyWords)
                        .getText().toString().trim()
                    if (searchedit.length == 0) {
                        showToast("输入商品关键字搜索")
                        // Empty trimmed input shows a toast and leaves the action unconsumed; a
                        // non-empty keyword reloads from page 1.
                        return false
                    }
                    onHideSoftInput(findViewById<MediumEditView>(R.id.edit_keyWords))
                    initData()
                    return true
                }
                return false
            }
        })
        findViewById<MediumEditView>(R.id.edit_keyWords).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?,
                                           p1: Int,
                                           p2: Int,
                                           p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Text that trims to empty hides the clear button and reloads the list. Non-empty text
            // only shows the clear button; no request is sent until the search action or the clear
            // button.
            override fun afterTextChanged(p0: Editable?) {
                val searchedit =
                    findViewById<MediumEditView>(R.id.edit_keyWords).getText().toString().trim()
                if (searchedit.length == 0) {
                    findViewById<LinearLayout>(R.id.linear_clear).setVisibility(View.GONE)
                    initData()
                } else {
                    findViewById<LinearLayout>(R.id.linear_clear).setVisibility(View.VISIBLE)

                }
            }

        })
    }

    override fun initData() {
        showLoading("")
        // Resetting to page 1 makes setProductList replace the adapter data instead of appending
        // to it.
        mPage = 1
        loadProductListAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(OnRefreshListener {
            mPage = 1
            loadProductListAction()
        })
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(OnLoadMoreListener {
            // Example: after page 1 the next load-more requests page 2; if it fails,
            // onRequestError sets mPage back to 1, so the next attempt asks for page 2 again.
            mPage++
            loadProductListAction()
        })
    }

    private fun initRecyclerView() {
        // Two columns, with a spacing of 4.5 dp converted to pixels.
        val itemDecoration = GridSpacingItemDecoration(2, Apps.dp2px(4.5f), false)
        val gridLayoutManager = GridLayoutManager(context, 2)
        findViewById<RecyclerView>(R.id.rvMallProductList).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.rvMallProductList).layoutManager = gridLayoutManager
        mProductAdapter = MallProductAdapter(findViewById(R.id.rvMallProductList))
        findViewById<RecyclerView>(R.id.rvMallProductList).adapter = mProductAdapter
        // Only clicks on the child view with id root open the details screen, passing the item's
        // "id" as "goodsId".
        mProductAdapter!!.setOnItemChildClickListener({ adapter, view, position ->
            val jsonObject = mProductAdapter!!.data[position]
            if (view.id == R.id.root) {
                val bundle = Bundle()
                bundle.putString("goodsId", jsonObject.optString("id"))
                onIntent(MallGoodsDetailsAct::class.java,
                    bundle)
            }
        })
    }


    private fun getKeywords(): String {
        // Requires the intent to carry extras. A missing "keyWords" key yields an empty string.
        val bundle = (intent.extras)!!
        val keyWords = bundle.getString("keyWords", "")
        return keyWords
    }


    private fun setProductList(totalCount: Int, productList: List<JSONObject>) {
        // Page 1 replaces the adapter data; any later page appends to it.
        if (mPage == 1) {
            mProductAdapter!!.setData(productList)
        } else {
            mProductAdapter!!.addMoreData(productList)
        }
        if (mProductAdapter!!.data.size == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.VISIBLE)
            findViewById<RecyclerView>(R.id.rvMallProductList).setVisibility(View.GONE)
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.GONE)
            findViewById<RecyclerView>(R.id.rvMallProductList).setVisibility(View.VISIBLE)
        }
        // Example: total 45 at 20 per page; after page 1 the count is 20, and after page 2 it is
        // 40, so paging continues. Page 3 brings the count to 45 ≥ 45 and stops load-more. An
        // empty first page with total 0 also gives 0 ≥ 0 and shows the empty layout.
        if (mProductAdapter!!.getItemCount() >= totalCount) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }


    private fun loadProductListAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("page", mPage)
        params.put("limit", 20)
        // The keyword is read from the edit box at request time, not from the intent.
        params.put("keyword", findViewById<MediumEditView>(R.id.edit_keyWords).getText().toString())
        params.put("sales_method", 1)
        onPostRequestAction(HttpUrls.MALL_GOODS_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val objectBean =
                        jsonObject!!.optJSONObject("data")
                    val productList: MutableList<JSONObject> = java.util.ArrayList()
                    val jsonArray = objectBean.optJSONArray("lists")
                    // The total match count from the server; setProductList compares the adapter's
                    // item count against it.
                    val totalCount = objectBean.optInt("total")
                    var i = 0
                    val len = jsonArray.length()
                    while (i < len) {
                        productList.add(jsonArray.optJSONObject(i))
                        i++
                    }
                    setProductList(totalCount, productList)
                }

                override fun onRequestError(jsonObject: JSONObject?) {
                    // Restores the page number so the next load-more retries the same page; page 1
                    // is never lowered.
                    if (mPage > 1) {
                        mPage--
                    }
                }
                override fun onRequestFinish() {
                    // Both spinners are finished after every request, so whichever gesture started
                    // the load stops its indicator.
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }
            })
    }
}
