/*
 * Finishes the last init step with the device media config string. A non-empty result is recorded
 * as a successful step; an empty or null one is recorded as a failed step plus a warning event.
 * onError likewise only records the failure and warns. Both paths emit 1, so a missing config
 * never fails initialization.
 */
package com.obravex.meeting.impl.initialize

import android.text.TextUtils
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKMonitor
import io.reactivex.ObservableEmitter

class FetchDeviceMediaConfigsCallBack(private val initializer: AMSDKMeetingInitializer,
                                      private val emitter: ObservableEmitter<Any>): AMSDKResultCallBack<String>() {
    override fun onResult(result: String?) {
        if (TextUtils.isEmpty(result)) {
            AMSDKMonitor.recordProcess("meeting.getClientConfig", success = false)
            AMSDKMonitor.event("conference", "initWarn",
                mapOf("warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG, "warnMsg" to "get device media config empty"))
        } else {
            AMSDKMonitor.recordProcess("meeting.getClientConfig", success = true)
        }
        AMSDKLogger.debug("Initializer", "getDeviceMediaConfig $result")
        // Stored even when empty, so mediaConfigs may hold null or an empty string.
        initializer.initialResult.mediaConfigs = result
        emitter.onNext(1)
    }

    override fun onError(errCode: String, errMsg: String?) {
        // 即使失败也应该回继续后续流程
        AMSDKMonitor.recordProcess("meeting.getClientConfig", success = false)
        AMSDKMonitor.event("conference", "initWarn",
            mapOf("warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG, "warnMsg" to "errCode:$errCode, errMsg:$errMsg"))
        emitter.onNext(1)
    }

}
