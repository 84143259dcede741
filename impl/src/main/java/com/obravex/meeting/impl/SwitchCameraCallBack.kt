/*
 * Receives the result of a camera switch. It clears the manager's switching flag, reports a failed
 * switch as a warning event, and then, on the main thread, re-checks the local stream render
 * before passing the unchanged result to the app's optional callback.
 */
package com.obravex.meeting.impl

import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class SwitchCameraCallBack(
    private val manager: AMSDKMeetingManagerImpl,
    private val callBack: AMRTCMediaFactory.SwitchDeviceCallBack?
) : AMRTCMediaFactory.SwitchDeviceCallBack {

    override fun onDeviceSwitchCompleted(
        success: Boolean,
        newIndex: Int,
        errMsg: String?
    ) {
        AMSDKLogger.debug("AMSDKMeetingManager", "onCameraSwitch $success $newIndex $errMsg")
        //unset flag
        manager.isSwitchingCamera.set(false)
        if (!success) {
            // Only failures are reported, and errMsg goes into the map as it is, even when it is
            // null.
            AMSDKMonitor.event("conference", "switchCameraWarn", mapOf("warn" to errMsg, "level" to "warn"))
        }
        // The render check and the app's callback both run on the main thread.
        AMSDKSchedulerUtils.scheduleMain({
            // recheck local stream render
            (manager.getPublisherClient() as? AMSDKInternalMeetingClient)
                ?.getMediaStream()
                ?.checkLocalStreamRender(manager.meetingConfigs.appContext)
            // callback the app
            callBack?.onDeviceSwitchCompleted(success, newIndex, errMsg)
        })
    }

}
