/*
 * Moves meeting callbacks that may arrive on any thread onto the Android main thread before
 * passing them to a delegate. Each callback method packs its arguments into a CallBackMsg, adds it
 * to a shared queue and posts a wake-up to a main-looper Handler. That Handler drains the queue in
 * arrival order and calls the matching method on whatever delegate is set at that moment. Calling
 * stopMeetingCallBack makes later callbacks be dropped, but records already queued are still
 * delivered.
 */
package com.obravex.meeting.impl.utils

import android.os.Handler
import android.os.Looper
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.loggor.AMSDKLogger
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

internal class AMSDKMainThreadCallBack : AMSDKMeetingCallBack {
    companion object {
        private const val TAG = "AMSDKThreadCallBack"
        /**
         * The Handler callback never reads the Message it receives, so this code only wakes the
         * drain; every callback posts the same value.
         */
        private const val MSG_HANDLER = 1111
    }

    /**
     * Checked by each callback method before queueing, and never set back to true in this class.
     */
    private var enableCallBack: Boolean = true

    /**
     * Only blocks new callbacks; anything already in messageQueue is still dispatched on the next
     * drain.
     */
    fun stopMeetingCallBack() {
        AMSDKLogger.debug(TAG, "stop meeting callback")
        enableCallBack = false
    }

    /**
     * One flat record for every callback kind: producers set msgType plus the fields that kind
     * needs, and the dispatcher reads only those fields, so the other defaults are never
     * delivered.
     */
    private class CallBackMsg(
        val msgType: Int = MSG_NONE,
        val client: AMSDKMeetingClient? = null,
        val streamActive: Boolean = false,
        val finishCode: AMSDKFinishCode = AMSDKFinishCode.SIGNALING_ERROR,
        val errorCode: AMSDKErrorCode = AMSDKErrorCode.UNEXPECTED_STATUS,
        val reason: String? = null,
        val channelMsg: String = "",
        val clientList: List<AMSDKMeetingClient> = listOf(),
        val listEvent: AMSDKClientListEvent = AMSDKClientListEvent.EVENT_INIT,
        val statusEvent: AMSDKStatusEvent = AMSDKStatusEvent.STATUS_STREAM_READY,
        val connectStatus: AMSDKMeetingStatus = AMSDKMeetingStatus.STATUS_IDLE) {
        companion object {
            const val MSG_NONE = 0
            const val MSG_JOINED = 1
            const val MSG_STREAM_STATUS_CHANGED = 2
            const val MSG_FINISHED = 3
            const val MSG_CHANNEL_MSG = 4
            const val MSG_ERROR = 5
            const val MSG_CLIENT_LIST_CHANGED = 6
            const val MSG_CLIENT_STATUS_EVENT = 7
            const val MSG_WHISTLING_NOISE_STATUS = 8
            const val MSG_MEETING_STATUS = 9
        }
    }

    /**
     * Read once per queued record at dispatch time, not when the record is queued; if it is null
     * when a record is drained, that record is removed and lost.
     */
    var delegate: AMSDKMeetingCallBack? = null

    /**
     * A thread-safe FIFO queue, so producer threads can add while the main thread polls, and
     * callbacks arrive in the order they were queued.
     */
    private val messageQueue: Queue<CallBackMsg> = LinkedBlockingQueue<CallBackMsg>()

    // Drains all queued callbacks on the main thread; an unknown type stops the drain.
    private val handler = Handler(Looper.getMainLooper(),
        Handler.Callback {
            // One wake-up can deliver many records: if three callbacks are queued before the main
            // thread runs, three wake-ups are posted, the first drains all three, and the other
            // two find an empty queue and return at once.
            var message: CallBackMsg? = messageQueue.poll()

            while (message != null) {
                val cb = delegate
                when (message.msgType) {
                    CallBackMsg.MSG_JOINED -> cb?.onMeetingJoined()
                    CallBackMsg.MSG_STREAM_STATUS_CHANGED ->
                        cb?.onStreamStatusChange(message.client!!, message.streamActive)
                    CallBackMsg.MSG_FINISHED -> cb?.onMeetingFinish(message.finishCode, message.reason)
                    CallBackMsg.MSG_CHANNEL_MSG -> cb?.onChannelMessage(message.channelMsg)
                    CallBackMsg.MSG_ERROR -> cb?.onError(message.errorCode, message.reason)
                    CallBackMsg.MSG_CLIENT_LIST_CHANGED ->
                        cb?.onClientListChange(message.clientList, message.listEvent)
                    CallBackMsg.MSG_CLIENT_STATUS_EVENT ->
                        cb?.onClientStatusChange(message.client!!, message.statusEvent)
                    CallBackMsg.MSG_WHISTLING_NOISE_STATUS -> cb?.onWhistlingNoiseStatusChange()
                    CallBackMsg.MSG_MEETING_STATUS -> cb?.onMeetingStatusChange(message.connectStatus)
                    else -> return@Callback true
                }

                message = messageQueue.poll()
            }
            // Returning true tells Handler the message is consumed, so no further handling runs.
            true
        }
    )

    override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        // The record is queued before the wake-up is posted, so the drain it triggers is sure to
        // find it.
        messageQueue.add(CallBackMsg(
            msgType = CallBackMsg.MSG_CLIENT_STATUS_EVENT,
            client = client,
            statusEvent = event))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client list callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(
            msgType = CallBackMsg.MSG_CLIENT_LIST_CHANGED,
            clientList = list,
            listEvent = event))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onError(code: AMSDKErrorCode, reason: String?) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip error callback after stop callback")
            return
        }
        // A null reason is passed through unchanged to the delegate's onError.
        messageQueue.add(CallBackMsg(msgType = CallBackMsg.MSG_ERROR, errorCode = code, reason = reason))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onChannelMessage(msg: String) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip channel message callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(msgType = CallBackMsg.MSG_CHANNEL_MSG, channelMsg = msg))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip meeting finish callback after stop callback")
            return
        }
        // finishCode and reason are both stored so the delegate gets the same pair on the main
        // thread.
        messageQueue.add(CallBackMsg(msgType = CallBackMsg.MSG_FINISHED, finishCode = code, reason = reason))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onMeetingJoined() {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip meeting joined callback after stop callback")
            return
        }
        // Carries no data, so only msgType is set.
        messageQueue.add(CallBackMsg(msgType = CallBackMsg.MSG_JOINED))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip stream status change callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(
            msgType = CallBackMsg.MSG_STREAM_STATUS_CHANGED,
            client = client,
            streamActive = streamActive))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onWhistlingNoiseStatusChange() {
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(msgType = CallBackMsg.MSG_WHISTLING_NOISE_STATUS))
        handler.sendEmptyMessage(MSG_HANDLER)
    }

    override fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
        // Logged before the enable check, so status changes are recorded even after callbacks are
        // stopped.
        AMSDKLogger.debug(TAG, "onMeetingStatusChanged:$status")
        if (!enableCallBack) {
            AMSDKLogger.debug(TAG, "skip client status callback after stop callback")
            return
        }
        messageQueue.add(CallBackMsg(msgType = CallBackMsg.MSG_MEETING_STATUS, connectStatus = status))
        handler.sendEmptyMessage(MSG_HANDLER)
    }
}
