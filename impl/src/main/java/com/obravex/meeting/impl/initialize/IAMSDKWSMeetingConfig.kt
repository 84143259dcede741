/*
 * Adds non-null user, member, token, domain and client-id strings to the base config; member
 * meeting configs implement it.
 */
package com.obravex.meeting.impl.initialize

interface IAMSDKWSMeetingConfig : IAMSDKBaseMeetingConfig{
    val userId: String
    val memberUuid: String
    val meetingToken: String //token
    val meetingDomain: String
    val clientAppId: String // 客户端id
}
