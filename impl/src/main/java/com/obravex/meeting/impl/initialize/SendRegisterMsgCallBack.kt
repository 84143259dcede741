/*
 * Turns the reply to the register message into the next move of the init chain: a reply body is
 * first passed to checkAndUpdateSLSInfo for the logger setup, then emitting lets the chain
 * continue.
 */
package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import io.reactivex.ObservableEmitter

/**
 * A failed registration is fatal: it ends the chain with code 126, unless cancel() has already
 * disposed it.
 */
class SendRegisterMsgCallBack(private val initializer: AMSDKWebSocketMeetingInitializer,
                              private val emitter: ObservableEmitter<Any>): AMSDKMessageCallBack {
    override fun onSuccess(responseBody: String?) {
        initializer.checkAndUpdateSLSInfo(responseBody)
        // Any body, even null, advances the chain; only onFailed stops it.
        emitter.onNext(1)
    }

    override fun onFailed(errCode: String, errMsg: String) {
        emitter.tryOnError(
            AMSDKMeetingInitializer.InitializeException(
                InternalLeaveCode.CODE_STATUS_REGISTER_ERROR,
                "register message channel failed, code:$errCode, msg:$errMsg"
            )
        )
    }
}
