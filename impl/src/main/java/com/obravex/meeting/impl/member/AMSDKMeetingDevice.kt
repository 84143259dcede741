/*
 * Represents one device of a member, with mutable media flags, and classifies stream ids by fixed
 * names. Identity is only deviceType plus phoneNum, so two instances that differ only in mute or
 * video flags compare equal and hash alike.
 */
package com.obravex.meeting.impl.member

import android.text.TextUtils

data class AMSDKMeetingDevice(var deviceType: Int,
                              var hasVideo: Boolean = false,
                              var phoneNum: String? = "",
                              var vmute: Boolean = false,
                              var mute: Boolean = false,
                              var streamReady: Boolean = false,
                              var isTalking: Boolean = false) {
    companion object {
        const val DEVICE_SATURN = 0
        const val DEVICE_FREE_SWITCH = 1
        const val DEVICE_MCU = 2
        const val DEVICE_UNKNOWN = 3
        @JvmStatic
        fun isNotValidateUser(streamId: String?): Boolean {
            return isMcuStream(streamId) || isSharingScreen(streamId) || isFreeSwitch(streamId)
        }

        @JvmStatic
        fun isMcuStream(streamId: String?): Boolean {
            // This is an exact, case-sensitive match, and null never equals "main".
            return TextUtils.equals("main", streamId)
        }

        @JvmStatic
        fun isSharingScreen(streamId: String?): Boolean {
            // Any id starting with "screen" counts, such as "screen2", while "content" must match
            // exactly; both checks are case-sensitive.
            return !TextUtils.isEmpty(streamId) && ((streamId?.startsWith("screen") == true) || TextUtils.equals(streamId, "content"))
        }

        @JvmStatic
        fun isFreeSwitch(streamId: String?): Boolean {
            if (TextUtils.isEmpty(streamId)) {
                return false
            }
            // Unlike the other checks, case is ignored here, so "FreeSWITCH" matches.
            return streamId.equals("freeswitch", true)
        }

        fun mapTypeString(deviceType: Int): String {
            // DEVICE_UNKNOWN has no branch of its own, so 3 renders as "UNKNOWN(3)".
            return when (deviceType) {
                DEVICE_SATURN -> {
                    "SATURN"
                }
                DEVICE_FREE_SWITCH -> {
                    "FreeSWITCH"
                }
                DEVICE_MCU -> {
                    "MCU"
                }
                else -> {
                    "UNKNOWN($deviceType)"
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AMSDKMeetingDevice) return false
        if (deviceType != other.deviceType) return false
        // TextUtils.equals treats two null numbers as equal but null and "" as different, so the
        // "" default does not match a null phoneNum.
        return TextUtils.equals(phoneNum, other.phoneNum)
    }

    /**
     * Hashes the same two fields as equals so equal devices share a hash, and a null phoneNum adds
     * 0.
     */
    override fun hashCode(): Int {
        var result = deviceType.hashCode()
        result = 31 * result + (phoneNum?.hashCode() ?: 0)
        return result
    }
}
