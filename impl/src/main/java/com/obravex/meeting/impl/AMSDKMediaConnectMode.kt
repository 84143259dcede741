/*
 * Only two modes exist, so the media connection is either server-led or client-led.
 */
package com.obravex.meeting.impl

/**
 * Which side offers the media connection; the value of AMSDKMeetingConfigExtension.KEY_CONNECTION_MODE.
 */
enum class AMSDKMediaConnectMode {
    SERVER,
    CLIENT
}
