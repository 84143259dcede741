package com.obravex.meeting.impl

/**
 * 离会原因code
 */
internal object InternalLeaveCode {

    /**
     * 入会超时
     */
    const val CODE_JOIN_TIMEOUT = "100"

    /**
     * 网络问题
     */
    const val CODE_NETWORK_ERROR = "101"

    /**
     * 会议结束
     */
    const val CODE_ROOM_DESTROYED = "102"

    /**
     * 被挂断
     */
    const val CODE_HANGUP_BY_MASTER = "103"

    /**
     * 获取会议信息失败
     */
    const val CODE_FAILED_GET_MEETING_INFO = "104"

    /**
     * 成员被踢出
     */
    const val CODE_REMOVED_FROM_MEETING = "105"

    /**
     * 手动点击挂断自己
     */
    const val CODE_HANGUP_BY_SELF = "106"

    /**
     * 结束会议
     */
    const val CODE_QUIT_CONFERENCE = "107"

    /**
     * 入会失败(内部原因)
     */
    const val CODE_JOIN_ROOM_FAILED_BY_INTERNAL = "108"

    /**
     * 手机入会：主动呼叫内部失败
     */
    const val CODE_FAILED_FOR_PHONE_FAILED = "109"

    /**
     * 手机入会：主动呼叫内部无应答
     */
    const val CODE_FAILED_FOR_PHONE_NO_ANSWER = "110"

    /**
     * 被HID挂断
     */
    const val CODE_HANGUP_BY_HID = "150"


    /**
     * 入会失败-媒体服务器拒绝连接
     */
    const val CODE_MEDIA_CONNECT_FAILED = "120"

    /**
     * 入会失败-信令通道连接失败
     */
    const val CODE_SIGNALING_CONNECT_FAILED = "121"

    /**
     * 入会失败-status ws error
     */
    const val CODE_STATUS_WS_ERROR = "122"

    /**
     * 入会失败-ice checking failed
     */
    const val CODE_ICE_CHECKING_FAILED = "123"

    /**
     * 入会失败-ice dtls handshake failed
     */
    const val CODE_ICE_DTLS_FAILED = "124"

    /**
     * 入会失败-ice media received timeout
     */
    const val CODE_ICE_MEDIA_TIMEOUT = "125"

    /**
     * 入会失败-status register error
     */
    const val CODE_STATUS_REGISTER_ERROR = "126"

    /**
     * 因房间人满退出
     */
    const val CODE_FULL_ROOM = "432"

    /**
     * 房间已锁定，不能入会
     */
    const val CODE_ROOM_LOCKED = "431"

    /**
     * 房间不存在，入会失败
     */
    const val CODE_ROOM_NOT_EXIST = "434"
}
