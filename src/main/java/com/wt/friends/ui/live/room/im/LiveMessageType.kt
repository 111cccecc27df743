package com.wt.friends.ui.live.room.im

/**
 * These codes are matched against the msgType field of the parsed chat message JSON.
 */
class LiveMessageType {
    companion object {
        val LIVE_ROOM_WELCOME = 0  // 群聊消息 欢迎

        val LIVE_ROOM_TXT = 1      // 群聊消息 互动文本消息

        val LIVE_ROOM_JOIN = 2      // 群聊消息 观众进入直播间

        val LIVE_ROOM_PRAISE = 3  // 给主播点赞

        val LIVE_ROOM_PRAISE_COUNT = 4  // 主播点赞次数

        val LIVE_ROOM_SECKILL_GOODS = 5 // 限时秒杀商品

        val LIVE_ROOM_DOWN_GOODS = 6   // 主播下架产品

        val LIVE_AUTHOR_PUSH_STATUS = 7   // 主播推流状态
    }
}
