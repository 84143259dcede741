/*
 * Why the client list changed: the first snapshot, an addition, or a removal.
 */
package com.obravex.meeting.api.member

enum class AMSDKClientListEvent {
    EVENT_INIT,
    EVENT_ADD,
    EVENT_REMOVE
}
