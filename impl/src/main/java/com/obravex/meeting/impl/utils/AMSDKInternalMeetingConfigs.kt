/*
 * Holds the mutable per-meeting settings shared by the SDK implementation: identity, room and
 * meeting ids, controller mode flags, the initializer and common config, and an HTTP client.
 */
package com.obravex.meeting.impl.utils

import android.content.Context

import com.obravex.meeting.impl.initialize.AMSDKCommonMeetingConfig
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer

import okhttp3.OkHttpClient

class AMSDKInternalMeetingConfigs(usePre: Boolean = false) {
    var appContext: Context? = null

    var selfUuid: String? = null
    var roomId: Int? = null
    var appointmentId: Long? = null
    var meetingId: String? = null
    var isMcu: Boolean = false
    var isWebSocketMeetingController = false
    var monitorScreenStatusForCamera: Boolean = true
    var meetingInitializer: AMSDKMeetingInitializer? = null
    /**
     * Reading commonConfig before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var commonConfig: AMSDKCommonMeetingConfig
    var masterUserId: String? = null
    var masterMemberUUID: String? = null
    var wsUserToken: String? = null
    /**
     * Built on first read from the constructor's usePre flag and then reused. Kotlin's default
     * lazy is synchronized, so concurrent first reads build it only once.
     */
    val okHttpClient: OkHttpClient? by lazy {
        createOkHttpClient(usePre)
    }

    /**
     * appContext, wsUserToken, isWebSocketMeetingController and the client are not part of this
     * text.
     */
    override fun toString(): String {
        return "AMSDKMeetingConfigs(mcu=$isMcu, Uuid=$selfUuid, roomId=$roomId, appointmentId=$appointmentId, " +
                "meetingId=$meetingId, " +
                " monitorScreenForCamera=$monitorScreenStatusForCamera, " +
                " masterId=$masterUserId, masterUUID=$masterMemberUUID')"
    }
}
