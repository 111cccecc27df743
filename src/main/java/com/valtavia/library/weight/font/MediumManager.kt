package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface

/** The medium font, in the given style. */
object MediumManager {

    @JvmStatic
    fun setFont(context: Context, style: Int): Typeface = Typeface.create(FontCache.medium(context), style)
}
