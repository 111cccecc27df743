/*
 * At construction it uses the system serif family in bold rather than an asset font, overriding
 * XML; this step is skipped in the editor preview.
 */
package com.valtavia.library.weight.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Bold serif text (titles). */
open class SourceHanSerifCNBoldTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        if (!isInEditMode) typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
}
