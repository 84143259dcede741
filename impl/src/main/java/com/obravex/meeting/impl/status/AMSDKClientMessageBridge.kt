/*
 * Lifecycle controls for a message bridge; updateMessageObserver accepts null as the new observer.
 */
package com.obravex.meeting.impl.status

interface AMSDKClientMessageBridge {
    fun connect()
    fun disconnect()
    fun isConnected(): Boolean

    fun updateMessageObserver(observer: AMSDKClientMessageObserver?)
}
