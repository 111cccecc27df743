/*
 * Turns a blue-filter percentage into an ARGB overlay colour whose opacity rises and whose blue
 * falls as the percentage grows.
 */
package com.wt.friends.utils

import android.graphics.Color

/**
 * 护眼模式工具类
 */
class UtilBlueEye {

    // 计算基于蓝光过滤百分比的颜色（例如透明度）
    fun calculateFilterColor(blueFilterPercent: Int = 30): Int {
        // Clamps to 10..80, so 5 acts as 10; the default 30 gives argb(67, 128, 116, 37).
        val alpha = if (blueFilterPercent < 10) 10 else if (blueFilterPercent > 80) 80 else blueFilterPercent
        return Color.argb(
            (180 * (alpha / 80f)).toInt(),
            (200 - 190 * (alpha / 80f)).toInt(),
            (180 - 170 * (alpha / 80f)).toInt(),
            (60 - 60 * (alpha / 80f)).toInt()
        )
    }
}
