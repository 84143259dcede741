/*
 * Supplies the rtcWsRegInfo params for buildJsonParams: when invoked with a JSON builder, it
 * writes appointmentId, memberUuid, token and zone.
 */
package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.utils.AMSDKJsonObjectBuilder

internal class RtcWsRegInfo(private val meetingInfo: AMSDKMeetingInfo, private val selfUuid: String, private val userToken: String?) : (AMSDKJsonObjectBuilder) -> Unit {

    override fun invoke(mapBuilder: AMSDKJsonObjectBuilder) {
        mapBuilder.to("appointmentId", meetingInfo.appointmentId)
        mapBuilder.to("memberUuid", selfUuid)
        // An explicit userToken takes precedence over meetingInfo.token.
        mapBuilder.to("token", userToken?: meetingInfo.token)
        mapBuilder.to("zone", meetingInfo.rtcZone)
    }

}
