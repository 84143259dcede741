/*
 * Holds one meeting status event: the event id and name, one member's call state and identifiers,
 * and member and room lists, both as plain strings and as AMSDKUserState items. Every field is
 * mutable and has a default, so an instance can be built empty and filled in later.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

import java.io.Serializable

class AMSDKStateResponse(
        var eventId: Int = 0,
        var fsEventName :String? = null,
        var memberUUID: String? = null,
        var callState : AMSDKCallState? = null,
        var newUUID: String? = null,
        var callNumber: String? = null,
        var memberSource: String? = null,
        var memberList: MutableList<String>? = null,
        var roomList: MutableList<String>? = null,
        var memberListItems: MutableList<AMSDKUserState>? = null,
        var roomListItems: MutableList<AMSDKUserState>? = null
) : Serializable, AMSDKProguardKeep {

    /**
     * memberListItems and roomListItems are left out of this text.
     */
    override fun toString(): String {
        return "AMSDKStateResponse(eventId=$eventId, fsEventName=$fsEventName, memberUUID=$memberUUID" +
                ", callState=$callState, newUUID=$newUUID, callNumber=$callNumber, memberSource=" +
                "$memberSource, memberList=$memberList, roomList=$roomList)"
    }
}
