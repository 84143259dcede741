/*
 * Three coarse connection states, kept beside the six-step AMSDKNetworkQuality grade.
 */
package com.obravex.meeting.api

enum class AMSDKNetworkStatus {
    NORMAL,
    WEAK,
    DISCONNECT
}
