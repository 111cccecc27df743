// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk, a billing service that can't be had here).
// payV2 answers at once, as a user who leaves the cashier: resultStatus "6001" (cancelled), and
// nothing is paid. Only test code may set paid; then the payment goes through as a gateway's would:
// the order's out_trade_no is posted to the notify_url of the order string (the server's
// /pay/notify) and, once the server takes it, payV2 answers "9000".
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {

    /** Set by tests only: the user pays. */
    public static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        if (!paid) return result;
        try {
            Map<String, String> order = new HashMap<>();
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            Matcher sn = Pattern.compile("\"out_trade_no\"\\s*:\\s*\"([^\"]+)\"").matcher(order.get("biz_content"));
            if (!sn.find()) return result;
            HttpURLConnection notify = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
            notify.setRequestMethod("POST");
            notify.setDoOutput(true);
            notify.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = notify.getOutputStream()) {
                out.write(("trade_status=TRADE_SUCCESS&out_trade_no=" + URLEncoder.encode(sn.group(1), "UTF-8")).getBytes("UTF-8"));
            }
            if (!new Scanner(notify.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"code\":200")) return result;
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"out_trade_no\":\"" + sn.group(1) + "\"}}");
        } catch (Exception e) {
            result.put("memo", String.valueOf(e));
        }
        return result;
    }
}
