/*
 * Links a meeting's message channel to a client observer, and registers the connection on the
 * wsmessage topic with the user token before anything else is sent. When the transport connects,
 * onConnected sends the register request. If it succeeds, the bridge re-applies the publisher's
 * current video and audio state, asks for the member list under meeting_status, and then tells the
 * observer the bridge is connected. If it fails, it records a warning event, calls disconnect()
 * and asks the channel to reconnect. The channel, appointmentId and observer are passed to the
 * base class.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.json

internal class AMSDKEcologyClientMessageBridgeImpl(
        msgChannel: AMSDKMessageChannel,
        appointmentId: Long,
        msgObserver: AMSDKClientMessageObserver?,
        private var userToken: String?
) : AMSDKBaseClientMessageBridge(msgChannel,appointmentId,msgObserver) {
    companion object {
        const val LOG_TAG = "AMSDKEcologyWSMessage"
    }

    override fun logTag(): String {
        return LOG_TAG
    }

    /**
     * The null callback makes this send fire-and-forget, and eventId 10001 and appointmentId go
     * into the body as given.
     */
    fun startStatusEvent() {
        AMSDKLogger.debug(LOG_TAG, "start send status event")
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

    private fun registerChannelForWs(token: String?, callBack: AMSDKMessageCallBack?) {
        msgChannel.sendMessage(
                AMSDKChannelMsgBody(
                        AMSDKChannelMsgBody.MSG_TOPIC_WS,
                        "register",
                        json {
                            to("token", token)
                        }
                ),
                callBack
        )
    }

    override fun onConnected() {
        AMSDKLogger.debug(LOG_TAG, "transport on connected--")
        // userToken may be null and is passed unchanged into the register body.
        registerChannelForWs(userToken, object : AMSDKMessageCallBack {
            override fun onFailed(errCode: String, errMsg: String) {
                AMSDKMonitor.event(
                        "conference",
                        "WSReconnectWarn", mapOf(
                        "warnCode" to errCode,
                        "warnMsg" to errMsg
                )
                )
                disconnect()
                msgChannel.startReconnect()
            }

            override fun onSuccess(responseBody: String?) {
                // If there is no meeting manager or publisher client, the safe calls skip the sync
                // and the flow goes straight on to startStatusEvent.
                AMSDKInstanceHolder.getMeetingManager()?.getPublisherClient()?.run {
                    val video = isVideoOn()
                    val audio = isAudioOn()
                    AMSDKLogger.debug(
                            LOG_TAG,
                            "sync publisher status, video:$video audio:$audio"
                    )
                    // Muting with the negation of the current state sends that same state again:
                    // video on gives muteVideo(false), so video stays on.
                    muteVideo(!video, null)
                    muteAudio(!audio, null)
                }
                startStatusEvent()
                msgObserver?.onBridgeConnected()
            }
        })
    }
}
