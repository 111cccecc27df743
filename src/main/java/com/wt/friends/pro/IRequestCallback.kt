package com.wt.friends.pro

import org.json.JSONException
import org.json.JSONObject

/**
 * 请求结果反馈
 */
interface IRequestCallback:IProCallback {
    /**
     * 请求异常
     */
    fun onRequestError(resObj: JSONObject)

    /**
     * 请求成功
     */
    @Throws(JSONException::class)
    fun onRequestSuccess(msg: String, resObj: JSONObject)

    /**
     * 请求完成
     */
    fun onRequestFinish()
}
