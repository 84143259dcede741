/*
 * The two outcomes of a media statistics request: a JSON report, or a failure that carries no
 * detail.
 */
package com.obravex.meeting.api

import com.alibaba.fastjson.JSONObject

/**
 * Answers AMSDKMeetingManager.getMediaStats on the main thread.
 */
interface AMSDKMediaStatusCallBack {
    /**
     * @param stats "audio" and "video" arrays of the streams' reports, and "VideoBwe"
     */
    fun onSuccess(stats: JSONObject)

    fun onFailed()
}
