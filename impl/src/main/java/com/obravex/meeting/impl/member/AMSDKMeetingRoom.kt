package com.obravex.meeting.impl.member

/**
 * Holds the two room-type strings, normal and mcu, as shared constants.
 */
object AMSDKMeetingRoom {
    const val MEETING_NORMAL: String = "normal"
    const val MEETING_MCU: String = "mcu"
}
