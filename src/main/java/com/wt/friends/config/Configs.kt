package com.wt.friends.config

/**
 * 配置表
 */
class Configs {
    /**
     * Named companion: Java reaches these via Configs.BaseKey, not Configs.Companion.
     */
    companion object BaseKey {

        val LOGIN_APPID = "YOUR_LOGIN_APPID"
        val LOGIN_APPKEY = "YOUR_LOGIN_APPKEY"

        /*wx*/
        val WX_APPID = "YOUR_WX_APPID"
        val WX_APPSECRET = "YOUR_WX_APPSECRET"

        /*qq*/
        val QQ_APPID = "YOUR_QQ_APPID"
        val QQ_APP_AUTHORITIES = "com.tencent.sample.fileprovider"



        /**
         * Being var, these can be reassigned; every later read then gets the new string.
         */
        var isFirstLaunch = "isFirstLaunch"
        val isAgreement = "isAgreement"
        var isShowGuide = "isShowGuide"
        var isLogin = "isLogin"
        var UID = "uid"
        var TOKEN = "token"
        var USER_NAME = "userName"
        var USER_PHONE = "userPhone"
        var USER_HEADER = "userHeader"
        var FONT_SCALE = "fontScale"
        var IS_OPEN_EYE = "isOpenEye"

    }

}
