/*
 * A bottom sheet for picking one specification of a product. setGoodsDetails fills the cover,
 * title and prices from a product JSON object, and copies its spec array into specList with every
 * isSelect flag cleared. showSpecView then rebuilds one tag view per spec. Tapping a tag makes it
 * the only selected one and redraws the tags. Confirm passes the selected spec to OnClick and
 * closes. The isSelect flag stored on each JSON object is the only selection state.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_goods_spec.*
import org.json.JSONObject

class GoodsSpecDialog : ProDialog {

    private val onClick: OnClick?
    private var specList: ArrayList<JSONObject>? = null

    constructor(context: Context?, onClick: OnClick) : super(context){
        this.onClick = onClick
    }

    override fun initLayoutId(): Int = R.layout.dialog_goods_spec

    override fun initWindow() {
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        // Integer division runs first, so 2000 / 3 = 666, then 666 * 2 = 1332: about two thirds of
        // Apps.getPhoneHeight().
        params.height = (Apps.getPhoneHeight() / 3 * 2)

        window!!.attributes = params
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        setOnClickListener(R.id.imgClose)
        setOnClickListener(R.id.mtvConfirm)
    }

    fun setGoodsDetails(goodsDetails: JSONObject) {
        val cover = goodsDetails.optString("logo")
        ImageUtil.getInstance().loadImage(context, imgCover, cover)
        //描述
        btvTitle.text = goodsDetails.optString("title")
        //价格
        textPrice.text = "￥" + goodsDetails.optString("price")
        // The market price is wrapped in <s> so it shows struck through beside the current price.
        mtvRangePrice.text = Html.fromHtml("<s>￥" + goodsDetails.optString("market_price") + "</s>")
        //规格列表
        if (specList == null) {
            specList = ArrayList()
        }
        // Clearing means a second call replaces the spec list instead of adding to it.
        specList!!.clear()
        val specArr = goodsDetails.optJSONArray("product_specs_list")
        if (specArr != null) {
            val size = specArr.length()
            for (i in 0 until size) {
                val spec = specArr.optJSONObject(i)
                // This writes the flag into the spec objects of the caller's JSON array itself,
                // because optJSONObject returns the stored object.
                spec.put("isSelect", false)
                specList!!.add(spec)
            }
        }

        showSpecView()
    }

    private fun showSpecView(){
        // Each redraw inflates every tag view again, so each click listener holds the current
        // index i.
        specView.removeAllViews()

        val specs = specList!!
        val size = specs.size
        for (i in 0 until size) {
            val spec: JSONObject = specs[i]
            val item = LayoutInflater.from(context).inflate(R.layout.item_mall_goods_spec, null)
            val textSpecName: MediumTextView = item.findViewById<MediumTextView>(R.id.text_spec_name)
            textSpecName.text = spec.optString("title")
            textSpecName.setOnClickListener { checkSpecStatus(i) }

            if (spec.optBoolean("isSelect", false)) {
                textSpecName.setTextColor(Color.parseColor("#FFFFFF"))
                textSpecName.setBackgroundResource(R.drawable.base_circle_fill_2971ff)

                //价格
                textPrice.text = "￥" + spec.optString("price")
                mtvRangePrice.text = Html.fromHtml("<s>￥" + spec.optString("market_price") + "</s>")
            } else {
                textSpecName.setTextColor(Color.parseColor("#646464"))
                textSpecName.setBackgroundResource(R.drawable.base_circle_fill_f3f3f3)
            }
            specView.addView(item)
        }
    }

    private fun checkSpecStatus(position: Int){
        val specs = specList!!
        val size = specs.size
        for (i in 0 until size) {
            val spec: JSONObject = specs[i]
            // Exactly one spec ends up selected: choosing index 1 of three leaves the flags false,
            // true, false.
            if (i == position) {
                spec.put("isSelect", true)
            } else {
                spec.put("isSelect", false)
            }
        }

        showSpecView()
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.imgClose -> this.dismiss()
            //确定
            R.id.mtvConfirm -> {
                val specs = specList!!
                val size = specs.size
                var data: JSONObject? = null
                // Takes the first spec whose isSelect is true. With an empty list or no tap yet,
                // data stays null and a toast asks for a choice while the dialog stays open.
                for (i in 0 until size) {
                    val spec: JSONObject = specs[i]
                    if (spec.optBoolean("isSelect", false)) {
                        data = spec
                        break
                    }
                }

                if (data == null) {
                    showToast("请选择规格")
                    return
                }

                onClick?.let { it.click(data) }
                this.dismiss()
            }
        }
    }

    interface OnClick {
        fun click(spec: JSONObject)
    }

    override fun initData() {

    }
}
