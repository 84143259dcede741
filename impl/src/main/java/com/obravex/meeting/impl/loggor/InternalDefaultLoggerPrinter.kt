/*
 * Implements the SDK printer. Text logs go to an optional delegate, or to Android's Log only when
 * isDebuggable is set. Events are sent as asynchronous HTTP GET requests whose query string
 * carries the event fields. The tracking URL starts as a built-in default. updateSlsInfo replaces
 * it once a JSON description of the log service passes validation. The instance is its own OkHttp
 * callback.
 */
package com.obravex.meeting.impl.loggor

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils

import java.io.IOException
import java.io.Serializable

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * AliMeetingSDK默认的打印实现
 */
class InternalDefaultLoggerPrinter(
    val isDebuggable: Boolean,
    val delegatePrinter: AMSDKLoggerPrinter?, val meetingContext: Context?) : AMSDKLoggerPrinter, Callback {

    /**
     * Fetched lazily from the instance holder on the first event. While it is still null, events
     * are dropped, and the next event tries again.
     */
    private var okHttpClient: OkHttpClient? = null
    private var clientAppId: String? = null

    /**
     * Log service location used to build the tracking url.
     */
    class AMSDKSLSTokenInfo: AMSDKProguardKeep, Serializable {
        /**
         * All three fields must be non-empty for updateSlsInfo to accept the object and rebuild
         * the URL from them.
         */
        var logServiceEndpoint: String? = null
        var logstore: String? = null
        var project: String? = null
    }

    private var slsClientInfo: AMSDKSLSTokenInfo? = null
    private var slsUrl: HttpUrl? = null

    init {
        slsUrl = HttpUrl.parse("http://sdk-logs.example/logstores/client_info/track?APIVersion=0.6.0")
    }

    private fun checkSlsInfo(context: Context?, slsInfo: AMSDKSLSTokenInfo?, originalData: String): Boolean {
        // A null parse result throws only when the constructor's isDebuggable is set; otherwise it
        // yields false.
        if (slsInfo == null) {
            if (isDebuggable) {
                throw IllegalArgumentException("check sls info failed, as data parsed is empty, original data:$originalData")
            }
            return false
        }

        return true
    }

    fun updateClientAppId(clientAppId: String) {
        this.clientAppId = clientAppId
    }

    fun updateSlsInfo(slsInfo: String): Boolean {
        val clientInfo = JSON.parseObject(slsInfo, AMSDKSLSTokenInfo::class.java)

        val context = AMSDKInstanceHolder.getMeetingManager()?.meetingConfigs?.appContext

        // The checks short-circuit in order, so the first missing field decides the result. On any
        // failure, the previous slsClientInfo and slsUrl are kept.
        if (checkSlsInfo(context, clientInfo, slsInfo)
            && checkNotNull(context, "logServiceEndpoint", clientInfo?.logServiceEndpoint)
            && checkNotNull(context, "logstore", clientInfo?.logstore)
            && checkNotNull(context, "project", clientInfo?.project)) {
            slsClientInfo = clientInfo
            slsClientInfo?.let {
                // The host is the project name, a dot, then the endpoint, and the logstore becomes
                // a path segment. If the text is not a valid URL, parse returns null, and later
                // events are skipped.
                slsUrl = HttpUrl.parse("http://${it.project}.${it.logServiceEndpoint}/logstores/${it.logstore}/track?APIVersion=0.6.0")
            }
            return true
        }
        return false
    }

    private fun checkNotNull(context: Context?, key: String, value: String?): Boolean {
        // Null and empty strings both fail. The exception is raised only when a context exists and
        // reports itself debuggable. Without a context, this returns false.
        if (TextUtils.isEmpty(value)) {
            context?.let {
                if (AMSDKSystemUtils.isDebuggable(it)) {
                    throw IllegalArgumentException("check sls info failed, as $key is empty")
                }
                return false
            } ?: return false
        }
        return true
    }

    override fun printInfo(tag: String, msg: String) {
        // The other print methods follow the same rule: a non-null delegate receives the line
        // regardless of isDebuggable.
        if (delegatePrinter == null) {
            if (isDebuggable) {
                Log.i(tag, msg)
            }
        } else {
            delegatePrinter.printInfo(tag, msg)
        }
    }

    override fun printDebug(tag: String, msg: String) {
        if (delegatePrinter == null) {
            if (isDebuggable) {
                Log.d(tag, msg)
            }
        } else {
            delegatePrinter.printDebug(tag, msg)
        }
    }

    override fun printWarn(tag: String, msg: String) {
        if (delegatePrinter == null) {
            if (isDebuggable) {
                Log.w(tag, msg)
            }
        } else {
            delegatePrinter.printWarn(tag, msg)
        }
    }

    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        if (delegatePrinter == null) {
            if (isDebuggable) {
                Log.e(tag, msg, throwable)
            }
        } else {
            delegatePrinter.printError(tag, msg, throwable)
        }
    }

    override fun event(module: String, event: String, params: Map<String, String>?) {
        if (okHttpClient == null) {
            this.okHttpClient = AMSDKInstanceHolder.getSlsClient()
        }
        okHttpClient?.let {
            slsUrl?.let { url ->
                url.newBuilder()?.let { builder ->
                    prepareParams(builder, module, event, params)
                    val request = Request.Builder()
                        .url(builder.build())
                        .get()
                        .build()

                    // enqueue runs the request off the calling thread and reports back to this
                    // printer's onFailure or onResponse.
                    it.newCall(request).enqueue(this@InternalDefaultLoggerPrinter)
                }
            }
        }
    }

    private fun prepareParams(builder: HttpUrl.Builder, module: String, event: String, params: Map<String, String>?) {
        // Caller params are appended before the fixed fields. addQueryParameter appends rather
        // than replaces, so a caller key such as module appears twice in the URL.
        params?.let { map ->
            map.entries.forEach {
                it.value?. let { v ->
                    builder.addQueryParameter(it.key, v)
                }
            }
        }

        builder.addQueryParameter("module", module)
        builder.addQueryParameter("value", event)
        builder.addQueryParameter("project", "ecology")
        builder.addQueryParameter("agent", "AliMeetingSDK_Android")
        // This is null until updateClientAppId has been called.
        builder.addQueryParameter("clientAppId", clientAppId)
    }

    override fun onFailure(call: Call, e: IOException) {

    }

    override fun onResponse(call: Call, response: Response) {
        // Closing the response releases its connection back to the client; the body is never read.
        response.close()
    }
}
