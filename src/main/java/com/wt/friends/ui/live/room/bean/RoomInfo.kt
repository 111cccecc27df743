package com.wt.friends.ui.live.room.bean

/**
 * A live room: its IM group (name, member count) and its owner's profile. mPraiseCount is the
 * likes of this session, counted by the author's screen (starts at 0).
 */
class RoomInfo {
    var roomName: String? = null
    var ownerId: String? = null
    var ownerName: String? = null
    var ownerAvatar: String? = null
    var memberCount = 0
    var mPraiseCount = 0
}
