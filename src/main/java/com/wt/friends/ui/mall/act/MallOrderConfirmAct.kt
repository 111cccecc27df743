/*
 * Shows an order confirmation screen for one product, fetches prices and a shipping address from
 * the server, and submits the order. initData and each quantity tap call loadGoodsInfoAction,
 * whose response goes to setOrderConfirmInfo. The first response fills the product list, and later
 * ones only update the tapped row's quantity. mAddressId is shared state: it is set from the
 * server response or from the address picker result, it enables the submit button, and it is sent
 * with both requests. A successful submit opens the payment screen and closes this one shortly
 * after.
 */
package com.wt.friends.ui.mall.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.mall.adapter.MallConfirmProAdapter
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class MallOrderConfirmAct : ProAct() {

    /**
     * An empty value means no address is chosen. checkSubmitBtn then disables the submit button,
     * and the submit click shows a toast instead of posting.
     */
    private var mAddressId: String = ""
    /**
     * Holds the row whose minus or plus control was last tapped, and setOrderConfirmInfo updates
     * only that row. It stays -1 until the first tap.
     */
    private var mSelectPosition: Int = -1
    /**
     * Stays null until the first response arrives. setOrderConfirmInfo checks it to choose between
     * filling the whole list and updating one row.
     */
    private var mConfirmInfo: JSONObject? = null
    private var mConformProAdapter: MallConfirmProAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_mall_goods_confirm
    }

    override fun initView() {
        setTitle("确认订单")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRecyclerView()

        // The address line stays hidden until an address comes from the server or from the picker.
        findViewById<MediumTextView>(R.id.textAddress).visibility = View.GONE
    }

    override fun initListener() {
        // Passes the current id to the picker under request code 8888, which onActivityResult
        // matches.
        findViewById<LinearLayout>(R.id.checkAddress).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("addressId", mAddressId)
            onIntentForResult(MallAddressAct::class.java, bundle, 8888)
        }

        findViewById<MediumTextView>(R.id.textSubmit).setOnClickListener {
            // The button's enabled state is only set after a response or a picker result, so this
            // check also covers taps made before either arrives.
            if (mAddressId.isEmpty()) {
                showToast("请选择收货地址")
                return@setOnClickListener
            }
            showLoading("")
            submitOrderAction()
        }
    }

    override fun initData() {
        showLoading("")
        // The first request asks for quantity 1. mAddressId is still empty here, so no
        // shipping_address_id is sent.
        loadGoodsInfoAction(1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's result code 7777 is handled. Any other result leaves the current
        // address unchanged.
        if (requestCode == 8888 && resultCode == 7777) {
            data!!.extras?.let {
                val addressInfo = JSONObject(it.getString("addressInfo"))
                // A missing id gives an empty string, and checkSubmitBtn then disables submission.
                mAddressId = addressInfo.optString("id", "")
                findViewById<MediumTextView>(R.id.textUserName).text =
                    addressInfo.optString("name") + "\t\t" + addressInfo.optString("mobile")
                findViewById<MediumTextView>(R.id.textAddress).visibility = View.VISIBLE
                findViewById<MediumTextView>(R.id.textAddress).text =
                    addressInfo.optString("region_text")
                checkSubmitBtn()
            }
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rvBuyProduct).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvBuyProduct).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvBuyProduct).isFocusableInTouchMode = false
        val mSpace = Apps.dp2px(15f)
        findViewById<RecyclerView>(R.id.rvBuyProduct).addItemDecoration(
            LinearSpacingItemDecoration(0, 0, mSpace, mSpace)
        )
        findViewById<RecyclerView>(R.id.rvBuyProduct).layoutManager = LinearLayoutManager(context)
        mConformProAdapter = MallConfirmProAdapter(findViewById<RecyclerView>(R.id.rvBuyProduct))
        findViewById<RecyclerView>(R.id.rvBuyProduct).adapter = mConformProAdapter!!
        findViewById<RecyclerView>(R.id.rvBuyProduct).itemAnimator = DefaultItemAnimator()
        // A tap does not change the row directly. It records the row and asks the server for fresh
        // totals at the new quantity, and the row's count only changes when that response arrives.
        // For example, with quantity 3 and stock 3, plus shows a toast and minus requests 2.
        mConformProAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mConformProAdapter!!.getItem(position)
            mSelectPosition = position
            val nQuantity = item.optInt("quantity")
            when (view.id) {
                R.id.jianLayout -> {
                    // One is the lowest quantity allowed.
                    if (nQuantity == 1) {
                        showToast("数量不能减少了")
                    } else {
                        loadGoodsInfoAction(nQuantity - 1)
                    }
                }
                R.id.jiaLayout -> {
                    // The upper limit is the row's own stock field.
                    if (nQuantity >= item.optInt("stock")) {
                        showToast("库存不足")
                    } else {
                        loadGoodsInfoAction(nQuantity + 1)
                    }
                }
            }
        }
    }

    private fun getGoodsId(): String {
        // The launching Intent must carry extras. A missing key yields an empty string.
        intent.extras!!.let {
            val id = it.getString("goodsId", "")
            return id
        }
    }

    private fun getGoodsSpecId(): String {
        intent.extras!!.let {
            return it.getString("specId", "")
        }
    }

    private fun getLiveId(): String {
        intent.extras!!.let {
            return it.getString("liveId", "")
        }
    }

    /**
     * Adds up quantity across every row. For example, rows holding 2 and 1 give "3".
     */
    private fun getGoodsCounts(): String {
        var res = 0
        mConformProAdapter!!.data.forEach {
            res += it.optInt("quantity")
        }
        return res.toString()
    }

    private fun setOrderConfirmInfo(infoObj: JSONObject) {
        // On the first response, every entry of product_lists becomes a row. A missing array
        // leaves the list empty.
        if (mConfirmInfo == null) {
            val dataList: MutableList<JSONObject> = ArrayList()
            val res = infoObj.optJSONArray("product_lists")
            if (res != null) {
                val nItemCount = res.length()
                for (i in 0 until nItemCount) {
                    dataList.add(res.optJSONObject(i))
                }
            }
            mConformProAdapter!!.setData(dataList)
        } else {
            val res = infoObj.optJSONArray("product_lists")
            if (res != null) {
                val nItemCount = res.length()
                // The loop only updates the entry at mSelectPosition. If the array is shorter than
                // that index, no row changes, but the notify below still runs.
                for (position in 0 until nItemCount) {
                    val quantity = res.optJSONObject(position).optInt("quantity")
                    if (position == mSelectPosition) {
                        val item = mConformProAdapter!!.getItem(mSelectPosition)
                        item.put("quantity", quantity)
                        break
                    }
                }
                // The "update-count" payload lets the adapter rebind only that row's count.
                mConformProAdapter!!.notifyItemChanged(mSelectPosition, "update-count")
            }
        }

        mConfirmInfo = infoObj

        // The server's address replaces whatever the picker set. An empty value here clears the
        // displayed address and disables submission.
        mAddressId = infoObj.optString("shipping_address_id")
        if (mAddressId.isNotEmpty()) {
            findViewById<MediumTextView>(R.id.textUserName).text =
                infoObj.optString("consignee") + "\t\t" + infoObj.optString("contact_mobile")
            findViewById<MediumTextView>(R.id.textAddress).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.textAddress).text =
                infoObj.optString("region") + infoObj.optString("address")
        } else {
            findViewById<MediumTextView>(R.id.textUserName).text = ""
            findViewById<MediumTextView>(R.id.textAddress).visibility = View.GONE
        }
        // optString yields an empty string for a missing field, so the label then shows only "¥".
        findViewById<MediumTextView>(R.id.textGoodsTotal).text =
            "¥" + infoObj.optString("order_total_price")
        findViewById<MediumTextView>(R.id.textSendPrice).text =
            "¥" + infoObj.optString("transportation_expenses")
        findViewById<BoldTextView>(R.id.textTotalPrice).text =
            "¥" + infoObj.optString("total_price")
        checkSubmitBtn()
    }

    /**
     * Called after every response and picker result, so the button's state and colour always
     * follow whether an address id is set.
     */
    private fun checkSubmitBtn() {
        if (mAddressId.isNotEmpty()) {
            findViewById<MediumTextView>(R.id.textSubmit).isEnabled = true
            findViewById<MediumTextView>(R.id.textSubmit).setBackgroundResource(R.drawable.base_radius_fill_2971ff_6)
        } else {
            findViewById<MediumTextView>(R.id.textSubmit).isEnabled = false
            findViewById<MediumTextView>(R.id.textSubmit).setBackgroundResource(R.drawable.base_radius_fill_d8d8d8_6)
        }
    }

    private fun loadGoodsInfoAction(col: Int) {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("product_id", getGoodsId())
        params.put("product_specs_id", getGoodsSpecId()) // 商品规格ID
        // A col of 0 leaves quantity out of the request. The callers in this class pass 1 or more.
        if (col != 0) {
            params.put("quantity", col)
        }
        // The chosen address is sent so the server can price shipping for it. The response then
        // echoes it back into mAddressId.
        if (mAddressId.isNotEmpty()) {
            params.put("shipping_address_id", mAddressId)
        }
        onPostRequestAction(HttpUrls.MALL_ORDER_CONFIRM_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val infoObj = jsonObject!!.optJSONObject("data")
                setOrderConfirmInfo(infoObj)
            }

            // A failed request leaves the previous totals and rows on screen.
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    private fun submitOrderAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("product_id", getGoodsId())
        params.put("product_specs_id", getGoodsSpecId()) // 商品规格ID
        // Sends the summed quantity of all rows, not a per-row value.
        params.put("quantity", getGoodsCounts())
        params.put("shipping_address_id", mAddressId)

        // A launch with a liveId marks the order as source 2 and attaches that id. Otherwise the
        // order is source 1.
        if (getLiveId().isNotEmpty()) {
            params.put("order_source", 2)
            params.put("live_id", getLiveId())
        } else {
            params.put("order_source", 1)
        }

        onPostRequestAction(HttpUrls.MALL_ORDER_SUBMIT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val infoObj = jsonObject!!.optJSONObject("data")
                if (null != infoObj) {
                    val sOrderSn = infoObj.optString("order_sn")
                    val nTimestamp = infoObj.optLong("wait_paytime_timestamp")
                    // A missing isPayment counts as true. When it is false, the screen stays open
                    // and nothing further happens.
                    val isPayment = infoObj.optBoolean("isPayment", true)
                    if (isPayment) {
                        val bundle = Bundle()
                        bundle.putString("orderSn", sOrderSn)
                        onIntent(MallOrderPaymentAct::class.java, bundle)
                        // The Handler posts on the current thread's looper. Closing after 300 ms
                        // lets the payment screen start before this one finishes.
                        val handler = Handler()
                        handler.postDelayed(Runnable { finish() }, 300)
                    }
                }
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
