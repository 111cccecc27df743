package com.wt.friends.utils.wxhelper.utils

/** The result of a WeChat share: onSuccess with the response type, onFailure with an error code. */
interface SucceedAndFailedHandler {
    fun onSuccess(obj: Any)

    fun onFailure(errorCode: Int)
}
