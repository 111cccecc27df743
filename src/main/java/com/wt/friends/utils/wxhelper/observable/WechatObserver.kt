package com.wt.friends.utils.wxhelper.observable

/**
 * Told the result of a WeChat authorisation or payment: 166 success, 167 cancel or failure.
 * Registered with WechatHelper.addWechatObserver.
 */
abstract class WechatObserver {
    abstract fun handleStateChange(data: Int)
}
