/*
 * The init block adds two children: a centre-cropped image filling the controller, then a white
 * title bar on its top edge. The title bar is added second, so it draws over the image. setTitle
 * changes its text, getThumb hands out the image so callers can load a picture into it, and
 * GuideVideoController inherits all of this.
 */
package com.wt.friends.utils.video.controller

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.yc.video.controller.BaseVideoController

/** The help videos' controller: the thumbnail (the video's first frame) under a title bar. */
open class HelpVideoController(context: Context) : BaseVideoController(context) {

    private val thumb = ImageView(context)
    private val title = TextView(context)

    init {
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        title.setTextColor(Color.WHITE)
        title.textSize = 16f
        title.gravity = Gravity.CENTER_VERTICAL
        // 12dp converted to px and truncated: at density 2.75 this gives 33.
        val pad = (12 * resources.displayMetrics.density).toInt()
        title.setPadding(pad, pad, pad, pad)
        addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun getThumb(): ImageView = thumb
}
