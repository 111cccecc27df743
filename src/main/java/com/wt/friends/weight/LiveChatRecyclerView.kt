package com.wt.friends.weight

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The live room's chat list, over the video: older messages fade out at the top edge, the newest stay sharp at the bottom. */
class LiveChatRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RecyclerView(context, attrs, defStyleAttr) {

    init {
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength((30 * resources.displayMetrics.density).toInt())
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun getBottomFadingEdgeStrength(): Float = 0f
}
