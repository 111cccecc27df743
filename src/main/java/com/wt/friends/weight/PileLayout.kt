package com.wt.friends.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A row of children (avatar heads) laid left to right, each overlapping the one before it by a
 * third of its width; later children are drawn on top. Children are centred vertically and
 * shown as circles.
 */
class PileLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            width += if (width == 0) child.measuredWidth else step(child.measuredWidth)
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        var first = true
        val innerHeight = height - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (!first) left += step(child.measuredWidth) - child.measuredWidth
            val top = paddingTop + (innerHeight - child.measuredHeight) / 2
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            left += child.measuredWidth
            first = false
        }
    }

    private val clip = Path()

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        clip.reset()
        clip.addCircle((child.left + child.right) / 2f, (child.top + child.bottom) / 2f, minOf(child.width, child.height) / 2f, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clip)
        val more = super.drawChild(canvas, child, drawingTime)
        canvas.restoreToCount(save)
        return more
    }

    /** How far a child sits right of the one before it. */
    private fun step(childWidth: Int) = childWidth - childWidth / 3
}
