/*
 * Receives WeChat payment results, turns each into one message through
 * WechatHelper.sendUserConfirmMessage, then closes itself. onCreate hands the launching intent to
 * the SDK's handleIntent with this activity as handler, and the SDK reports the outcome through
 * onResp. Only ERR_OK yields the success code; every other errCode, including unlisted ones
 * through the default branch, yields the failure code.
 */
package com.wt.friends.wxapi;

import android.os.Bundle;

import com.valtavia.library.utils.log.HHLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.wt.friends.R;
import com.wt.friends.pro.ProAct;
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler;
import com.wt.friends.utils.wxhelper.utils.WechatHelper;

public class WXPayEntryActivity extends ProAct implements IWXAPIEventHandler {

    private SucceedAndFailedHandler mWXHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WechatHelper.getInstance().getApi().handleIntent(getIntent(), this);

        mWXHandler = WechatHelper.getInstance().getSucceedAndFailedHandler();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.include_empty;
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initView() {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Logs the raw errCode before mapping, so codes folded into the default branch can still
        // be told apart.
        HHLog.e( "支付结果：" + resp.errCode);
        // 166 reports a successful payment, 167 a cancelled or failed one
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
            case BaseResp.ErrCode.ERR_OK:
                WechatHelper.getInstance().sendUserConfirmMessage(166);
                break;
            default:
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
        }
        // Finishing after every branch stops this empty-layout activity from staying open once the
        // result is sent.
        finish();
    }

}
