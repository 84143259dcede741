/*
 * Keeps the current meeting's identifiers and adds them to each event, action or error report. It
 * also records how long the join steps take. preUpdateMeetingInfo clears the identifiers when a
 * join begins, and the update methods fill them in as the join proceeds. Join timing works in
 * order: enableRecord(true), then recordProcess calls that open and close named steps, then
 * checkAndPrintJoinProcess, which logs the steps once.
 */
package com.obravex.meeting.impl.utils

import com.obravex.meeting.impl.loggor.AMSDKLogger

/**
 * The meeting's monitor. Every report carries the caller's params (null values dropped) plus the
 * meeting info held here, and goes through AMSDKLogger.event to the app's printer or the log
 * service. It also times the join steps while recording is enabled.
 */
object AMSDKMonitor {
    private const val TAG = "AMSDKMonitor"

    /**
     * Volatile because report reads these without a lock, while the update methods may run on
     * other threads.
     */
    @Volatile
    private var roomId: String? = null
    @Volatile
    private var meetingId: String? = null
    @Volatile
    private var memberUuid: String? = null
    @Volatile
    private var isMcu: Boolean? = null
    @Volatile
    private var sessionId: String? = null
    @Volatile
    private var bestIce: String? = null

    private class JoinStep(val start: Long) {
        /**
         * end starts equal to start, so a step recorded only once shows a cost of 0.
         */
        var end: Long = start
        var success = true
    }

    /**
     * These record fields are only touched inside the synchronized methods.
     */
    private var recordEnabled = false
    private var recordStart = 0L
    private var joinProcessPrinted = false
    /**
     * Insertion order is the order in which steps first started, and it is the order in which they
     * are logged.
     */
    private val joinSteps = LinkedHashMap<String, JoinStep>()

    /**
     * A new join starts: the info of an earlier meeting is dropped.
     */
    fun preUpdateMeetingInfo(meetingId: String?) {
        roomId = null
        memberUuid = null
        isMcu = null
        sessionId = null
        bestIce = null
        this.meetingId = meetingId
    }

    fun updateMeetingInfo(roomId: String?, meetingId: String?, memberUuid: String?, isMcu: Boolean) {
        this.roomId = roomId
        this.meetingId = meetingId
        this.memberUuid = memberUuid
        this.isMcu = isMcu
    }

    fun updateSessionId(sessionId: String?) {
        this.sessionId = sessionId
    }

    fun updateBestIce(ip: String?) {
        bestIce = ip
    }

    /**
     * withMeetingInfo false hands the params on without the meeting info (the media layer's own
     * events).
     */
    fun event(module: String, name: String, params: Map<String, String?>?, withMeetingInfo: Boolean = true) {
        report(module, name, params, null, withMeetingInfo)
    }

    fun action(module: String, name: String, params: Map<String, String?>?) {
        report(module, name, params, "action", true)
    }

    fun error(module: String, name: String, params: Map<String, String?>?) {
        report(module, name, params, "error", true)
    }

    private fun report(module: String, name: String, params: Map<String, String?>?, topic: String?,
                       withMeetingInfo: Boolean) {
        val map = HashMap<String, String>()
        params?.forEach { (k, v) ->
            if (v != null) {
                map[k] = v
            }
        }
        // The caller's own keys win over the ones added here.
        topic?.let { map.getOrPut("topic") { it } }
        if (withMeetingInfo) {
            putInfo(map, "roomId", roomId)
            putInfo(map, "meetingId", meetingId)
            putInfo(map, "memberUuid", memberUuid)
            putInfo(map, "mcu", isMcu?.toString())
            putInfo(map, "sessionId", sessionId)
            putInfo(map, "bestIce", bestIce)
        }
        AMSDKLogger.event(module, name, map)
    }

    private fun putInfo(map: MutableMap<String, String>, key: String, value: String?) {
        if (value != null) {
            // getOrPut keeps a caller's own value: params {"roomId": "r9"} stay r9 even while a
            // different roomId is held here, and a null info value adds no key.
            map.getOrPut(key) { value }
        }
    }

    /**
     * Enabling starts a new join record (earlier steps are dropped); disabling stops recording.
     */
    @Synchronized
    fun enableRecord(enable: Boolean) {
        if (enable) {
            joinSteps.clear()
            recordStart = System.currentTimeMillis()
            joinProcessPrinted = false
        }
        recordEnabled = enable
    }

    /**
     * The first call of a step starts it, a later call ends it with the given outcome. A step
     * called once has no duration of its own; its time since the join began is still logged.
     */
    @Synchronized
    fun recordProcess(step: String, success: Boolean = true) {
        if (!recordEnabled) {
            return
        }
        val now = System.currentTimeMillis()
        val joinStep = joinSteps[step]
        if (joinStep == null) {
            // A step first called with success false is logged as failed unless a later call marks
            // it again.
            joinSteps[step] = JoinStep(now).also { it.success = success }
        } else {
            joinStep.end = now
            joinStep.success = success
        }
    }

    /**
     * Logs the recorded steps once per join record.
     */
    @Synchronized
    fun checkAndPrintJoinProcess() {
        // An empty record prints nothing and does not use up the one print.
        if (joinProcessPrinted || joinSteps.isEmpty()) {
            return
        }
        joinProcessPrinted = true
        val text = StringBuilder("join process:")
        // Example: with recording enabled at t=0, a step opened at 100 ms and closed at 350 ms
        // prints cost:250ms at:350ms. A step called only at 100 ms prints cost:0ms at:100ms.
        joinSteps.forEach { (name, step) ->
            text.append("\n  ").append(name)
                .append(if (step.success) " success" else " failed")
                .append(" cost:").append(step.end - step.start).append("ms")
                .append(" at:").append(step.end - recordStart).append("ms")
        }
        AMSDKLogger.info(TAG, text.toString())
    }
}
