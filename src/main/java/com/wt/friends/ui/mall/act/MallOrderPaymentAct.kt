/*
 * Runs a checkout screen for a mall order. It loads the order using the order number from the
 * launching intent, shows the total, and counts down the order's remaining payment seconds once
 * per second. The user picks WeChat Pay or Alipay, and the server is then asked to create the
 * payment. The reply goes to the WeChat SDK as a PayReq or to AliPayHelper as an order string.
 * WeChat results come back through an observer and a Handler, Alipay results through a callback,
 * and both paths end in the same success or failure methods.
 */
package com.wt.friends.ui.mall.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.alipay.AliPayHelper
import com.wt.friends.utils.alipay.AliPayResult
import com.wt.friends.utils.alipay.IAliPayCallback
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.wxhelper.observable.WechatObserver
import com.wt.friends.utils.wxhelper.utils.WechatHelper
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Implements the timer listener so that TimingThread calls onLoading on each tick once
 * onStartLoading has started it.
 */
class MallOrderPaymentAct : ProAct(), TimingThread.ITimingThreadListener {

    private var mOrderDetails: JSONObject? = null
    /**
     * 0 means nothing is chosen, 1 means WeChat Pay and 2 means Alipay. The value is sent as
     * pay_method and also decides how the pay reply is parsed.
     */
    private var mPayType: Int = 0
    private var timingThread: TimingThread? = null
    /**
     * Seconds left to pay. It is replaced by the server's wait_paytime_timestamp once the details
     * load, and drops by one on every timer tick.
     */
    private var mEndTime: Long = 60

    /**
     * Registered only from startWeChatPay. The same instance must be passed to
     * removeWechatObserver so the helper stops calling back.
     */
    private val mWechatAuthObserver: WechatPayObserver = WechatPayObserver(this)
    private val mHandler: PayHandler = PayHandler(this)

