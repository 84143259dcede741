/*
 * Extends the base config with a nullable network client and business JSON; room and user meeting
 * configs implement it.
 */
package com.obravex.meeting.impl.initialize

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.network.AMSDKNetworkCallClient

interface IAMSDKHTTPMeetingConfig : IAMSDKBaseMeetingConfig {

    val networkClient: AMSDKNetworkCallClient?

    val bizInfo: JSONObject?
}
