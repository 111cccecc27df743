/*
 * Gathers app credential strings and key-name strings for flags, user fields and display settings
 * on a companion object named BaseKey, so they are read without an instance. Keys that Java code
 * also reads through getter-style functions have their property getters renamed with @get:JvmName,
 * freeing the plain getX and isX names for the paired functions below.
 */
package com.wt.friends.config

/**
 * 配置表
 */
class Configs {
    companion object BaseKey {

        val LOGIN_APPID = "YOUR_LOGIN_APPID"
        val LOGIN_APPKEY = "YOUR_LOGIN_APPKEY"

        /*wx*/
        val WX_APPID = "YOUR_WX_APPID"
        val WX_APPSECRET = "YOUR_WX_APPSECRET"

        /*qq*/
        @get:JvmName("QQ_APPIDKey")
        val QQ_APPID = "YOUR_QQ_APPID"
        @get:JvmName("QQ_APP_AUTHORITIESKey")
        val QQ_APP_AUTHORITIES = "com.tencent.sample.fileprovider"



        /**
         * These var properties hold key names, not the flag values; reassigning one changes the
         * key that every later reader uses.
         */
        @get:JvmName("isFirstLaunchKey")
        var isFirstLaunch = "isFirstLaunch"
        @get:JvmName("isAgreementKey")
        val isAgreement = "isAgreement"
        @get:JvmName("isShowGuideKey")
        var isShowGuide = "isShowGuide"
        @get:JvmName("isLoginKey")
        var isLogin = "isLogin"
        @get:JvmName("UIDKey")
        var UID = "uid"
        @get:JvmName("TOKENKey")
        var TOKEN = "token"
        @get:JvmName("USER_NAMEKey")
        var USER_NAME = "userName"
        /**
         * Without a renamed getter, these keep the JVM getters getUSER_PHONE and getUSER_HEADER,
         * so no paired function is declared for them below.
         */
        var USER_PHONE = "userPhone"
        var USER_HEADER = "userHeader"
        @get:JvmName("FONT_SCALEKey")
        var FONT_SCALE = "fontScale"
        @get:JvmName("IS_OPEN_EYEKey")
        var IS_OPEN_EYE = "isOpenEye"

        /**
         * The keys are also read in the getter form (Configs.BaseKey.getUID(), isLogin()); the
         * properties' own getters carry other JVM names so both forms stand.
         */
        fun getQQ_APPID() = QQ_APPID
        fun getQQ_APP_AUTHORITIES() = QQ_APP_AUTHORITIES
        fun isFirstLaunch() = isFirstLaunch
        fun isAgreement() = isAgreement
        fun isShowGuide() = isShowGuide
        fun isLogin() = isLogin
        fun getUID() = UID
        fun getTOKEN() = TOKEN
        fun getUSER_NAME() = USER_NAME
        fun getFONT_SCALE() = FONT_SCALE
        fun getIS_OPEN_EYE() = IS_OPEN_EYE

    }

}
