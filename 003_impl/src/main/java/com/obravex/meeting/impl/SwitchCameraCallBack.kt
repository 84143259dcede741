package com.obravex.meeting.impl

import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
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
        //unset flag
        manager.isSwitchingCamera.set(false)
        AMSDKSchedulerUtils.scheduleMain({
            // recheck local stream render
            (manager.publisherClient as? AMSDKInternalMeetingClient)
                ?.mediaStream
                ?.checkLocalStreamRender(manager.meetingConfigs.appContext)
        })
        // callback the app
        callBack?.onDeviceSwitchCompleted(success, newIndex, errMsg)
    }

}
