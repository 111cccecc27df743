/*
 * Binds one product per row from a JSONObject: cover from "logo", the title, the sales count after
 * the sold label, the price after a yen sign, and "market_price" struck through with an HTML <s>
 * tag. Only the row is reported as a child click.
 */
package com.wt.friends.ui.mall.adapter

import android.text.Html

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R

import org.json.JSONObject

class MallProductAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_product
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.root)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        // helper and model are force-unwrapped, so a null for either throws; missing keys read as
        // empty strings, which gives for example a bare "￥".
        val imgCover = helper!!.getImageView(R.id.imgCoVer)
        ImageUtil.getInstance().loadImage(mContext, imgCover, model!!.optString("logo"))
        helper.setText(R.id.textTitle, model.optString("title"))
        helper.setText(R.id.textSales, "已售" + model.optString("sales"))
        helper.setText(R.id.textPrice, "￥" + model.optString("price"))
        val tvPrice = helper.getTextView(R.id.textRangePrice)
        tvPrice.setText(Html.fromHtml("<s>￥${model.optString("market_price")}</s>"))

    }

}
