package com.wt.friends.utils.wxhelper.utils

import com.valtavia.library.utils.SPUtils

/** The WeChat user of the last authorisation, kept in SPUtils; "" where nothing is stored. */
object WechatInfoSPHelper {

    private const val UNIONID = "wechatUnionid"
    private const val OPENID = "wechatOpenid"
    private const val NICKNAME = "wechatNickname"
    private const val HEADIMGURL = "wechatHeadimgurl"
    private const val SEX = "wechatSex"

    @JvmStatic
    fun saveWechatUserInfo(unionid: String, openid: String, nickname: String, headimgurl: String, sex: String) {
        SPUtils.put(UNIONID, unionid)
        SPUtils.put(OPENID, openid)
        SPUtils.put(NICKNAME, nickname)
        SPUtils.put(HEADIMGURL, headimgurl)
        SPUtils.put(SEX, sex)
    }

    @JvmStatic
    fun getWechatUnionid(): String = SPUtils.get(UNIONID, "") as String

    @JvmStatic
    fun getWechatOpenid(): String = SPUtils.get(OPENID, "") as String

    @JvmStatic
    fun getWechatUserNickname(): String = SPUtils.get(NICKNAME, "") as String

    @JvmStatic
    fun getWechatHeadimgurl(): String = SPUtils.get(HEADIMGURL, "") as String

    @JvmStatic
    fun getWechatSex(): String = SPUtils.get(SEX, "") as String

    @JvmStatic
    fun clearWechatPreferences() {
        saveWechatUserInfo("", "", "", "", "")
    }
}
