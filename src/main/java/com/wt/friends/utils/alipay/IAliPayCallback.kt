package com.wt.friends.utils.alipay

/** The outcome of an Alipay payment, delivered by AliPayHelper on the main thread. */
interface IAliPayCallback {

    fun aliPaySuccess()

    /** Any status but "9000", including a cancelled payment. */
    fun aliPayFail(obj: AliPayResult?)
}
