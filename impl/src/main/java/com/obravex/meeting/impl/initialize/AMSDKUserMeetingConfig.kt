package com.obravex.meeting.impl.initialize

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.network.AMSDKNetworkCallClient

/**
 * 用户id创建/加入新的会议
 */
class AMSDKUserMeetingConfig(
    override val commonConfig: AMSDKCommonMeetingConfig,
    val userId: String?,
    override val networkClient: AMSDKNetworkCallClient?,
    override val bizInfo: JSONObject?
) : IAMSDKHTTPMeetingConfig
