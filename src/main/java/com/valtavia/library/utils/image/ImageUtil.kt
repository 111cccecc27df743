/*
 * One shared instance, reached through getInstance, loads each picture with Glide and caches both
 * the source data and the resized results on disk.
 */
package com.valtavia.library.utils.image

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/** Loads pictures (URLs or local paths) into image views with Glide; no view, nothing to do. */
class ImageUtil private constructor() {

    fun loadImage(context: Context?, imageView: ImageView?, url: String?) {
        if (imageView == null) return
        // A null context falls back to the view's own, and Glide ties the request to that
        // context's lifecycle.
        Glide.with(context ?: imageView.context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView)
    }

    fun loadImage(context: Context?, imageView: ImageView?, url: String?, placeholderRes: Int) {
        if (imageView == null) return
        // The same drawable shows while loading and again when the load fails.
        Glide.with(context ?: imageView.context).load(url).placeholder(placeholderRes).error(placeholderRes)
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView)
    }

    companion object {
        private val instance = ImageUtil()

        @JvmStatic
        fun getInstance(): ImageUtil = instance
    }
}
