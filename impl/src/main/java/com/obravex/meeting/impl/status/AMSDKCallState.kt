/*
 * Holds one member's call flags as serializable ints, with every flag at 0 until fastjson sets it.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

import java.io.Serializable

/**
 * A member's call flags as 0/1 ints; 1 means set. Its only constructor takes no arguments, so
 * fastjson fills it through the setters.
 */
class AMSDKCallState : Serializable, AMSDKProguardKeep {
    var hasVideo: Int = 0
    var talking: Int = 0
    var mute: Int = 0
    var vmute: Int = 0
    var online: Int = 0
    var ringing: Int = 0

    /**
     * Prints every flag by name, so a logged state shows the whole set at once.
     */
    override fun toString(): String {
        return "AMSDKCallState(hasVideo=$hasVideo, talking=$talking, mute=$mute, vmute=$vmute, " +
                "online=$online, ringing=$ringing)"
    }
}
