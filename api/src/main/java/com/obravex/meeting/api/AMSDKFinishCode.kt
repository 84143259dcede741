/*
 * Ending reasons, split between ends that the user or the server chose and failures of signalling
 * or ICE.
 */
package com.obravex.meeting.api

/**
 * How a meeting ended, as AMSDKMeetingCallBack.onMeetingFinish tells it.
 */
enum class AMSDKFinishCode {
    NORMAL_QUIT,
    HANGUP_BY_SELF,
    HANGUP_BY_SERVER,
    REMOVED_FROM_MEETING,
    MEETING_CANCELLED,
    SIGNALING_ERROR,
    SIGNALING_CONNECT_FAILED,
    ICE_CONNECT_FAILED
}
