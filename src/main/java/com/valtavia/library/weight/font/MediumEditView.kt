/*
 * At construction it takes the cached medium asset font, overriding any typeface from XML; in the
 * layout editor preview it keeps the default font.
 */
package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An input field in the medium font. */
open class MediumEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    init {
        if (!isInEditMode) typeface = FontCache.medium(context)
    }
}
