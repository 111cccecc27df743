package com.valtavia.library.utils.log

import android.util.Log

/** The app's log, under one tag. */
object HHLog {

    private const val TAG = "HHLog"

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w(TAG, msg)
    }
}
