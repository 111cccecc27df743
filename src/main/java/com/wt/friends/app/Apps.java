/*
 * Application-wide state reached statically through the app field, which onCreate fills before it
 * initialises the settings store and WeChat. The static block sets the refresh header and footer
 * creators before any SmartRefreshLayout can be built. getApp and getInstance return the same
 * field, so both give null until onCreate has run.
 */
package com.wt.friends.app;

import android.app.Application;
import android.content.res.Resources;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.valtavia.library.utils.SPUtils;
import com.wt.friends.utils.wxhelper.utils.WechatHelper;

import org.json.JSONObject;

/**
 * The application: sets up the settings store, WeChat and the lists' pull-to-refresh header and
 * load-more footer, keeps the logged-in user's profile (userInfoObj) and answers screen sizes.
 */
public class Apps extends Application {

    static {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new ClassicsHeader(context));
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new ClassicsFooter(context));
    }

    public static Apps app;

    /**
     * Starts as an empty object, so callers see null only if setUserInfoObj is given null.
     */
    private JSONObject userInfoObj = new JSONObject();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        SPUtils.init(this);
        WechatHelper.getInstance().init(this);
    }

    public static Apps getApp() {
        return app;
    }

    public static Apps getInstance() {
        return app;
    }

    public JSONObject getUserInfoObj() {
        return userInfoObj;
    }

    public void setUserInfoObj(JSONObject userInfoObj) {
        this.userInfoObj = userInfoObj;
    }

    public static int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getPhoneWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getPhoneHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
