package com.wt.friends.utils

/** Keyword highlighting for search results; the same as StringUtils.findSearch. */
object FindUtil {

    /** The content with every occurrence of the keyword in the given colour. */
    @JvmStatic
    fun findSearch(color: Int, content: String, keyword: String): CharSequence =
        StringUtils.findSearch(color, content, keyword)
}
