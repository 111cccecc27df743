package com.wt.friends.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Date helpers. Times are in seconds since the epoch, in the device's time zone. */
object TimeUtils {

    private val WEEK = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
    private val WEEK_SHORT = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /** Seconds formatted with the pattern, e.g. (0, "yyyy-MM-dd") in UTC+8 gives "1970-01-01". */
    @JvmStatic
    fun longTimeToString(seconds: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(Date(seconds * 1000))

    /** The date parsed with the pattern, in seconds; 0 when it does not parse. */
    @JvmStatic
    fun getStringToDate(date: String, pattern: String): Long = try {
        SimpleDateFormat(pattern, Locale.CHINA).parse(date)!!.time / 1000
    } catch (e: ParseException) {
        0
    }

    /** The weekday of a "yyyy-MM-dd" or "yyyy.MM.dd" date, e.g. "星期一"; "" when it does not parse. */
    @JvmStatic
    fun getWeekByDateStr(date: String): String = weekIndex(date)?.let { WEEK[it] } ?: ""

    /** The same as getWeekByDateStr in the short form, e.g. "周一". */
    @JvmStatic
    fun getShortWeekByDateStr(date: String): String = weekIndex(date)?.let { WEEK_SHORT[it] } ?: ""

    /** 0 for Sunday to 6 for Saturday; null when the date does not parse. */
    private fun weekIndex(date: String): Int? {
        val day = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date.trim().replace('.', '-'))
        } catch (e: ParseException) {
            null
        } ?: return null
        val calendar = Calendar.getInstance()
        calendar.time = day
        return calendar.get(Calendar.DAY_OF_WEEK) - 1
    }
}
