package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface

/** The bold font, in the given style. */
object BoldManager {

    @JvmStatic
    fun setFont(context: Context, style: Int): Typeface = Typeface.create(FontCache.bold(context), style)
}