    /**
     * Forwards each state code straight to the activity's handler, so the UI reacts on the
     * handler's thread rather than on the thread that reported the state.
     */
    private class WechatPayObserver(activity: MallOrderPaymentAct) : WechatObserver() {
        val mAct: MallOrderPaymentAct = activity
        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }

    }

    /**
     * Created as a field of the activity, so the no-argument constructor binds it to the looper of
     * the thread building the activity. It holds the activity weakly, and as a nested rather than
     * inner class it has no hidden reference, so queued messages do not keep a destroyed screen
     * alive.
     */
    class PayHandler(activity: MallOrderPaymentAct) : Handler() {
        private val mActivityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the activity has been collected are dropped.
            val act = mActivityRef.get() ?: return
            // Both known codes unregister the observer so later WeChat results do not reach this
            // screen. Any other code only shows the failure toast and leaves the observer
            // registered.
            when (msg.what) {
                // WeChat pay succeeded
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPaySuccess()
                }
                // WeChat pay failed
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPayFail()
                }
                else -> act.showPayFail()
            }
        }
        
    }

    override fun getLayoutId(): Int = R.layout.act_mall_order_payment

    override fun initView() {
        setTitle("收银台")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        // Paired with onBackAction, which opens a confirmation dialog whose confirm button
        // finishes the screen.
        isInterceptBack(true)
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.wxLayout).setOnClickListener {
            mPayType = 1
            checkPayType()
        }
        findViewById<LinearLayout>(R.id.zfbLayout).setOnClickListener {
            mPayType = 2
            checkPayType()
        }

        findViewById<MediumTextView>(R.id.textPay).setOnClickListener {
            // A payment method must be chosen first; otherwise only a prompt toast is shown and no
            // request is made.
            if (mPayType == 0) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }
            showLoading("")
            onConfirmPayAction()
        }
    }

    override fun initData() {
        showLoading("")
        // The countdown starts only after this request succeeds, inside setOrderDetails.
        loadOrderDetailsAction()
    }

    override fun onBackAction() {
        super.onBackAction()
        showErrorTipsDialog()
    }

    private fun setOrderDetails(details: JSONObject) {
        mOrderDetails = details
        findViewById<BoldTextView>(R.id.textPrice).text = details.optString("total_price")
        // optLong yields 0 if the key is missing. In that case the first tick already meets the
        // zero check and opens the timeout dialog.
        mEndTime = details.optLong("wait_paytime_timestamp")
        onStartLoading()
    }

    /**
     * Resets both options to the unselected text and icon, then marks only the one that matches
     * mPayType, so at most one ever appears selected.
     */
    private fun checkPayType() {
        findViewById<MediumTextView>(R.id.textWXChoose).text = "点击选择"
        findViewById<ImageView>(R.id.imgWXChoose).setImageResource(R.mipmap.pic_check_circle_normal_icon)
        findViewById<MediumTextView>(R.id.textZFBChoose).text = "点击选择"
        findViewById<ImageView>(R.id.imgZFBChoose).setImageResource(R.mipmap.pic_check_circle_normal_icon)
        when (mPayType) {
            1 -> {
                findViewById<MediumTextView>(R.id.textWXChoose).text = "已选择"
                findViewById<ImageView>(R.id.imgWXChoose).setImageResource(R.mipmap.pic_check_circle_select_icon)
            }
            2 -> {
                findViewById<MediumTextView>(R.id.textZFBChoose).text = "已选择"
                findViewById<ImageView>(R.id.imgZFBChoose).setImageResource(R.mipmap.pic_check_circle_select_icon)
            }
            else -> {}
        }
    }

    /**
     * Adds the observer before sendReq so that a result reported right away still reaches this
     * screen. Every request field except the fixed packageValue comes from the server's data
     * object.
     */
    private fun startWeChatPay(obj: JSONObject) {
        //支付监听
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        val req = PayReq()
        req.appId = obj.optString("appid")
        req.partnerId = obj.optString("mch_id")
        req.prepayId = obj.optString("prepay_id")
        req.packageValue = "Sign=WXPay"
        req.nonceStr = obj.optString("nonce_str")
        req.timeStamp = obj.optString("timestamp")
        req.sign = obj.optString("sign")
        WechatHelper.getInstance().getApi().sendReq(req)
    }

    private fun startAliPay(orderInfo: String) {
        // A new helper is built for each payment. Its success and failure callbacks lead to the
        // same screens as the WeChat path.
        val aliPayHelper = AliPayHelper(this@MallOrderPaymentAct, object : IAliPayCallback {
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(obj: AliPayResult?) {
                showPayFail()
            }
        })
        aliPayHelper.onAliPayAction(orderInfo)
    }

    /**
     * Relies on mOrderDetails, so the details request must have succeeded before payment. It sends
     * the refresh broadcast, opens the success screen with the order number and total price, and
     * finishes this screen 500 ms later.
     */
    private fun showPaySuccess() {
        sendBroadcast(Intent("refreshOrderRecevier"))
        val bundle = Bundle()
        bundle.putString("orderSn", getOrderSn())
        bundle.putString("orderPrice", mOrderDetails!!.optString("total_price"))
        onIntent(MallOrderPaySuccessAct::class.java, bundle)
        Handler().postDelayed({ finish() }, 500)
    }

    private fun showPayFail() {
        this.showToast("支付失败")
    }

    private fun showErrorTipsDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button closes the screen; any other button leaves it open.
                if (view!!.id == R.id.tv_confirm) {
                    finish()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确认放弃支付吗？\n您的订单在规定时间内未支\n付将被取消，请尽快完成支付")
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    private fun showPayErrorDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Either button finishes the screen, since this dialog only appears once the
                // countdown has reached zero.
                finish()
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("未在规定时间内完成支付，订单已取消")
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    private fun getOrderSn(): String {
        // Throws if the activity was started without extras. A missing orderSn key yields an empty
        // string, which is then sent as order_sn.
        val extras = intent.extras!!
        return extras.getString("orderSn", "")
    }

    private fun onStartLoading() {
        // The thread is created and given this listener only once, and is restarted on later
        // calls. The labels are filled right away so they do not wait for the first tick.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.threadDelayMillis = 1000
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
        findViewById<MediumTextView>(R.id.textPayTips).text =
            "下单后请在${getEndMinute(mEndTime)}内付款，\n超时未付款的订单将被关闭"
        findViewById<MediumTextView>(R.id.textDuration).text = "支付剩余时间：" + getTimeFormat(mEndTime)
    }

    override fun onLoading() {
        HHLog.w("支付倒计时：$mEndTime")
        findViewById<MediumTextView>(R.id.textDuration).text = "支付剩余时间：" + getTimeFormat(mEndTime)
        findViewById<MediumTextView>(R.id.textPayTips).text =
            "下单后请在${getEndMinute(mEndTime)}内付款，\n超时未付款的订单将被关闭"
        // The zero check runs before the decrement, so the tick that shows 00:00:00 is also the
        // one that stops the timer and opens the timeout dialog.
        if (mEndTime <= 0) {
            timingThread!!.stopThread()
            showPayErrorDialog()
        }
        mEndTime--
    }

    /**
     * Splits seconds into zero-padded fields. For example, 3725 gives hour 1, minute 125 / 60 = 2
     * and second 5, so the result is 01:02:05. Hours are not capped at 24.
     */
    fun getTimeFormat(time: Long): String {
        val hour = time / 3600
        //hour为小时数，将时间换成秒之后对3600求余
        val minute = time % 3600 / 60
        //将余数换成分钟，即求余之后1800秒，换算成分钟为30分钟
        val second = time % 3600 % 60
        val hourStr = if (hour < 10) "0$hour" else hour
        val minuteStr = if (minute < 10) "0$minute" else minute
        val secondStr = if (second < 10) "0$second" else second
        return "$hourStr:$minuteStr:$secondStr"
    }

    /**
     * Below one hour only whole minutes are shown, truncated, so 1790 seconds gives 29 minutes.
     * 3725 seconds gives 1 hour and 2 minutes.
     */
    fun getEndMinute(time: Long): String {
        val hour = time / 3600
        val minute = time % 3600 / 60
        if (hour > 0) {
            return "${hour}小时${minute}分钟"
        }
        return "${time / 60}分钟"
    }

    private fun loadOrderDetailsAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("order_sn", getOrderSn())
        onPostRequestAction(HttpUrls.MALL_ORDER_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Expects data.details in the reply. The error and finish callbacks do nothing, so
                // a failed load leaves the price empty and the timer unstarted.
                val detailsObj = jsonObject!!.optJSONObject("data").optJSONObject("details")
                setOrderDetails(detailsObj)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun onConfirmPayAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("order_sn", getOrderSn())
        params.put("pay_method", mPayType)
        onPostRequestAction(HttpUrls.MALL_ORDER_PAY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // WeChat replies carry a JSON object of PayReq fields in data, while Alipay
                // replies carry the order string itself in data.
                if (mPayType == 1) {
                    val dataObj = jsonObject!!.optJSONObject("data")
                    startWeChatPay(dataObj)
                } else {
                    val dataObj = jsonObject!!.optString("data")
                    startAliPay(dataObj)
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed here as well, in case the screen closes before WeChat reports a result.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
        if (timingThread != null) {
            timingThread!!.stopThread()
            // Stopping the thread ends the onLoading ticks before the screen goes away.
            mEndTime = 60
        }
    }

}
