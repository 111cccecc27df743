package com.wt.friends.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A rounded horizontal bar: currentCount of maxCount filled from the left in the progress colour over the background colour. */
class HorizontalProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var maxCount = 100
    private var currentCount = 0
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#679AFF") }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val bar = RectF()

    fun setMaxCount(max: Int) {
        maxCount = max
        invalidate()
    }

    fun setCurrentCount(count: Int) {
        currentCount = count
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setProgressBgColor(color: Int) {
        bgPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val radius = h / 2
        bar.set(left, top, left + w, top + h)
        canvas.drawRoundRect(bar, radius, radius, bgPaint)
        // A maximum of 0 or less shows an empty bar; a count above the maximum a full one.
        if (maxCount <= 0 || currentCount <= 0) return
        val fraction = minOf(1f, currentCount.toFloat() / maxCount)
        // At least as wide as high, so a small value still shows as a rounded dot.
        bar.right = left + maxOf(w * fraction, minOf(h, w))
        canvas.drawRoundRect(bar, radius, radius, progressPaint)
    }
}
