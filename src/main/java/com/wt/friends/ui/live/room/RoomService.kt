package com.wt.friends.ui.live.room

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.wt.friends.ui.live.room.bean.AudienceInfo
import com.wt.friends.ui.live.room.bean.RoomInfo
import com.wt.friends.ui.live.room.callback.CommonCallback
import com.wt.friends.ui.live.room.callback.RoomMemberInfoCallback
import com.wt.friends.ui.live.room.im.listener.RoomInfoListCallback

/**
 * 直播间 IM 服务: a live room is a V2TIM AVChatRoom group whose ID is the room ID. The caller logs
 * in to V2TIM first and calls on the main thread. Requests run one at a time, so they are answered
 * in the order made (room info before the audience list asked next); callbacks come on the main
 * thread, code 0 is success, else the IM error code.
 */
class RoomService private constructor() {

    companion object {
        private val INSTANCE = RoomService()

        /** IM error: the group ID is already used by a group of this user. */
        private const val ERR_GROUP_ID_YOURS = 10025

        @JvmStatic
        fun getInstance(): RoomService = INSTANCE
    }

    private val im: V2TIMManager get() = V2TIMManager.getInstance()
    private val pending = ArrayDeque<(done: () -> Unit) -> Unit>()
    private var busy = false

    /** Creates the room's group, owned by the user; a group the user already owns counts as created. */
    fun createRoom(groupId: String, roomName: String, cb: CommonCallback) = request { done ->
        im.createGroup(V2TIMManager.GROUP_TYPE_AVCHATROOM, groupId, roomName, object : V2TIMValueCallback<String> {
            override fun onSuccess(id: String?) = done { cb.onCallback(0, "create room success") }

            override fun onError(code: Int, desc: String?) = done {
                if (code == ERR_GROUP_ID_YOURS) cb.onCallback(0, "room already created") else cb.onCallback(code, desc)
            }
        })
    }

    /** Dismisses the room's group (owner only). */
    fun destroyRoom(roomId: String?, cb: CommonCallback) = request { done -> im.dismissGroup(roomId ?: "", callback(cb, done)) }

    /** Joins the room's group; the other members get a member-enter event. */
    fun enterRoom(roomId: String, cb: CommonCallback) = request { done -> im.joinGroup(roomId, "", callback(cb, done)) }

    /** Leaves the room's group; the other members get a member-leave event. */
    fun exitRoom(groupId: String, cb: CommonCallback) = request { done -> im.quitGroup(groupId, callback(cb, done)) }

    /** The room's name, member count and owner (ID, nickname, avatar): one RoomInfo, or none. */
    fun getGroupInfo(groupId: String, cb: RoomInfoListCallback) = request { done ->
        im.groupManager.getGroupsInfo(listOf(groupId), object : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
            override fun onSuccess(results: List<V2TIMGroupInfoResult>?) {
                val found = results.orEmpty().filter { it.resultCode == 0 }
                if (found.isEmpty()) {
                    val failed = results?.firstOrNull()
                    return done { cb.onCallback(failed?.resultCode ?: -1, failed?.resultMessage ?: "room not found", mutableListOf()) }
                }
                val rooms = found.map {
                    RoomInfo().apply {
                        roomName = it.groupInfo.groupName
                        ownerId = it.groupInfo.owner
                        memberCount = it.groupInfo.memberCount
                    }
                }.toMutableList()
                im.getUsersInfo(rooms.map { it.ownerId }, object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
                    override fun onSuccess(users: List<V2TIMUserFullInfo>?) = done {
                        for (room in rooms) {
                            val owner = users?.firstOrNull { it.userID == room.ownerId } ?: continue
                            room.ownerName = owner.nickName
                            room.ownerAvatar = owner.faceUrl
                        }
                        cb.onCallback(0, "success", rooms)
                    }

                    // The rooms are still answered, without their owner's profile.
                    override fun onError(code: Int, desc: String?) = done { cb.onCallback(code, desc, rooms) }
                })
            }

            override fun onError(code: Int, desc: String?) = done { cb.onCallback(code, desc, mutableListOf()) }
        })
    }

    /** All members of the room, the owner included. */
    fun getRoomAudienceList(groupId: String, cb: RoomMemberInfoCallback) = request { done ->
        im.groupManager.getGroupMemberList(groupId, V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ALL, 0,
            object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
                override fun onSuccess(result: V2TIMGroupMemberInfoResult?) = done {
                    val list = result?.memberInfoList.orEmpty().map { AudienceInfo(it.userID, it.nickName, it.faceUrl) }
                    cb.onCallback(0, "success", list.toMutableList())
                }

                override fun onError(code: Int, desc: String?) = done { cb.onCallback(code, desc, mutableListOf()) }
            })
    }

    private fun callback(cb: CommonCallback, done: (() -> Unit) -> Unit) = object : V2TIMCallback {
        override fun onSuccess() = done { cb.onCallback(0, "success") }

        override fun onError(code: Int, desc: String?) = done { cb.onCallback(code, desc) }
    }

    /** Queues a request; it gets done(answer), which answers the caller and starts the next request. */
    private fun request(op: (done: (() -> Unit) -> Unit) -> Unit) {
        pending.add { finish ->
            op { answer ->
                try {
                    answer()
                } finally {
                    finish()
                }
            }
        }
        if (!busy) next()
    }

    private fun next() {
        val op = pending.removeFirstOrNull()
        busy = op != null
        op?.invoke { next() }
    }
}
