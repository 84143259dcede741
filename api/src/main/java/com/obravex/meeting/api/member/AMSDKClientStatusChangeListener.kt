/*
 * Gets the whole client list on list changes, and a single client on state changes.
 */
package com.obravex.meeting.api.member

interface AMSDKClientStatusChangeListener {
    fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent)

    fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent)
}
