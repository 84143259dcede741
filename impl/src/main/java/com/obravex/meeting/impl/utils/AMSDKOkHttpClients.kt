/*
 * Picks a meeting's OkHttp client: the shared one held by AMSDKInstanceHolder, or a new default
 * client on each call.
 */
package com.obravex.meeting.impl.utils

import okhttp3.OkHttpClient

/**
 * usePre reuses the client created up front (the one log events are sent with); otherwise the
 * meeting gets a client of its own.
 */
fun createOkHttpClient(usePre: Boolean): OkHttpClient {
    return if (usePre) {
        AMSDKInstanceHolder.getSlsClient()
    } else {
        OkHttpClient.Builder().build()
    }
}
