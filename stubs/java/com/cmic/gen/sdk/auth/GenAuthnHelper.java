// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here). There is no
// operator here: getPhoneInfo always answers success (resultCode "103000"), and loginAuth opens the
// stand-in's authorisation page (com.cmic.gen.sdk.view.GenLoginAuthActivity, to be declared in the
// app manifest), whose login button answers with a fresh random token (no number in it).
package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

public class GenAuthnHelper {

    private static final String CODE_SUCCESS = "103000";
    private static final String CODE_PAGE_IN = "200087";

    private static final String TAG = "GenAuthnHelper";
    private static volatile GenAuthnHelper instance;
    private static volatile boolean debugMode;

    private Context context;
    private final SecureRandom random = new SecureRandom();
    private GenAuthThemeConfig authThemeConfig;
    private GenLoginPageInListener pageInListener;
    private GenTokenListener loginListener;
    private int loginRequestCode;
    private int requestCounter;
    private WeakReference<Activity> authPage;

    private GenAuthnHelper(Context context) {
        setContext(context);
    }

    private void setContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** The one helper; it works in the application of the latest caller. */
    public static GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (GenAuthnHelper.class) {
                if (instance == null) instance = new GenAuthnHelper(context);
            }
        }
        if (context != null) instance.setContext(context);
        return instance;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setPageInListener(GenLoginPageInListener listener) {
        this.pageInListener = listener;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        this.authThemeConfig = config;
    }

    public GenAuthThemeConfig getAuthThemeConfig() {
        return authThemeConfig;
    }

    /** Answers (on the main thread) {"resultCode":"103000","desc":"成功"}. */
    public void getPhoneInfo(String appId, String appKey, final GenTokenListener listener) {
        final int code = nextRequestCode();
        log("getPhoneInfo appId=" + appId);
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(code, result(CODE_SUCCESS, "成功", null));
            }
        });
    }

    /**
     * Opens the authorisation page; a tap on its login button answers listener with
     * {"resultCode":"103000","token":<random>,"desc":"成功"}.
     */
    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        log("loginAuth appId=" + appId);
        loginListener = listener;
        loginRequestCode = nextRequestCode();
        Intent intent = new Intent(context, GenLoginAuthActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Closes the authorisation page if it is open. */
    public void quitAuthActivity() {
        Activity page = authPage == null ? null : authPage.get();
        if (page != null && !page.isFinishing()) page.finish();
        authPage = null;
    }

    // ---- called by GenLoginAuthActivity ----

    /** The authorisation page has come up: remembers it and tells the page-in listener. */
    public void onAuthPageShown(Activity page) {
        authPage = new WeakReference<>(page);
        GenLoginPageInListener l = pageInListener;
        if (l != null) l.onLoginPageInComplete(CODE_PAGE_IN, result(CODE_PAGE_IN, "授权页已拉起", null));
    }

    /** The login button was tapped: answers the loginAuth listener with a fresh random token. */
    public void onAuthLoginClicked() {
        GenTokenListener l = loginListener;
        if (l == null) return;
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder("cmic");
        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
        l.onGetTokenComplete(loginRequestCode, result(CODE_SUCCESS, "成功", token.toString()));
    }

    /** The authorisation page is gone. */
    public void onAuthPageClosed(Activity page) {
        if (authPage != null && authPage.get() == page) authPage = null;
    }

    private synchronized int nextRequestCode() {
        return ++requestCounter;
    }

    private static JSONObject result(String code, String desc, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", code);
            if (token != null) json.put("token", token);
            json.put("desc", desc);
        } catch (JSONException ignored) {
            // keys are non-null
        }
        return json;
    }

    private static void log(String msg) {
        if (debugMode) Log.d(TAG, msg);
    }
}
