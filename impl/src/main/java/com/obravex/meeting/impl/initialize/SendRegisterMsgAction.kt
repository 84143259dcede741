/*
 * Sends the register message over the message channel as one step of the init chain, and hands the
 * emitter to the callback that reads the answer.
 */
package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKMessageChannel
import com.obravex.meeting.impl.utils.json
import io.reactivex.ObservableEmitter

/**
 * Registers the channel with the meeting token on the ws topic; the answer goes through
 * SendRegisterMsgCallBack.
 */
class SendRegisterMsgAction(private val initializer: AMSDKWebSocketMeetingInitializer,
                            private val messageChannel: AMSDKMessageChannel): (ObservableEmitter<Any>) -> Unit {
    /**
     * The token and memberUuid are read from the initializer when the step runs, so both must be
     * set before the chain reaches register. The json block builds an object with exactly these
     * two keys.
     */
    override fun invoke(emitter: ObservableEmitter<Any>) {
        messageChannel.sendMessage(
            AMSDKChannelMsgBody(
                type = AMSDKChannelMsgBody.MSG_TOPIC_WS,
                method = "register",
                body = json {
                    to("token", initializer.userToken)
                    to("memberUuid", initializer.meetingConfig.memberUuid)
                }
            ),
            SendRegisterMsgCallBack(initializer, emitter)
        )
    }
}
