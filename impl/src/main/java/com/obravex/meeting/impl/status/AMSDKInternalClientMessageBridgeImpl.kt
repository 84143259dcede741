/*
 * Links a meeting's message channel to a client observer with no registration step. As soon as the
 * transport connects, it sends the member-list request on meeting_status with appointmentId and
 * then notifies the observer.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.json

internal class AMSDKInternalClientMessageBridgeImpl(
        msgChannel: AMSDKMessageChannel,
        appointmentId: Long,
        msgObserver: AMSDKClientMessageObserver?
) : AMSDKBaseClientMessageBridge(msgChannel,appointmentId,msgObserver) {

    override fun logTag(): String {
        return "AMSDKInternalWSMessage"
    }

    /**
     * The null callback means this send reports neither success nor failure back here.
     */
    fun startStatusEvent() {
        AMSDKLogger.debug(logTag(), "start send status event")
        AMSDKMonitor.recordProcess("meeting.memberList")
        msgChannel.sendMessage(
                AMSDKChannelMsgBody(
                        AMSDKChannelMsgBody.MSG_TOPIC_STATUS,
                        "memberlist",
                        json {
                            to("eventId", 10001)
                            to("appointmentId", appointmentId)
                        }
                ),
                null
        )
    }


    override fun onConnected() {
        AMSDKLogger.debug(logTag(), "transport on connected--")
        startStatusEvent()
        msgObserver?.onBridgeConnected()
    }
}
