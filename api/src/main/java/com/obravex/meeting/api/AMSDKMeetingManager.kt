/*
 * Declares the meeting API: joining with a settings map and a callback, leaving or finishing, and
 * querying status, clients and media stats. The companion's create() supplies an implementation by
 * loading a class by name, so callers depend only on this abstract type.
 */
package com.obravex.meeting.api

import com.obravex.meeting.api.member.AMSDKMeetingClient

abstract class AMSDKMeetingManager {

    abstract fun joinMeeting(configs: Map<String, Any?>, callback: AMSDKMeetingCallBack)

    abstract fun leaveMeeting()

    abstract fun finishMeeting()

    abstract fun isMCU(): Boolean

    abstract fun getStatus(): AMSDKMeetingStatus

    @Deprecated("not support currently")
    abstract fun startShareScreen()

    @Deprecated("not support currently")
    abstract fun stopShareScreen()

    abstract fun enableHDVideo(client: AMSDKMeetingClient, enable: Boolean)

    abstract fun getSDKVersion(): String

    abstract fun getClient(uuid: String?): AMSDKMeetingClient?

    abstract fun getAllClients(): List<AMSDKMeetingClient>

    abstract fun getOnlineClients(): List<AMSDKMeetingClient>

    abstract fun getPublisherClient(): AMSDKMeetingClient?

    @Deprecated("deprecated")
    abstract fun getAttribute(key: String): Any?

    abstract fun getMediaStats(callback: AMSDKMediaStatusCallBack)

    companion object {
        @JvmStatic
        fun create(): AMSDKMeetingManager {
            // Needs a public no-argument constructor; Class.forName throws ClassNotFoundException
            // when that class is absent, and the cast fails if it does not extend this class.
            return Class.forName("com.obravex.meeting.impl.AMSDKMeetingManagerImpl").getConstructor().newInstance() as AMSDKMeetingManager
        }
    }
}
