package com.wt.friends.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/** Text helpers: keyword highlighting, masked phone numbers, HTML pages for WebViews. */
object StringUtils {

    /** The content with every occurrence of the keyword in the given colour. */
    @JvmStatic
    fun findSearch(color: Int, content: String, keyword: String): CharSequence {
        val text = SpannableString(content)
        if (keyword.isEmpty()) return text
        var start = content.indexOf(keyword)
        while (start >= 0) {
            text.setSpan(ForegroundColorSpan(color), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = content.indexOf(keyword, start + keyword.length)
        }
        return text
    }

    /** "13812345678" gives "138****5678"; shorter numbers come back as they are. */
    @JvmStatic
    fun PhoneNumberFormat(phone: String): String {
        if (phone.length < 11) return phone
        return phone.substring(0, 3) + "****" + phone.substring(7)
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    @JvmStatic
    fun isPhone(phone: String): Boolean = Regex("^1\\d{10}$").matches(phone)

    /** A page around an HTML fragment, with pictures fitted to the width. */
    @JvmStatic
    fun getHtmlData(body: String): String {
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                "<style>img{max-width:100%;height:auto;} body{margin:12px;word-wrap:break-word;font-size:15px;color:#333333;}</style>" +
                "</head><body>" + body + "</body></html>"
    }
}
