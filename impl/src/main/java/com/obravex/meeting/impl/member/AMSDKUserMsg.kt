/*
 * Carries one member's profile as received with a membership message, alongside integer codes for
 * the message kinds and a way to turn those codes into readable names. Most optional strings
 * default to empty text, while department, avatar, job and raw JSON default to null.
 */
package com.obravex.meeting.impl.member

import com.obravex.meeting.impl.AMSDKMemberType

class AMSDKUserMsg(
    val uuid: String,
    val displayName: String? = "",
    val memberType: AMSDKMemberType,
    val roomType: String,

    val screenCode: String? = "",
    val empId: String? = "",
    val extensionPhone: String = "",
    val cellPhone: String = "",
    val email: String? = "",
    val roomId: String? = "",
    val ringing: Boolean = false,
    // 部门
    val deptName: String? = null,
    val deptNameSplit: String? = null,
    // 头像
    val avatarUrl: String? = null,
    val jobDesc: String? = null,
    // 原始json字符串
    val originalJsonStr: String? = null,
    val newUUID: String? = ""
) {
    /**
     * Prints only the identity fields, leaving contact and profile data out of the text.
     */
    override fun toString(): String {
        return "AMSDKUserMsg(uuid='$uuid', displayName=$displayName, memberType=$memberType, roomType=$roomType)"
    }
    companion object {
        const val INIT = 0
        const val KICK = 1
        const val ADD_MEMBER = 2
        const val REMOVE_MEMBER = 3
        const val MAIN_SPEAKER_CHANGE = 4
        const val RINGING = 5
        const val INIT_NOTIFY = 6
        const val CHECK_MEMBER_LIST = 7

        /**
         * Maps a code to its constant's name. Any other value is echoed back, so 9 gives
         * "INVALID_TYPE(9)".
         */
        fun msgToString(type: Int): String {
            return when (type) {
                INIT -> "INIT"
                KICK -> "KICK"
                ADD_MEMBER -> "ADD_MEMBER"
                REMOVE_MEMBER -> "REMOVE_MEMBER"
                MAIN_SPEAKER_CHANGE -> "MAIN_SPEAKER_CHANGE"
                RINGING -> "RINGING"
                INIT_NOTIFY -> "INIT_NOTIFY"
                CHECK_MEMBER_LIST -> "CHECK_MEMBER_LIST"
                else -> "INVALID_TYPE($type)"
            }
        }
    }
}
