package com.wt.friends.weight.textview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

/**
 * A text with a small badge (e.g. a circle's "LV3") before or after it. Set the tag* properties,
 * then call setSingleTagAndContent; the badge is the tag text on the tagsBackgroundStyle drawable,
 * placed in the text as a vertically centred image span.
 */
class TagTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    /** The badge background, a drawable resource; 0 for none. */
    var tagsBackgroundStyle: Int = 0

    /** The badge text size in sp. */
    var tagTextSize: Int = 12

    /** The badge text colour, e.g. "#FFFFFF". */
    var tagTextColor: String = "#FFFFFF"

    /** TAGS_INDEX_AT_START or TAGS_INDEX_AT_END. */
    var tagsIndex: Int = TAGS_INDEX_AT_START

    fun setSingleTagAndContent(tag: String, content: String) {
        val text = SpannableStringBuilder()
        val badge = CenterImageSpan(BadgeDrawable(tag))
        if (tagsIndex == TAGS_INDEX_AT_END) {
            text.append(content).append(" ")
            text.append(tag, badge, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            text.append(tag, badge, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append(" ").append(content)
        }
        setText(text)
    }

    /** The tag drawn centred on the background, padded to a pill around the text. */
    private inner class BadgeDrawable(private val tag: String) : Drawable() {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, tagTextSize.toFloat(), resources.displayMetrics)
            color = try { Color.parseColor(tagTextColor) } catch (e: IllegalArgumentException) { Color.WHITE }
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        private val background: Drawable? =
            if (tagsBackgroundStyle != 0) ContextCompat.getDrawable(context, tagsBackgroundStyle) else null

        init {
            val fm = paint.fontMetrics
            val padH = paint.textSize / 2
            val padV = paint.textSize / 6
            setBounds(0, 0, (paint.measureText(tag) + 2 * padH).toInt(), (fm.descent - fm.ascent + 2 * padV).toInt())
        }

        override fun draw(canvas: Canvas) {
            background?.bounds = bounds
            background?.draw(canvas)
            val fm = paint.fontMetrics
            canvas.drawText(tag, bounds.exactCenterX(), bounds.exactCenterY() - (fm.ascent + fm.descent) / 2, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        const val TAGS_INDEX_AT_START = 0
        const val TAGS_INDEX_AT_END = 1
    }
}
