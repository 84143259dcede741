/*
 * Callbacks for channel connection changes and received messages; onReconnecting defaults to doing
 * nothing.
 */
package com.obravex.meeting.impl.status

interface AMSDKChannelObserver {
    fun onConnected()

    fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String)

    fun onReconnecting() {}

    fun onDisconnect(errorMsg: String)
}
