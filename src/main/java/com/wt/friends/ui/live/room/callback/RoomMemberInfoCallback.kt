package com.wt.friends.ui.live.room.callback

import com.wt.friends.ui.live.room.bean.AudienceInfo

/**
 * The members of a room (the owner among them); the list is empty, never null, on error.
 */
interface RoomMemberInfoCallback {
    fun onCallback(code: Int, msg: String?, list: MutableList<AudienceInfo>?)
}
