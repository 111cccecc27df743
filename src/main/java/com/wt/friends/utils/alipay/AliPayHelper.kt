/*
 * Runs an Alipay payment off the main thread and hands its result back to the main thread for the
 * callback. onAliPayAction starts a thread that builds a PayTask on the held activity, calls payV2
 * and posts a Message tagged with PAY_MESSAGE_CODE and carrying the result map. The main-looper
 * handler wraps that map in AliPayResult and calls aliPaySuccess for status "9000", otherwise
 * aliPayFail with the parsed result.
 */
package com.wt.friends.utils.alipay

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.valtavia.library.utils.log.HHLog
import com.wt.friends.pro.ProAct

/**
 * 支付宝调用帮助类
 */
class AliPayHelper(activity: ProAct, callback: IAliPayCallback) {

    /**
     * 获取当前界面activity
     */
    var mCurtActivity: ProAct = activity

    /*
     * 定义支付宝回调接口
     * */
    var mCallback: IAliPayCallback = callback


    /**
     * 支付结果监听码
     */
    var PAY_MESSAGE_CODE: Int = 10000

    /**
     * 支付结果监听
     */
    var handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            HHLog.e("支付宝支付结果：$msg")
            when (msg.what) {
                // Compared against the field at handling time, so changing PAY_MESSAGE_CODE
                // between send and receipt would drop the result.
                PAY_MESSAGE_CODE -> {
                    //支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    val aliPayResult = AliPayResult(msg.obj as Map<String?, String?>)
                    val resultStatus = aliPayResult.getResultStatus()
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。支付成功
                        mCallback?.aliPaySuccess()
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。支付失败
                        mCallback?.aliPayFail(aliPayResult)
                    }
                }
            }
        }
    }

    /**
     * 发起支付宝支付
     */
    fun onAliPayAction(orderInfo: String) {
        // payV2 blocks until the payment flow ends, so it must not run on the main thread.
        val aliPay = Runnable {
            // 构造PayTask 对象
            val alipay = PayTask(mCurtActivity)
            // 调用支付接口，获取支付结果
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = PAY_MESSAGE_CODE
            msg.obj = result
            handler.sendMessage(msg)
        }
        // 开启线程
        Thread(aliPay).start()
    }

}
