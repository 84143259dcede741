/*
 * Kinds of client; the MCU and screen-share feeds sit in the member list beside people.
 */
package com.obravex.meeting.api.member

enum class AMSDKClientType {
    TYPE_USER,
    TYPE_MEETING_ROOM,
    TYPE_SCREEN_SHARE,
    TYPE_MCU
}
