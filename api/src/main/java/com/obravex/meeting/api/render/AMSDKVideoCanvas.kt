/*
 * release only sets a flag that nothing here clears, so a released canvas stays released.
 */
package com.obravex.meeting.api.render

/**
 * A render target that the app hands to AMSDKMeetingClient.addRenderView; the media layer plays a
 * member's video into it until it is released.
 */
open class AMSDKVideoCanvas {
    private var released = false

    fun isReleased(): Boolean = released

    fun release() {
        released = true
    }
}
