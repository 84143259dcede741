/*
 * Forwards an AMSDKActionCallBack's success and failure to its delegate on the main thread:
 * directly when already on it, otherwise by posting through scheduleMain.
 */
package com.obravex.meeting.impl.utils

import com.obravex.meeting.api.AMSDKActionCallBack

/**
 * <p>{@link AMSDKActionMainThreadCallBack} invokes on MainThread.
 */
class AMSDKActionMainThreadCallBack(val delegate: AMSDKActionCallBack?) : AMSDKActionCallBack{

    override fun onSuccess() {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            delegate?.onSuccess()
        } else {
            AMSDKSchedulerUtils.scheduleMain({
                delegate?.onSuccess()
            })
        }
    }

    override fun onFailed(errorMsg: String?) {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            delegate?.onFailed(errorMsg)
        } else {
            // The lambda captures errorMsg, so the posted call passes the same value, null
            // included.
            AMSDKSchedulerUtils.scheduleMain({
                delegate?.onFailed(errorMsg)
            })
        }
    }

}
