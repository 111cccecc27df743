/*
 * Lists mall orders. Each row shows the order number, the total, the status text and a set of
 * action buttons picked by the numeric "status", and the order's "product_lists" appear in a
 * nested list through GoodsAdapter. A full bind first hides every button and then reveals the ones
 * for the status. A bind with a payload only rewrites the pay countdown of status-1 orders, so a
 * caller can tick the timer without rebuilding the nested list. Taps on any goods row go to the
 * IItemClickListener with the enclosing order's "order_sn".
 */
package com.wt.friends.ui.mall.adapter

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R

import org.json.JSONObject

class MallOrderAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    interface IItemClickListener {
        fun clickGoodsListener(orderSn: String)
    }

    /**
     * Applied after the status buttons, so it decides the visibility of btnLayout for every row:
     * true shows the container even for status 2, and false hides it for all statuses.
     */
    var isShowBtn: Boolean = true
    private var mListener: IItemClickListener? = null
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_mall_order
    }

    /**
     * The row and the five action labels are reported as child clicks; which labels can be tapped
     * depends on the status shown.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.root)
        helper.setItemChildClickListener(R.id.textDelete)
        helper.setItemChildClickListener(R.id.textApply)
        helper.setItemChildClickListener(R.id.textQPay)
        helper.setItemChildClickListener(R.id.textPayTime)
        helper.setItemChildClickListener(R.id.textPay)
    }

    fun setOnGoodsClick(listener: IItemClickListener) {
        mListener = listener
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

    }

    override fun onBindViewHolder(
        holder: BGARecyclerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val helper = holder.viewHolderHelper
            val item = mData.get(position)
            val status = item.optInt("status")
            val textPayTime = helper.getTextView(R.id.textPayTime)
            // Only status 1 rows are touched here; other rows keep what the last full bind set.
            if (status == 1) {
                textPayTime.visibility = View.VISIBLE
                textPayTime.text =
                    "付款 " + getTimeFormat(item.optLong("wait_paytime_timestamp"))
            }
        }
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        val helper = viewHolder.viewHolderHelper
        val item = mData.get(position)
        helper.setText(R.id.textOrderCode, "订单号：" + item.optString("order_sn"))
        helper.setText(R.id.textPayPrice, "￥" + item.optString("total_price"))
        val status = item.optInt("status")
        val tvStatus = helper.getTextView(R.id.textStatus)
        tvStatus.text = item.optString("status_text", "")
        // Row views are recycled, so everything status-dependent is hidden first; otherwise
        // buttons from a previously bound order would stay visible.
        helper.setVisibility(R.id.btnLayout, View.GONE)
        helper.setVisibility(R.id.textDelete, View.GONE)
        helper.setVisibility(R.id.textApply, View.GONE)
        helper.setVisibility(R.id.textQPay, View.GONE)
        helper.setVisibility(R.id.textPayTime, View.GONE)
        helper.setVisibility(R.id.textPay, View.GONE)
        // Statuses not listed here, such as 4 or 7, keep every action label hidden and leave the
        // status colour as it was last set on this recycled view.
        when (status) {
            1 -> {
                tvStatus.setTextColor(Color.parseColor("#2A72FF"))
                helper.setVisibility(R.id.btnLayout, View.VISIBLE)
                helper.setVisibility(R.id.textQPay, View.VISIBLE)
                helper.setVisibility(R.id.textPayTime, View.VISIBLE)
                helper.setText(
                    R.id.textPayTime,
                    "付款 " + getTimeFormat(item.optLong("wait_paytime_timestamp"))
                )
            }
            2 -> {
                tvStatus.setTextColor(Color.parseColor("#2A72FF"))
            }
            3 -> {
                tvStatus.setTextColor(Color.parseColor("#2A72FF"))
                helper.setVisibility(R.id.btnLayout, View.VISIBLE)
                helper.setVisibility(R.id.textApply, View.VISIBLE)
                helper.setVisibility(R.id.textPay, View.VISIBLE)
            }
            5, 6 -> {
                tvStatus.setTextColor(Color.parseColor("#999999"))
                helper.setVisibility(R.id.btnLayout, View.VISIBLE)
                helper.setVisibility(R.id.textDelete, View.VISIBLE)
                helper.setVisibility(R.id.textApply, View.VISIBLE)
            }
            8,9 -> {
                tvStatus.setTextColor(Color.parseColor("#999999"))
                helper.setVisibility(R.id.btnLayout, View.VISIBLE)
                helper.setVisibility(R.id.textDelete, View.VISIBLE)
            }
        }
        // A missing or null "product_lists" yields an empty nested list.
        val products = item.optJSONArray("product_lists")
        val proLists = arrayListOf<JSONObject>()
        if (products != null) {
            for (i in 0 until products.length()) {
                val itemPro = products.optJSONObject(i)
                proLists.add(itemPro)
            }
        }
        // A fresh layout manager and GoodsAdapter are created on every full bind; nested scrolling
        // is off so the outer list does the scrolling.
        val rvGoods = helper.getView(R.id.rvGoods) as RecyclerView
        rvGoods.setHasFixedSize(true)
        rvGoods.setNestedScrollingEnabled(false)
        rvGoods.setFocusableInTouchMode(false)
        rvGoods.layoutManager = LinearLayoutManager(mContext)
        val goodsAdapter = GoodsAdapter(rvGoods)
        rvGoods.adapter = goodsAdapter
        rvGoods.itemAnimator = DefaultItemAnimator()
        goodsAdapter.setData(proLists)
        // The captured item is the order, so a tap anywhere in its goods reports that order's
        // "order_sn". mListener is read at tap time, so setOnGoodsClick may be called after
        // binding.
        goodsAdapter.setOnItemChildClickListener { parent, childView, position ->
            val listener = mListener
            if (listener != null) {
                val orderSn = item.optString("order_sn")
                listener.clickGoodsListener(orderSn)
            }
        }
        if (isShowBtn) {
            helper.setVisibility(R.id.btnLayout, View.VISIBLE)
        } else {
            helper.setVisibility(R.id.btnLayout, View.GONE)
        }
    }

    //hour:min
    fun getTimeFormat(time: Long): String {
        // Turns a count of seconds into "HH:MM", dropping leftover seconds and not wrapping at 24
        // hours. For 3725, hour is 1 and the remainder is 125, so minute is 2 and the result is
        // "01:02"; 90000 gives "25:00". Hours of 100 or more print unpadded.
        var h = ""
        var hour = time / 3600
        val hour1 = time % 3600
        var m = ""
        val min = hour1 / 60
        val sec = hour1 % 60
        if (hour < 10) {
            h = "0$hour"
        } else {
            h = "$hour"
        }
        if (min < 10) {
            m = "0$min"
        } else {
            m = "$min"
        }
        return "$h:$m"
    }

    /**
     * Fills one goods line of an order from "logo", "title", "product_specs_title", "quantity" and
     * "product_specs_price". Only the row itself is reported as a child click, which
     * MallOrderAdapter turns into an order-level callback.
     */
    class GoodsAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView) {
        override fun getItemViewType(position: Int): Int {
            return R.layout.item_mall_order_goods
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.root)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imgCover = helper.getImageView(R.id.imgCoVer)
            ImageUtil.getInstance().loadImage(mContext, imgCover, model.optString("logo"))
            helper.setText(R.id.textGoodsTitle, model.optString("title"))
            helper.setText(R.id.textSpec, "规格：" + model.optString("product_specs_title"))
            helper.setText(R.id.textNum, "数量：" + model.optString("quantity"))
            helper.setText(R.id.textPrice, model.optString("product_specs_price"))
        }


    }

}
