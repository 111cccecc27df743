// Stand-in for the WeChat app (com.tencent.mm), which can't be had here. An IWXAPI that hands
// everything to the served WeChat SDK (WXAPIFactory) and, when WeChat is not installed on this
// device, plays WeChat's part for a request: the user confirms at once and "WeChat" answers the
// app the way WeChat does, by starting <package>.wxapi.WXEntryActivity (WXPayEntryActivity for a
// payment) with the response in its extras; the SDK's handleIntent there rebuilds the response and
// calls onResp. A SendAuth.Req gets ERR_OK with a fresh authorisation code "ACCOUNT.NONCE", ACCOUNT
// being the WeChat account signed in on this device (made once, kept in WeChat's own settings); it
// is exchanged for the user at WeChat's sign-in API, which the server replacement stands in for,
// and the same account is always the same WeChat user. A SendMessageToWX.Req
// (share) gets ERR_OK; a PayReq gets ERR_USER_CANCEL (a billing service: unpaid). Only test code
// may set paid: then the payment goes through as the gateway's would, WeChat Pay's notice of the
// order (prepay_id "wx_prepay_<order_sn>") is posted to the server (<friends.ip>/pay/notify) and,
// once the server takes it, the answer is ERR_OK.
package com.tencent.mm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Scanner;

public final class WeChatApp implements IWXAPI {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Set by tests only: the user pays. */
    public static volatile boolean paid;

    private final Context context;
    private final String appId;
    private final IWXAPI sdk;

    private WeChatApp(Context context, String appId, IWXAPI sdk) {
        this.context = context;
        this.appId = appId;
        this.sdk = sdk;
    }

    /** As WXAPIFactory.createWXAPI. */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatApp(context.getApplicationContext(), appId, WXAPIFactory.createWXAPI(context, appId, checkSignature));
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (sdk.isWXAppInstalled()) return sdk.sendReq(req);
        if (req == null || !req.checkArgs()) return false;
        String entry = ".wxapi.WXEntryActivity";
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = account() + "." + hex(128);
            auth.state = ((SendAuth.Req) req).state;
            resp = auth;
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
        } else if (req instanceof PayReq) {
            resp = new PayResp();
            String sn = ((PayReq) req).prepayId.replaceFirst("^wx_prepay_", "");
            resp.errCode = paid && notifyPaid(sn) ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            entry = ".wxapi.WXPayEntryActivity";
        } else {
            return false;
        }
        resp.transaction = req.transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = context.getPackageName() + entry;
        args.content = "weixin://sendresp?appid=" + appId;
        args.bundle = extras;
        args.launchMode = 0;
        return MMessageActV2.send(context, args);
    }

    /** Posts the gateway's notice of the paid order (on a thread of its own) and tells whether the server took it. */
    private static boolean notifyPaid(String orderSn) {
        boolean[] taken = {false};
        Thread notice = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("friends.ip") + "/pay/notify").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("result_code=SUCCESS&out_trade_no=" + URLEncoder.encode(orderSn, "UTF-8")).getBytes("UTF-8"));
                }
                taken[0] = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"code\":200");
            } catch (Exception e) {
                taken[0] = false;
            }
        });
        notice.start();
        try {
            notice.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return taken[0];
    }

    /** The WeChat account signed in on this device. */
    private String account() {
        SharedPreferences settings = context.getSharedPreferences("com.tencent.mm.account", Context.MODE_PRIVATE);
        if (!settings.contains("account")) settings.edit().putString("account", "wx" + hex(64)).apply();
        return settings.getString("account", "");
    }

    private static String hex(int bits) {
        return String.format("%0" + bits / 4 + "x", new BigInteger(bits, RANDOM));
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return sdk.handleIntent(intent, handler);
    }

    @Override
    public boolean registerApp(String appId) {
        return sdk.registerApp(appId);
    }

    @Override
    public boolean registerApp(String appId, long flags) {
        return sdk.registerApp(appId, flags);
    }

    @Override
    public void unregisterApp() {
        sdk.unregisterApp();
    }

    @Override
    public boolean isWXAppInstalled() {
        return sdk.isWXAppInstalled();
    }

    @Override
    public int getWXAppSupportAPI() {
        return sdk.getWXAppSupportAPI();
    }

    @Override
    public boolean openWXApp() {
        return sdk.openWXApp();
    }

    @Override
    public boolean sendResp(BaseResp resp) {
        return sdk.sendResp(resp);
    }

    @Override
    public void detach() {
        sdk.detach();
    }

    @Override
    public void setLogImpl(ILog log) {
        sdk.setLogImpl(log);
    }
}
