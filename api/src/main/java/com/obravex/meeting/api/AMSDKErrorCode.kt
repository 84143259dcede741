/*
 * Fixed set of failure reasons, covering SDK setup, bad calls or parameters, the join timeout,
 * media negotiation and connection, and admission to the room.
 */
package com.obravex.meeting.api

/**
 * Why a meeting could not be joined or went on no longer, as AMSDKMeetingCallBack.onError tells it.
 */
enum class AMSDKErrorCode {
    INITIALIZE_FAILED,
    INVALID_INVOCATION,
    ILLEGAL_PARAMETERS,
    JOIN_MEETING_TIMEOUT,
    MEDIA_NEGOTIATION_FAILED,
    MEDIA_SERVER_CONNECT_FAILED,
    MEDIA_ROOM_LOCKED,
    MEDIA_ROOM_FULL,
    MEDIA_ROOM_NOT_EXIST,
    UNEXPECTED_STATUS
}
