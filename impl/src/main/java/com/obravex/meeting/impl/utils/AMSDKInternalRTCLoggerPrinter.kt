/*
 * Adapts the media SDK's AMRTCLoggerPrinter to this SDK: log levels go to AMSDKLogger with tag and
 * message unchanged, while records and events go to AMSDKMonitor.
 */
package com.obravex.meeting.impl.utils

import com.obravex.mediasdk.log.AMRTCLoggerPrinter
import com.obravex.meeting.impl.loggor.AMSDKLogger

/**
 * <p>{@link AMSDKInternalRTCLoggerPrinter}
 * RTCLoggerPrinter 实现
 */
internal class AMSDKInternalRTCLoggerPrinter : AMRTCLoggerPrinter, AMSDKProguardKeep {

    override fun printRecord(module: String?, event: String?, params: MutableMap<String, String>?) {
        // A record with a null event is dropped, and module and params are never forwarded; only
        // the event name is recorded.
        if (event != null) {
            AMSDKMonitor.recordProcess(event)
        }
    }

    override fun printInfo(tag: String, msg: String) {
        AMSDKLogger.info(tag, msg)
    }

    override fun printDebug(tag: String, msg: String) {
        AMSDKLogger.debug(tag, msg)
    }

    override fun printWarn(tag: String, msg: String) {
        AMSDKLogger.warn(tag, msg)
    }

    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        AMSDKLogger.error(tag, msg, throwable)
    }

    override fun printEvent(module: String, event: String, params: MutableMap<String, String>?) {
        // Unlike printRecord, this keeps the module and passes the params on, even when they are
        // null.
        AMSDKMonitor.event(module, event, params, false)
    }
}
