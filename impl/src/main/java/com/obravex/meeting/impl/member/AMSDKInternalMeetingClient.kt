/*
 * Extends the public meeting client with calls used inside the implementation to set member flags,
 * apply AMSDKDeviceMsg state changes, attach or read the media stream, replace the user, report
 * network status and remove the member from the conference.
 */
package com.obravex.meeting.impl.member

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient

interface AMSDKInternalMeetingClient : AMSDKMeetingClient {
    fun setScreenShare(screenShare: Boolean)

    fun setIsRing(isRing: Boolean)

    fun setMainSpeaker(mainSpeaker: Boolean)

    fun setIsMaster(isMaster: Boolean)

    fun updateDeviceState(deviceMsg: AMSDKDeviceMsg)

    fun updateReceiveRemoteStream(enable: Boolean)

    fun kickFromConference()

    fun getMediaStream(): AMRTCMediaStream?

    fun updateNetworkStatus(status: AMSDKNetworkStatus)

    fun setMediaStream(mediaStream: AMRTCMediaStream?)

    fun updateUser(user: AMSDKUser)

    fun getRoomType(): String

    fun getUser(): AMSDKUser?
}
