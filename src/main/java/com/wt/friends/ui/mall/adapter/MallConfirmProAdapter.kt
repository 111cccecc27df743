/*
 * Shows the products of an order being confirmed, one JSONObject per row, with cover, title, spec,
 * price, struck-through market price and a quantity stepper. A full bind in the two-argument
 * onBindViewHolder fills every view. A bind carrying any payload only refreshes the quantity text
 * and the colours of the minus and plus labels, so a caller that changes "quantity" can notify
 * with a payload and leave the image alone. fillData is empty because all binding happens in these
 * overrides.
 */
package com.wt.friends.ui.mall.adapter

import android.graphics.Color
import android.text.Html
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R

import org.json.JSONObject

class MallConfirmProAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_confirm_product
    }

    /**
     * Taps on the row and on the minus and plus areas are passed on as child clicks; the adapter
     * never changes "quantity" itself, so the listener must update the data and notify.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.root)
        helper.setItemChildClickListener(R.id.jianLayout)
        helper.setItemChildClickListener(R.id.jiaLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {

    }

    override fun onBindViewHolder(
        holder: BGARecyclerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // An empty payload list means a full rebind, so it falls through to the two-argument
        // overload.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val helper = holder.viewHolderHelper
            val item = mData.get(position)
            val quantity = item.optInt("quantity")
            helper.setText(R.id.textNum, quantity.toString())
            val tvJian = helper.getTextView(R.id.textJian)
            val tvJia = helper.getTextView(R.id.textJia)
            // Same rules as the full bind: minus greys out at 1 or less, plus greys out once
            // quantity reaches "stock".
            if (quantity <= 1) {
                tvJian.setTextColor(Color.parseColor("#999999"))
            } else {
                tvJian.setTextColor(Color.parseColor("#000000"))
            }
            if (quantity < item.optInt("stock")) {
                tvJia.setTextColor(Color.parseColor("#000000"))
            } else {
                tvJia.setTextColor(Color.parseColor("#999999"))
            }
        }
    }


    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        val helper = viewHolder.viewHolderHelper
        val item = mData.get(position)
        val imgCover = helper.getImageView(R.id.imgCoVer)
        ImageUtil.getInstance().loadImage(mContext, imgCover, item.optString("product_logo"))
        helper.setText(R.id.textTitle, item.optString("product_title"))
        helper.setText(
            R.id.textSpec,
            "规格：" + item.optString("product_specs_title")
        )
        helper.setText(R.id.textPrice, item.optString("product_specs_price"))
        helper.setText(
            R.id.textRangePrice,
            Html.fromHtml("<s>￥" + item.optString("product_specs_market_price") + "</s>")
        )
        val quantity = item.optInt("quantity")
        helper.setText(R.id.textNum, quantity.toString())
        val tvJian = helper.getTextView(R.id.textJian)
        val tvJia = helper.getTextView(R.id.textJia)
        // Minus is grey when it cannot go lower: quantity 1 gives grey, quantity 2 gives black.
        if (quantity <= 1) {
            tvJian.setTextColor(Color.parseColor("#999999"))
        } else {
            tvJian.setTextColor(Color.parseColor("#000000"))
        }
        // Plus stays black only below stock: quantity 4 with stock 5 is black, 5 with stock 5 is
        // grey, and a missing "stock" reads as 0, so plus is then always grey.
        if (quantity < item.optInt("stock")) {
            tvJia.setTextColor(Color.parseColor("#000000"))
        } else {
            tvJia.setTextColor(Color.parseColor("#999999"))
        }
        // The divider is hidden under the last row only.
        if (position == mData.size - 1) {
            helper.setVisibility(R.id.vLine, View.GONE)
        } else {
            helper.setVisibility(R.id.vLine, View.VISIBLE)
        }
    }
}
