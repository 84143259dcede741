package com.obravex.meeting.impl.initialize

/**
 * 会议渠道类型
 */
object AMSDKChannelType {

    /**
     * 通过WS协议通信
     */
    const val TYPE_WSS = 1

    /**
     * 通过HTTP协议通信
     */
    const val TYPE_HTTP = 2
}
