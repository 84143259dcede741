/*
 * Runs as an emitter body in the init chain: it asks for a user's device media config and leaves
 * the emitter to the callback that answers.
 */
package com.obravex.meeting.impl.initialize

import io.reactivex.ObservableEmitter

/**
 * Asks the action handler for the device media config; without a handler the step is skipped with
 * a warning.
 */
class FetchDeviceMediaConfigsAction(private val initializer: AMSDKMeetingInitializer,
                                    private val userId: String): (ObservableEmitter<Any>) -> Unit {
    /**
     * The handler is read from the initializer's result when the step runs, not when it is built,
     * so a handler set by an earlier step is the one used.
     */
    override fun invoke(emitter: ObservableEmitter<Any>) {
        initializer.initialResult.meetingActionHandler
            ?.getDeviceMediaConfig(userId, FetchDeviceMediaConfigsCallBack(initializer, emitter))
            ?: FetchDeviceMediaConfigsNullChannelAction(emitter).invoke()
    }
}
