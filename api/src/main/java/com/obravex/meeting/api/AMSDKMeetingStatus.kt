/*
 * The states that getStatus reports; the device manager treats JOINING, JOINED and REJOINING as a
 * running meeting.
 */
package com.obravex.meeting.api

enum class AMSDKMeetingStatus {
    STATUS_IDLE,
    STATUS_JOINING,
    STATUS_JOINED,
    STATUS_REJOINING,
    STATUS_FINISHED,
    STATUS_ERROR
}
