/*
 * Wraps the state response of a status push; body stays null when the data has no body key.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

import java.io.Serializable

/**
 * The JSON of a status push's data: {"body": <AMSDKStateResponse>}. Its only constructor takes no
 * arguments, so fastjson fills it through the setters.
 */
class StatusEventBody : Serializable, AMSDKProguardKeep {
    var body: AMSDKStateResponse? = null
}
