/*
 * Carries one device state change for a meeting member, with the kind of change in deviceMsgType
 * and the current flags, phone number and uuid alongside. Because it is a data class, equals,
 * hashCode and copy are generated over every constructor field, including the mutable ones.
 * msgToString and the overridden toString turn the numeric codes into readable names, using
 * AMSDKMeetingDevice.mapTypeString for the device type.
 */
package com.obravex.meeting.impl.member

import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * deviceMsgType is expected to hold one of the TYPE_ codes below, and deviceType one of the
 * DEVICE_ codes in AMSDKMeetingDevice. Changing a var field after insertion changes the generated
 * hashCode.
 */
data class AMSDKDeviceMsg(val deviceMsgType: Int,
                          val deviceType: Int,
                          var hasVideo: Boolean = false,
                          val phoneNum: String? = "",
                          val uuid: String?,
                          var vmute: Boolean = false,
                          var mute: Boolean = false,
                          val streamReady: Boolean = false,
                          var isTalking: Boolean = false,
                          val updateOtherState: Boolean = true,
                          var networkQuality: AMSDKNetworkQuality = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY,
                          var netStatus: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL,
                          var isOnline: Boolean = false,
                          var ringing: Boolean = false) {
    companion object {
        const val TYPE_ONLINE = 0
        const val TYPE_OFFLINE = 1
        const val TYPE_MUTE = 2
        const val TYPE_VMUTE = 3
        const val TYPE_TALKING = 4
        const val TYPE_STREAM_READY = 5
        const val TYPE_RINGING = 6
        const val TYPE_NETWORK_QUALITY = 7
        /**
         * Codes outside 0 to 7 are not rejected and instead render their raw value, so 9 becomes
         * "INVALID_TYPE(9)".
         */
        fun msgToString(msg: Int): String {
            return when (msg) {
                TYPE_ONLINE -> {
                    "ONLINE"
                }
                TYPE_OFFLINE -> {
                    "OFFLINE"
                }
                TYPE_MUTE -> {
                    "MUTE"
                }
                TYPE_VMUTE -> {
                    "VMUTE"
                }
                TYPE_TALKING -> {
                    "TALKING"
                }
                TYPE_STREAM_READY -> {
                    "STREAM_READY"
                }
                TYPE_RINGING -> {
                    "RINGING"
                }
                TYPE_NETWORK_QUALITY -> {
                    "NETWORK_QUALITY"
                }
                else -> {
                    "INVALID_TYPE($msg)"
                }
            }
        }
    }

    /**
     * This replaces the generated toString, so a deviceType of 2 prints as MCU rather than a bare
     * number; networkQuality and netStatus are left out of the text.
     */
    override fun toString(): String {
        return "DeviceMsg{msgType=${msgToString(deviceMsgType)} " +
                "deviceType=${AMSDKMeetingDevice.mapTypeString(deviceType)} " +
                "phoneNum=$phoneNum uuid=$uuid updateOther=$updateOtherState " +
                "vmute=$vmute mute=$mute hasVideo=$hasVideo streamReady=$streamReady " +
                "talking=$isTalking online=$isOnline ringing=$ringing}"
    }

}
