/*
 * Outcome of one sendMessage: a nullable response body, or an error code and message.
 */
package com.obravex.meeting.impl.status

interface AMSDKMessageCallBack {
    fun onSuccess(responseBody: String?)
    fun onFailed(errCode : String , errMsg: String)
}
