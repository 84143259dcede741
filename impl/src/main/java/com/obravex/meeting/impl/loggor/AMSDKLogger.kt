/*
 * Sends SDK log lines and events to a printer installed by init. Without one, they go to Android's
 * Log only when the loggerable flag is set, and are dropped otherwise. Every method reads the
 * shared printer once and applies this same fallback. Calls made before init see no printer and
 * the flag's default of false, so they are dropped.
 */
package com.obravex.meeting.impl.loggor

import android.util.Log

import com.alibaba.fastjson.JSON
import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKInternalRTCLoggerPrinter

object AMSDKLogger {

    private var loggerPrinter: AMSDKLoggerPrinter? = null

    private var loggerable = false

    @JvmStatic
    fun init(printer: AMSDKLoggerPrinter, loggerable: Boolean = false) {
        this.loggerPrinter = printer
        this.loggerable = loggerable
        // A failure while setting up the RTC logger is printed and swallowed, so the printer and
        // flag stored above stay in effect.
        try {
            AMRTCLogger.init(AMSDKInternalRTCLoggerPrinter())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        // Copying the mutable field into a local lets the null check smart-cast, and keeps one
        // printer for the whole call.
        val loggerPrinter: AMSDKLoggerPrinter? = loggerPrinter
        if (loggerPrinter != null) {
            loggerPrinter.printInfo(tag, msg)
        } else if (loggerable) {
            Log.i(tag, msg)
        }
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        val loggerPrinter: AMSDKLoggerPrinter? = loggerPrinter
        if (loggerPrinter != null) {
            loggerPrinter.printDebug(tag, msg)
        } else if (loggerable) {
            Log.d(tag, msg)
        }
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        val loggerPrinter: AMSDKLoggerPrinter? = loggerPrinter
        if (loggerPrinter != null) {
            loggerPrinter.printWarn(tag, msg)
        } else if (loggerable) {
            Log.w(tag, msg)
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        val loggerPrinter: AMSDKLoggerPrinter? = loggerPrinter
        if (loggerPrinter != null) {
            loggerPrinter.printError(tag, msg, null)
        } else if (loggerable) {
            Log.e(tag, msg)
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String, throwable: Throwable?) {
        val loggerPrinter: AMSDKLoggerPrinter? = loggerPrinter
        if (loggerPrinter != null) {
            loggerPrinter.printError(tag, msg, throwable)
        } else if (loggerable) {
            Log.e(tag, msg, throwable)
        }
    }

    @JvmStatic
    fun event(module: String, event: String, params: MutableMap<String, String>?) {
        val loggerPrinter: AMSDKLoggerPrinter? = loggerPrinter
        if (loggerPrinter != null) {
            loggerPrinter.event(module, event, params)
        } else if (loggerable) {
            // With no printer, params are serialized to JSON text and written as a single debug
            // line under the module tag.
            Log.d(module, "$event params:${JSON.toJSONString(params)}")
        }
    }

}
