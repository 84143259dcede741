package com.obravex.meeting.impl.initialize

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.network.AMSDKNetworkCallClient

/**
 * 房间id创建/加入新的会议
 */
class AMSDKRoomMeetingConfig(
    override val commonConfig: AMSDKCommonMeetingConfig,
    val roomUuid: String, //房间id
    val appointmentId: Long, // 预约id
    val isMcu: Boolean,
    override val networkClient: AMSDKNetworkCallClient?,
    override val bizInfo: JSONObject?
) : IAMSDKHTTPMeetingConfig
