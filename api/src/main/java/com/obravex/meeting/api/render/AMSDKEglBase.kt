/*
 * Creates a WebRTC EGL base with default settings as soon as the wrapper is built.
 */
package com.obravex.meeting.api.render

import org.webrtc.EglBase

/**
 * The EGL context that the media layer renders and encodes video with; one is shared by a meeting.
 */
class AMSDKEglBase {
    val rtcEglBase: EglBase = EglBase.create()
}
