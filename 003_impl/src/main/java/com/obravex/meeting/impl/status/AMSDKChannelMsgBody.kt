package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.utils.AMSDKProguardKeep

/**
 * Envelope for AMSDKMessageChannel.sendMessage; topic is one of the constants below, msgType and
 * content may be null.
 */
class AMSDKChannelMsgBody(
        val topic: String,
        val msgType: String?,
        val content: JSONObject?
) : AMSDKProguardKeep {
    companion object {
        const val MSG_TOPIC_WS = "wsmessage"
        const val MSG_TOPIC_MEDIA = "media"
        const val MSG_TOPIC_MEETING = "meeting"
        const val MSG_TOPIC_STATUS = "meeting_status"
        const val MSG_TOPIC_CONTROL = "meeting_control"
    }
}
