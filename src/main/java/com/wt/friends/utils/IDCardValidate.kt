package com.wt.friends.utils

import java.util.Calendar

/** Checks mainland resident ID numbers (18 digits, or the old 15-digit form). */
object IDCardValidate {

    /** The province codes: the first two digits of a valid number. */
    private val PROVINCES = setOf(
        11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46,
        50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82, 91
    )

    /** ISO 7064 MOD 11-2 weights of the first 17 digits, and the check character per remainder. */
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CHARS = "10X98765432"

    /**
     * The input itself when it is a valid number, otherwise the reason as a message to show.
     * A lower-case x as check character is accepted.
     */
    @JvmStatic
    fun validate_effective(cardId: String): String {
        if (cardId.length != 15 && cardId.length != 18) return "身份证号码长度应为15位或18位"
        val body = if (cardId.length == 18) cardId.substring(0, 17) else cardId
        if (!body.all { it in '0'..'9' }) return "身份证号码除最后一位外都应为数字"
        if (cardId.length == 18 && !(cardId[17] in '0'..'9' || cardId[17] == 'X' || cardId[17] == 'x')) {
            return "身份证号码最后一位应为数字或X"
        }
        // The birth date: digits 7-14, or 7-12 with the century 19 in the old form.
        val birth = if (cardId.length == 18) cardId.substring(6, 14) else "19" + cardId.substring(6, 12)
        val year = birth.substring(0, 4).toInt()
        val month = birth.substring(4, 6).toInt()
        val day = birth.substring(6, 8).toInt()
        val now = Calendar.getInstance()
        if (year < 1900 || year > now.get(Calendar.YEAR)) return "身份证出生年份无效"
        if (month !in 1..12) return "身份证出生月份无效"
        val date = Calendar.getInstance()
        date.clear()
        date.set(year, month - 1, 1)
        if (day < 1 || day > date.getActualMaximum(Calendar.DAY_OF_MONTH)) return "身份证出生日期无效"
        date.set(Calendar.DAY_OF_MONTH, day)
        if (date.after(now)) return "身份证出生日期不在有效范围内"
        if (cardId.substring(0, 2).toInt() !in PROVINCES) return "身份证地区编码错误"
        if (cardId.length == 18) {
            var sum = 0
            for (i in 0 until 17) sum += (cardId[i] - '0') * WEIGHTS[i]
            if (CHECK_CHARS[sum % 11] != cardId[17].uppercaseChar()) return "身份证校验码错误，不是合法的身份证号码"
        }
        return cardId
    }
}
