/*
 * A reply or push from the message channel as handed to AMSDKChannelObserver.onReceived: payload
 * strings, response code and flag, message type, topic and request id, all mutable with defaults.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

import java.io.Serializable

class AMSDKWSMessageResponse(
        var data: String? = null,
        var body: String? = null,
        var responseCode : Int = 0,
        var response: Boolean = false,
        var responseMsg: String? = null,
        var messageType: String? = null,
        var topic: String? = null,
        var requestId: String? = null
) : Serializable, AMSDKProguardKeep
