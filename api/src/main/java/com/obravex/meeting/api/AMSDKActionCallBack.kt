/*
 * Reports whether an asynchronous action succeeded, or failed with an optional message.
 */
package com.obravex.meeting.api

interface AMSDKActionCallBack {
    fun onSuccess()
    fun onFailed(errorMsg: String?)
}
