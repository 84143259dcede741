/*
 * Receives the outcome of meeting initialization and hands it to the manager. On success, unless a
 * meeting is already joined, it stores the result's configs and action handler on the manager and
 * pushes the meeting identifiers to AMSDKMonitor. It then schedules initMediaConnection on the
 * main thread with the caller's callback. On failure it records a monitor event and passes the
 * message straight to the caller.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.initialize.IAMSDKBaseMeetingConfig
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class MeetingInitCallBack(
    private val manager: AMSDKMeetingManagerImpl,
    private val callBack: AMSDKActionCallBack
) : AMSDKMeetingInitializer.InitializeCallBack {
    override fun onSuccess(
        initConfig: IAMSDKBaseMeetingConfig,
        result: AMSDKMeetingInitializer.InitializeResult
    ) {
        // In this case the new configs and handler are not stored, and the caller's callback gets
        // no reply at all.
        if (manager.isMeetingJoined) {
            //already joined in a meeting
            return
        }
        AMSDKLogger.debug("AMSDKMeetingManager", "init meeting success, configs:" + result.meetingConfigs)
        manager.meetingConfigs = result.meetingConfigs
        // The configs must be assigned first, because this line and the monitor update below both
        // read them back from the manager.
        manager.meetingConfigs.appContext = initConfig.commonConfig.context
        manager.meetingActionHandler = result.meetingActionHandler
        AMSDKMonitor.updateMeetingInfo(
            manager.meetingConfigs.roomId.toString(),
            manager.meetingConfigs.meetingId,
            manager.meetingConfigs.selfUuid,
            manager.meetingConfigs.isMcu
        )
        // The media connection is built from this same result before the join goes on.
        AMSDKSchedulerUtils.scheduleMain({ manager.initMediaConnection(result, callBack) })
    }

    override fun onFailed(errorCode: String, msg: String) {
        AMSDKMonitor.event("conference", "sdkInitError",
            mapOf(
                "causeCode" to errorCode,
                "msg" to msg
            )
        )
        // Only the message reaches the caller, while the error code goes only to the monitor
        // event. This call is made on the calling thread, not posted to the main thread like the
        // success path.
        callBack.onFailed(msg)
    }

}
