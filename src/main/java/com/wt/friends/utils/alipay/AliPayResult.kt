package com.wt.friends.utils.alipay

/**
 * The result map of PayTask.payV2: resultStatus ("9000" is success, "6001" cancelled, ...),
 * result (the signed answer) and memo (a message).
 */
class AliPayResult(raw: Map<String?, String?>?) {

    private val mResultStatus: String? = raw?.get("resultStatus")
    private val mResult: String? = raw?.get("result")
    private val mMemo: String? = raw?.get("memo")

    fun getResultStatus(): String? = mResultStatus

    fun getResult(): String? = mResult

    fun getMemo(): String? = mMemo

    override fun toString(): String = "resultStatus={$mResultStatus};memo={$mMemo};result={$mResult}"
}
