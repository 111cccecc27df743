/*
 * At construction it takes the cached medium asset font, overriding any XML typeface; in the
 * layout editor preview it keeps the default.
 */
package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's medium-weight text. */
open class MediumTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        if (!isInEditMode) typeface = FontCache.medium(context)
    }
}
