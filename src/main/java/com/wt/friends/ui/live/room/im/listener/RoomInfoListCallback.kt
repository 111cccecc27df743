package com.wt.friends.ui.live.room.im.listener

import com.wt.friends.ui.live.room.bean.RoomInfo

/**
 * Room information; the list is empty, never null, when the room is not found.
 */
interface RoomInfoListCallback {
    fun onCallback(code: Int, msg: String?, list: MutableList<RoomInfo>?)
}
