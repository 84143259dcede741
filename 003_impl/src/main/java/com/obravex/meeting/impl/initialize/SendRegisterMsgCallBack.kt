package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import io.reactivex.ObservableEmitter

/**
 * Registration is the only step whose failure is fatal here. It ends the chain with code 126,
 * while the other steps fall back and continue.
 */
class SendRegisterMsgCallBack(private val initializer: AMSDKWebSocketMeetingInitializer,
                              private val emitter: ObservableEmitter<Any>): AMSDKMessageCallBack {
    override fun onSuccess(responseBody: String?) {
        // The SLS info is applied before emitting, so the logger is updated before later steps
        // run.
        initializer.checkAndUpdateSLSInfo(responseBody)
        emitter.onNext(1)
    }

    override fun onFailed(errCode: String, errMsg: String) {
        emitter.onError(
            AMSDKMeetingInitializer.InitializeException(
                "126",
                "register message channel failed, code:$errCode, msg:$errMsg"
            )
        )
    }
}
