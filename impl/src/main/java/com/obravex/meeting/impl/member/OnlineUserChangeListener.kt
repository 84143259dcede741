/*
 * Single-method listener that is handed the current number of online users as an Int.
 */
package com.obravex.meeting.impl.member

interface OnlineUserChangeListener {
    fun onOnlineUserChanged(onlineUserSize: Int)
}
