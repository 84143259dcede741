/*
 * Declares the meeting control actions: muting, hanging up and calling members, plus fetching
 * meeting info, ICE servers and device media config. Outcomes arrive asynchronously, through
 * either a success/failure action callback or a typed result callback.
 */
package com.obravex.meeting.impl.actions

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient

interface AMSDKMeetingActionHandler {

    /**
     * Stores the appointment id that the member actions include in their requests, so call it
     * before them.
     */
    fun updateMeetingInfo(appointmentId: Long)
    /**
     * 静音指定用户
     */
    fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null)


    /**
     * 静音指定用户摄像头
     */
    fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null)

    /**
     * 踢掉指定用户
     */
    fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?)

    /**
     * 踢掉所有用户
     */
    fun hangUpAll(ownerUserId: String, callBack: AMSDKActionCallBack?)


    /**
     * 呼叫指定用户加入会议
     */
    fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?)

    /**
     * 获取会议信息
     */
    fun getMeetingInfo(
        meetingId: String, memberUuid: String, params: Map<String, String>?, callBack: AMSDKResultCallBack<AMSDKMeetingInfo>
    )

    fun getIceServerList(params: Map<String, String>?, callBack: AMSDKResultCallBack<String>)

    /**
     * The callback is optional here, unlike in getIceServerList, so the request can be sent
     * without waiting for the config.
     */
    fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<String>?)
}
