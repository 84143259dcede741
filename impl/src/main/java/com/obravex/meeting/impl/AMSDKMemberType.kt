package com.obravex.meeting.impl

/**
 * 成员类型
 */
enum class AMSDKMemberType constructor(val innerCode: Int) {
    /**
     * 1:内部成员
     */
    MEMBER_INNER(1),

    /**
     * 2：会议室
     */
    MEMBER_MEETING_ROOM(2),

    /**
     * 3：公网外
     */
    MEMBER_OUTER(3)
}
