/*
 * Receives meeting events from a message bridge as typed user and device messages, plus quit and
 * connection changes; onBridgeConnected and onReconnecting default to doing nothing.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKUserMsg

interface AMSDKClientMessageObserver {
    fun onBridgeConnected() {}

    fun onQuit()

    fun onUserMsg(type:Int,message: List<AMSDKUserMsg>)

    fun onDeviceMsg(message: AMSDKDeviceMsg,isInit:Boolean)

    fun onReconnecting() {}

    fun onDisconnect(errorMsg: String)
}
