/*
 * Receives one request's answer: a parsed result that may be null, or an error code with an
 * optional message.
 */
package com.obravex.meeting.api.network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class AMSDKResultCallBack<T> {

    abstract fun onResult(result: T?)

    abstract fun onError(errCode: String, errMsg: String?)

    /**
     * The type that the result is to be parsed into: T, as the subclass gives it.
     */
    open fun getType(): Type {
        // Needs a direct subclass that names T, e.g. object :
        // AMSDKResultCallBack<AMSDKMeetingInfo>() yields AMSDKMeetingInfo.
        return (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }
}
