package com.obravex.meeting.api.member

enum class AMSDKStatusEvent {
    STATUS_STREAM_READY,
    STATUS_VIDEO
}
