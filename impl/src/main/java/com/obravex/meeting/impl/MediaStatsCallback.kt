/*
 * Turns a WebRTC stats result into a JSON summary for an AMSDKMediaStatusCallBack. When stats
 * collection completes, onCompleted keeps only ssrc reports, which it groups into audio and video
 * arrays by mediaType, and VideoBwe reports. It flattens each kept report's values with the
 * manager's convertStatsValuesToMap. Both the summary and the failure signal are posted to the
 * main thread through AMSDKSchedulerUtils.
 */
package com.obravex.meeting.impl

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCStatsCallback
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import org.webrtc.StatsReport

internal class MediaStatsCallback(
    private val manager: AMSDKMeetingManagerImpl,
    private val callback: AMSDKMediaStatusCallBack
) : AMRTCStatsCallback {
    override fun onCompleted(success: Boolean, statusReports: Array<out StatsReport>?) {
        // A failed run or an empty report array yields onFailed with no data.
        if (!success || statusReports!!.isEmpty()) {
            AMSDKSchedulerUtils.scheduleMain({ callback.onFailed() })
            return
        }
        val result = JSONObject()
        statusReports.forEach {
            if (TextUtils.equals("ssrc", it.type)) {
                val subRes = JSONObject()
                manager.convertStatsValuesToMap(it.values, subRes)
                val mediaType = subRes.getString("mediaType")
                if (TextUtils.equals("audio", mediaType)) {
                    // A report with bytesSent is flagged sendAudio, and one with only bytesRecv is
                    // flagged receiveAudio, so each report gets at most one flag.
                    if (subRes.containsKey("bytesSent")) {
                        subRes["sendAudio"] = true
                    } else if (subRes.containsKey("bytesRecv")) {
                        subRes["receiveAudio"] = true
                    }
                    // Each media type has one array, created on first use, so two audio ssrc
                    // reports end up as two entries under "audio".
                    val array = result["audio"] as? JSONArray ?: JSONArray()
                    array.add(subRes)
                    result["audio"] = array
                } else if (TextUtils.equals("video", mediaType)) {
                    // Video reports only ever get receiveVideo, so sending video reports are added
                    // without a flag.
                    if (subRes.containsKey("bytesRecv")) {
                        subRes["receiveVideo"] = true
                    }
                    val array = result["video"] as? JSONArray ?: JSONArray()
                    array.add(subRes)
                    result["video"] = array
                }
            } else if ("VideoBwe" == it.type) {
                val subRes = JSONObject()
                manager.convertStatsValuesToMap(it.values, subRes)
                // The entry is keyed by the type string, so a later VideoBwe report replaces an
                // earlier one.
                result[it.type] = subRes
            }
        }
        AMSDKLogger.debug("AMSDKMeetingManager", "getMediaStats ${JSON.toJSONString(result)}")
        AMSDKSchedulerUtils.scheduleMain({ callback.onSuccess(result) })
    }
}
