package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface

/** The fonts of the font views, from the app's assets, loaded once. */
internal object FontCache {

    private val fonts = HashMap<String, Typeface>()

    fun get(context: Context, asset: String): Typeface {
        return fonts.getOrPut(asset) { Typeface.createFromAsset(context.applicationContext.assets, asset) }
    }

    fun medium(context: Context): Typeface = get(context, "fonts/medium.TTF")

    fun bold(context: Context): Typeface = get(context, "fonts/bold.TTF")
}
