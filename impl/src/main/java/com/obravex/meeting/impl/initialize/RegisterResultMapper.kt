/*
 * Plugs into the init chain as a map function whose only effect is starting the heartbeat.
 */
package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.status.AMSDKMessageChannel
import io.reactivex.functions.Function

/**
 * The step after a successful register: starts the channel's heartbeat and passes the value on.
 */
class RegisterResultMapper(private val messageChannel: AMSDKMessageChannel) : Function<Any, Any> {
    /**
     * The heartbeat starts only once register has emitted, and the result goes on unchanged to the
     * next step.
     */
    override fun apply(result: Any): Any {
        messageChannel.startHeartBeat()
        return result
    }
}
