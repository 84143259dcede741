/*
 * Sends the SDK's server requests through a client that the app supplies; params may be null, and
 * so may each of its values.
 */
package com.obravex.meeting.api.network

/**
 * The app's own network client: the SDK hands it the api path and its parameters, and the client
 * answers the callback with the result parsed as callback.getType().
 */
interface AMSDKNetworkCallClient {
    fun <T> networkCall(api: String, params: Map<String, String?>?, callback: AMSDKResultCallBack<T>)
}
