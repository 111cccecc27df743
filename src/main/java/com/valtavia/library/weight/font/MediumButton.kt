/*
 * At construction it takes the cached medium asset font, overriding any XML typeface; in the
 * layout editor preview it keeps the default.
 */
package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button in the medium font. */
open class MediumButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    init {
        if (!isInEditMode) typeface = FontCache.medium(context)
    }
}
