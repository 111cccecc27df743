package com.wt.friends.ui.live.room.callback

/**
 * Result of a room call (enter, exit, create, destroy): code 0 is success, else the IM error code.
 */
interface CommonCallback {
    fun onCallback(code: Int, msg: String?)
}
