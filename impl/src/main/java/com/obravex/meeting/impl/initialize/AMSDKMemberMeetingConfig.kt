package com.obravex.meeting.impl.initialize

/**
 * 会议信息服务的会议初始化参数
 */
class AMSDKMemberMeetingConfig(
    override val commonConfig: AMSDKCommonMeetingConfig,
    override val userId: String,
    override val memberUuid: String,
    override val meetingToken: String,
    override val meetingDomain: String,
    override val clientAppId: String, // 客户端id
) : IAMSDKWSMeetingConfig
