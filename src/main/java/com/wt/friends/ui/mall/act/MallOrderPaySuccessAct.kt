/*
 * Confirmation screen shown after an order is paid. It displays the amount from the "orderPrice"
 * extra. "查看订单" closes any open MallOrderDetailsAct, opens a fresh one for the same "orderSn" and
 * finishes this screen 300 ms later. "完成" simply finishes it.
 */
package com.wt.friends.ui.mall.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler

import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.pro.ProAct

/**
 * 订单支付成功页面
 */
class MallOrderPaySuccessAct : ProAct() {

    override fun initView() {
        setTitle("")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        //初始化
        findViewById<MediumTextView>(R.id.btnGray).text = "查看订单"

        findViewById<MediumTextView>(R.id.btnTheme).text = "完成"
    }

    override fun initListener() {
        //查看订单
        findViewById<MediumTextView>(R.id.btnGray).setOnClickListener {
            //先关闭原来页面，然后跳转到订单详情页面
            closeActivity(MallOrderDetailsAct::class.java)
            val bundle = Bundle()
            // The order number passed on comes from this screen's own extras, so the detail page
            // opens for the order that was just paid.
            bundle.putString("orderSn", getOrderSn())
            onIntent(MallOrderDetailsAct::class.java, bundle)

            // This screen finishes 300 ms after the detail screen is requested, not at once.
            Handler().postDelayed({
                finish()
            }, 300L)
        }

        //完成
        findViewById<MediumTextView>(R.id.btnTheme).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
        findViewById<MediumTextView>(R.id.textPrice).text = "￥${getPayPrice()}"
    }

    //获取传递过来的订单编号
    private fun getOrderSn(): String {
        // The !! throws if the activity was started without extras; both getters depend on this.
        return intent.extras!!.getString("orderSn", "")
    }

    //获取支付的金额
    private fun getPayPrice(): String {
        return intent.extras!!.getString("orderPrice", "")
    }

    override fun getLayoutId(): Int {
        return R.layout.include_pay_success
    }
}
