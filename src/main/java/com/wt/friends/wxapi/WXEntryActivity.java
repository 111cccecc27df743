/*
 * Receives callbacks from the WeChat SDK for login and other non-payment requests and turns them
 * into app-side effects. onCreate and onNewIntent pass the intent to the SDK's handleIntent with
 * this activity as handler, which leads to onResp. onResp reports failures through
 * WechatHelper.sendUserConfirmMessage, reports success to the helper's shared
 * SucceedAndFailedHandler, and forwards the authorisation code of login responses to
 * checkAccessToken. The activity shows an empty layout and finishes after a response.
 */
package com.wt.friends.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.wt.friends.R;
import com.wt.friends.pro.ProAct;
import com.wt.friends.utils.wxhelper.utils.SucceedAndFailedHandler;
import com.wt.friends.utils.wxhelper.utils.WechatHelper;

public class WXEntryActivity extends ProAct implements IWXAPIEventHandler {

    /**
     * Static, so every instance shares it and it holds the last handler obtained from
     * WechatHelper; it may be null, which onResp checks before use.
     */
    private static SucceedAndFailedHandler mWXHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWXHandler = WechatHelper.getInstance().getSucceedAndFailedHandler();

        WechatHelper.getInstance().getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 167 reports a cancelled or failed request
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
            case BaseResp.ErrCode.ERR_OK:
                int type = baseResp.getType();
                if(null != mWXHandler){
                    mWXHandler.onSuccess(type);
                }
                // type 1 is a SendAuth (login) response
                if(type == 1) {
                    // The type check above guards this cast; a response of any other type would
                    // fail here with ClassCastException.
                    SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
                    String code = sendAuthResp.code;
                    WechatHelper.getInstance().checkAccessToken(code);
                }
                break;
            default:
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one the
        // activity was first started with.
        setIntent(intent);
        WechatHelper.getInstance().getApi().handleIntent(intent, this);
        finish();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.include_empty;
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initView() {

    }

}
