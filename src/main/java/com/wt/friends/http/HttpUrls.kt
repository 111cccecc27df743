/*
 * Builds the app's server addresses as plain strings, all derived from one root host that is read
 * when the companion object is first used. Three bases nest inside each other: IP is the root, API
 * adds "/api", and APP adds "/app" on top of API. Each endpoint value below is a base joined to a
 * fixed literal path. Kotlin initializes these properties top to bottom, and each value reads the
 * bases declared above it, so a base must stay declared before anything that is built from it. No
 * value is recomputed after initialization.
 */
package com.wt.friends.http

/**
 * Holds no instance state or members, so callers reach every address through the companion, as in
 * HttpUrls.USER_LOGIN_URL, and never need an instance. Each value is a finished string handed to
 * the HTTP layer as it is. Path case is never normalized: MALL_ORDER_NOTICE_URL uses "/Order"
 * while MALL_ORDER_LIST_URL uses "/order", and "/circle" sits beside "/Chat". Any new constant
 * should copy the server's exact spelling, not the style of its neighbours.
 */
class HttpUrls {

    /**
     * The companion initializes once per class loader, the first time any member is touched. The
     * friends.ip system property is read at that moment only. Setting it after the first access to
     * any URL has no effect, so it must be set before startup code reads a constant. After that
     * the host is fixed for the life of the process, unless API or APP are reassigned, and that
     * changes only those two fields.
     */
    companion object {

        /**
         * 是否是调式模式
         */
        private const val isDebug = false

        /**
         * Root host with no trailing slash. Every suffix below therefore starts with "/", and
         * adding a slash here would produce "//" in every path. Pages such as the agreements,
         * invite, download and luck-draw pages hang directly off IP, not API. SHARE_INVITE_URL
         * ends with "share_code=", so a caller must append the code itself. The agreement URLs
         * already carry their "type" query value. The setting friends.ip (a system property) points
         * it at another server.
         */
        val IP = System.getProperty("friends.ip") ?: "https://www.service.example"

        var API = IP + "/api"

        var APP = API + "/app"

        /**
         * 用户协议
         */
        val XIYI_URL = IP + "/home/index/agreement?type=1"

        /**
         * 隐私政策
         */
        val YINSI_URL = IP + "/home/index/agreement?type=2"

        /**
         * 分享邀请
         */
        val SHARE_INVITE_URL = IP + "/home/index/register?share_code="

        /**
         * 分享下载地址
         */
        val SHARE_DOWNLOAD_URL = IP + "/home/index/download"

        // 获取验证码
        val CODE_SEND_URL = API + "/Account/yzm"

        // 验证码验证
        val CODE_VERIFICATION_URL = API + "/Account/verification_code"

        // 获取城市列表
        val ZONE_LIST_URL = API + "/Address/all_zone_list"

        // 获取省市两级地址库
        val PROVINCE_CITY_LIST_URL = API + "/Address/two_list"

        // 获取某市下地址列表
        val CITY_LIST_URL = API + "/Address/zone_list"

        // 版本更新
        val VERSION_URL = APP + "/Appindex/check_version"

        /**
         * 上传文件
         */
        val UPLOAD_FILE_URL = API + "/Common/upload"

        /**
         * 关注/取关
         */
        val SET_STATUS_URL = API + "/common/collection"

        /**
         * 获取是谁的认证类型
         */
        val GET_TYPE_URL = API + "/Account/get_type"

        /**
         * 获取认证信息
         */
        val AUTH_INFO_URL = API + "/Account/auth_info"

        /**
         * 更新状态
         */
        val UPDATE_URL = API + "/common/get_appip"

        /**
         * 根据手机号匹配用户列表
         */
        val USER_LIST_BY_MOBILE_URL = API + "/Account/get_user_mobiles"

        /**
         * 获取帮助抢单引导视频列表
         */
        val HELP_GUIDE_URL = API + "/common/guide_video"

        /**
         * 获取帮助视频列表
         */
        val HELP_VIDEO_LIST_URL = API + "/common/help"

        /**--------------------------------------用户登录-----------------------------------------*/

        // 一键获取手机号码
        val USER_LOGIN_GET_MOBILE_URL = API + "/Account/get_mobile"

        // 手机号+验证码登录
        val USER_LOGIN_URL = API + "/Account/mobile_login"

        // 三方登录（微信）
        val USER_LOGIN_WX_URL = API + "/Account/wx_login"

        // 三方登录（微信）绑定手机号
        val USER_BIND_WX_URL = API + "/Account/three_mobile"

        // 三方登录（微信）解绑手机号
        val USER_UNBIND_WX_URL = API + "/Account/three_unbound"

        /**
         * 关注/取关
         */
        val SET_FOLLOW_URL = API + "/member/follow"

        /**------------------------------------------用户相关-----------------------------------*/

        /**
         * 获取用户首页
         */
        val USER_INDEX_URL = API + "/member/index"

        // 获取用户信息
        val USER_EDIT_URL = API + "/member/edit_user"

        /**
         * 黑名单列表
         */
        val BLACK_LIST_URL = API + "/member/follow_list"

        /**
         * 粉丝列表
         */
        val FANS_LIST_URL = API + "/member/fans_list"

        /**
         * 收藏列表
         */
        val COLLECTION_LIST_URL = API + "/member/my_collection"

        /**
         * 我的动态
         */
        val MY_DYNAMIC_URL = API + "/member/my_dynamic"

        /**
         * 兑换物品、助力红包记录
         */
        val RECEIVE_RECORD_URL = API + "/member/collar_record"

        /**-------------------------------------活动相关-------------------------------------*/

        /**
         * 获取活动列表
         */
        val ACTIVITY_LIST_URL = API + "/activity/index"

        /**
         * 获取活动详情
         */
        val ACTIVITY_DETAIL_URL = API + "/activity/detail"

        /**
         * 获取活动作品列表
         */
        val ACTIVITY_WORKS_URL = API + "/activity/works_list"

        /**
         * 发送作品或者投票或者取消投票
         */
        val ADD_WORKS_URL = API + "/activity/add_works"

        /**
         * 获取昵称列表
         */
        val WORKS_NAMES_URL = API + "/activity/name_list"

        /**--------------------------------------签到-------------------------------------*/

        // 获取当月签到列表
        val SIGN_NAME_URL = API + "/Account/get_sign"

        // 设置签到
        val SIGN_SET_URL = API + "/Account/set_sign"

        // 获取签到任务
        val SIGN_TASK_URL = API + "/Account/get_task"

        // 可选商品
        val SIGN_AVAILABLE_GOODS_URL = API + "/Account/get_score_product"

        // 幸运抽奖地址
        val SIGN_LUCK_DRAW_URL = IP + "/home/index/luck_draw"

        // 积分兑换
        val SIGN_EXCHANGE_URL = API + "/Account/receive_gift"


        /**--------------------------------------消息-------------------------------------*/

        // 系统消息列表
        val SYSTEM_LIST_URL = API + "/Message/get_system"

        // 读取单条系统消息
        val SYSTEM_ONE_SEE_URL = API + "/Message/set_reads"

        // 读取全部系统消息
        val SYSTEM_ALL_SEE_URL = API + "/Message/set_read"

        // 关注通知列表
        val FOLLOW_MSG_LIST_URL = API + "/Message/get_follow"


        /**--------------------------------------新朋友-------------------------------------*/

        // 搜索用户
        val SEARCH_USER_URL = API + "/Account/get_user_keyword"

        // 添加朋友
        val ADD_USER_URL = API + "/Account/set_friend"

        // 添加朋友（通讯录）
        val ADD_FRIENDS_IDS_URL = API + "/Account/set_friends"

        // 朋友通知列表
        val FRIENDS_APPLY_URL = API + "/Message/get_friends"

        // 同意/拒绝申请
        val STATUS_APPLY_URL = API + "/Message/set_friend_id"

        // 获取我的好友列表
        val FRIENDS_LIST_URL = API + "/member/friends_list"

        // 好友详情页
        val FRIENDS_DETAIL_URL = API + "/circle/homepage"

        // 设置备注
        val SET_REMARKS_URL = API + "/Account/set_comments"

        // 举报通知
        val SET_REPORT_URL = API + "/circle/report"

        // 删除朋友
        val DELETE_FRIENDS_URL = API + "/Chat/del_friends"


        /**--------------------------------------消息中心（ 聊天、互动）-------------------------------------*/

        // 获取会话列表
        val CHAT_LIST_URL = API + "/Chat/get_chat_list"

        // 获取圈子分享列表
        val QUAN_SHARE_LIST_URL = API + "/Message/get_circle"

        // 获取会话详情列表
        val CHAT_DETAIL_LIST_URL = API + "/Chat/get_chat"

        // 消息首页（未读消息数）
        val MSG_INDEX_URL = API + "/Message/get_message"

        // 发送会话消息
        val SEND_CHAT_URL = API + "/Chat/set_chat"

        // 删除会话消息
        val CHAT_DETELE_URL = API + "/Chat/del_chat"

        // 获取未读消息总数
        val MESSAGE_NUM_URL = API + "/Message/unread_count"

        // 获取转发列表
        val MESSAGE_FORWARD_LIST_URL = API + "/Message/get_forward"

        // 获取获赞列表
        val MESSAGE_FABULOUS_LIST_URL = API + "/Message/get_collection"

        // 获取评论列表
        val MESSAGE_COMMENT_LIST_URL = API + "/Message/get_comment"

        /**--------------------------------------首页-------------------------------------*/

        // 获取天气
        val GET_WEATHER_URL = API + "/index/weather"

        // 获取推荐给你
        val INDEX_RECOMMEND_URL = API + "/index/recommend"

        // 获取首页圈子
        val INDEX_QUAN_URL = API + "/Account/recommend_circle"

        /**----------------------------------------圈子-----------------------------------*/

        // 创建/编辑圈子
        val CIRCLE_CREATE_URL = API + "/circle/edit"

        // 已加入的圈子
        val JOIN_LIST_URL = API + "/circle/join_list"

        // 全部圈子
        val CIRCLE_ALL_LIST_URL = API + "/circle/circle_list"

        // 我创建的圈子
        val CIRCLE_LIST_URL = API + "/circle/establish_list"

        // 圈主管理入口
        val CIRCLE_MANAGE_URL = API + "/circle/manage"

        // 圈子 - 详情、内容
        val CIRCLE_DETAILS_URL = API + "/circle/detail"
        val CIRCLE_DETAILS_CONTENT_URL = API + "/circle/content"

        // 加入圈子
        val CIRCLE_JOIN_URL = API + "/circle/join_circle"

        // 退出圈子
        val CIRCLE_OUT_URL = API + "/circle/out_circle"

        // 圈友列表
        val CIRCLE_FRIEND_LIST_URL = API + "/circle/circle_friends"

        // 解散圈子
        val CIRCLE_DISSOLUTION_URL = API + "/circle/dissolution"

        // 踢出圈子
        val CIRCLE_KICK_OUT_URL = API + "/circle/kick_out"

        // 圈子管理设置
        val CIRCLE_MANAGE_SETTINGS_URL = API + "/circle/set_management"

        // 圈子预设标题列表
        val PRESETS_TITLE_URL = API + "/circle/presets_list"

        // 发表动态（上传图片/视频）
        val DYNAMIC_RELEASE_URL = API + "/circle/edit_dynamic"

        // 圈主动态详情
        val DYNAMIC_DETAIL_URL = API + "/circle/dynamic_detail"

        // 获取圈子签到列表
        val CIRCLE_SIGN_INFO_URL = API + "/circle/get_sign"

        // 圈子签到
        val CIRCLE_SIGN_URL = API + "/circle/set_sign"

        // 已加入的圈子（用于圈子分享）
        val CIRCLE_LIST_OTHER_URL = API + "/circle/other_join_list"

        // 圈子等级权益
        val CIRCLE_GRADE_INFO_URL = API + "/common/GradeEquity"

        /**--------------------------------------动态-------------------------------------*/

        // 动态列表
        val DYNAMIC_LIST_OTHER_URL = API + "/circle/dynamic_list"

        // 动态删除
        val DYNAMIC_DELETE_URL = API + "/circle/del_dynamic"

        // 记录分享记录
        val DYNAMIC_SHARE_RECORD_URL = API + "/common/share_callback"

        /**--------------------------------------搜索-------------------------------------*/

        // 搜索历史记录
        val SEARCH_HISTORY_URL = API + "/index/search_list"

        // 搜索列表
        val SEARCH_LIST_URL = API + "/index/search"

        // 搜索记录删除
        val SEARCH_CLEAR_URL = API + "/index/del_search"

        /**--------------------------------------评论-------------------------------------*/

        // 圈子动态评论
        val COMMENT_ADD_URL = API + "/common/comment"

        // 圈子动态评论列表
        val COMMENT_LIST_URL = API + "/common/comment_list"

        // 圈子动态评论删除
        val COMMENT_DELETE_URL = API + "/common/del_comment"

        // 作品 - 评论列表
        val COMMENT_WORKS_LIST_URL = API + "/common/work_comment_list"


        /**--------------------------------------积分商城相关-------------------------------------*/

        // 积分兑换商品列表
        val SCORE_EXCHANGE_GOODS_LIST_URL = API + "/member/score_product"

        // 积分兑换
        val SCORE_EXCHANGE_URL = API + "/member/add_score_order"


        // 绑定用户socket_id
        val SOCKET_BIND_URL = API + "/member/add_user_socket"


        /**--------------------------------------超市相关-------------------------------------*/

        // 获取轮播图
        val MALL_BANNER_URL = API + "/hypermarket/RotationChart"

        // 获取超市商品列表
        val MALL_GOODS_LIST_URL = API + "/hypermarket/productList"

        // 获取商品详情
        val MALL_GOODS_DETAILS_URL = API + "/hypermarket/productDetails"

        // 获取单品信息==订单确认页面
        val MALL_ORDER_CONFIRM_INFO_URL = API + "/order/confirmOrder"

        // 下单接口
        val MALL_ORDER_SUBMIT_URL = API + "/order/placeProduct"

        // 支付接口
        val MALL_ORDER_PAY_URL = API + "/pay/paymentProduct"

        // 请求收货地址省市区url
        val GET_CITY_URL = API + "/common/area"

        // 收货地址修改
        val GET_MALL_INSERT_ADDRESS = API + "/hypermarket/shippingAddressRenew"

        // 地址列表
        val MALL_ADDRESS_LIST = API + "/hypermarket/shippingAddressList"

        // 订单列表
        val MALL_ORDER_LIST_URL = API + "/order/orderList"

        // 订单详情
        val MALL_ORDER_DETAILS_URL = API + "/order/orderDetails"

        // 订单（取消、申请退款）
        val MALL_ORDER_CANCEL_URL = API + "/order/TakeOver"

        // 订单删除
        val MALL_ORDER_DELETE_URL = API + "/order/OrderDelete"

        // 超市物流信息
        val MALL_ORDER_LOGISTICS_URL = API + "/order/logistics"

        // 超市消息列表
        val MALL_ORDER_NOTICE_URL = API + "/Order/MessageList"

        // 读取超市消息
        val MALL_ORDER_NOTICE_SEE_URL = API + "/Order/inspect"


        /**--------------------------------------短视频-------------------------------------*/


        // 获取短视频/标签/直播列表
        val LIVE_LIST_URL = API + "/live/liveList"

        // 发布/编辑短视频
        val LIVE_EDIT_URL = API + "/live/signup"

        // 点赞
        val LIVE_POPULARITY_URL = API + "/live/popularity"

        // 获取点赞数
        val LIVE_PRAISE_COUNT_URL = API + "/live/help"

        // 开启/关闭直播
        val LIVE_START_URL = API + "/live/goonline"

        // 直播信息
        val LIVE_INFO_URL = API + "/live/liveinformation"

        // 获取主播商品列表
        val LIVE_GOODS_LIST_URL = API + "/live/groundinglist"

        // 主播上架/下架商品
        val LIVE_GOODS_HANDLE_URL = API + "/live/grounding"
    }
}
