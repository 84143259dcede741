/*
 * Picks between the extension number and the cell number that a member's user record holds.
 */
package com.obravex.meeting.api.member

/**
 * The phone that AMSDKMeetingClient.call rings.
 */
enum class AMSDKCallType {
    EXTENSION_PHONE,
    CELL_PHONE
}
