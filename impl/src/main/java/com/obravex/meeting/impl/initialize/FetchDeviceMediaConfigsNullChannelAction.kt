/*
 * Fallback for the client-config step: it records the step as failed and raises a media-config
 * warning, yet still emits 1, so initialization goes on without media configs.
 */
package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.utils.AMSDKMonitor
import io.reactivex.ObservableEmitter

class FetchDeviceMediaConfigsNullChannelAction(private val emitter: ObservableEmitter<Any>): () -> Unit {
    override fun invoke() {
        //兜底，实际不可能触发
        AMSDKMonitor.recordProcess("meeting.getClientConfig", success = false)
        AMSDKMonitor.event("conference", "initWarn",
            mapOf("warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG, "warnMsg" to "message channel is null while query device media configs"))
        emitter.onNext(1)
    }
}
