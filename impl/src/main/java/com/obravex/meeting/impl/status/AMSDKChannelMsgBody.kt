package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.utils.AMSDKProguardKeep

/**
 * Envelope for AMSDKMessageChannel.sendMessage; type (the topic) is one of the constants below,
 * method (the message type) and body may be null.
 */
class AMSDKChannelMsgBody(
        val type: String,
        val method: String?,
        val body: JSONObject?
) : AMSDKProguardKeep {
    companion object {
        const val MSG_TOPIC_WS = "wsmessage"
        const val MSG_TOPIC_MEDIA = "media"
        const val MSG_TOPIC_MEETING = "meeting"
        const val MSG_TOPIC_STATUS = "meeting_status"
        const val MSG_TOPIC_CONTROL = "meeting_control"
    }
}
