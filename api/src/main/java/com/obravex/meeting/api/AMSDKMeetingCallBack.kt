/*
 * Receives a meeting's lifecycle events: joining, stream and meeting status changes, finish with a
 * code and optional reason, channel messages and errors, plus member status changes through the
 * inherited listener.
 */
package com.obravex.meeting.api

import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKMeetingClient

interface AMSDKMeetingCallBack : AMSDKClientStatusChangeListener {

    fun onMeetingJoined()

    fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean)
    /**
     * 啸叫状态回调
     */
    fun onWhistlingNoiseStatusChange() {}

    /**
     * Has an empty default body, like the noise callback above, so implementers may leave it out.
     */
    fun onMeetingStatusChange(status: AMSDKMeetingStatus) {}

    /**
     * 会议结束
     */
    fun onMeetingFinish(code: AMSDKFinishCode, reason: String?)

    fun onChannelMessage(msg: String)

    fun onError(code: AMSDKErrorCode, reason: String?)
}
