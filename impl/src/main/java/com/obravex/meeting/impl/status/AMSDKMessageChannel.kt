/*
 * Transport for meeting messages: connection control, heartbeat, reconnect, raw or enveloped
 * sends, and a set of observers.
 */
package com.obravex.meeting.impl.status

interface AMSDKMessageChannel {

    fun connect()

    fun disconnect(notifyDisConnect: Boolean=true)

    fun startHeartBeat()

    fun startReconnect()

    fun sendMessage(content: String)

    /**
     * callBack may be null for sends that need no result.
     */
    fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?)

    fun addChannelObserver(msgObserver:AMSDKChannelObserver?)

    fun removeChannelObserver(msgObserver:AMSDKChannelObserver?)

    fun isConnected(): Boolean
}
