/*
 * Process-wide holder of the current and the previous meeting manager, plus one shared OkHttp
 * client.
 */
package com.obravex.meeting.impl.utils

import com.obravex.meeting.impl.AMSDKMeetingManagerImpl

import okhttp3.OkHttpClient

object AMSDKInstanceHolder {

    @Volatile
    private var currentManager: AMSDKMeetingManagerImpl? = null

    @Volatile
    private var lastManager: AMSDKMeetingManagerImpl? = null

    /**
     * Built on first use, then returned to every caller of getSlsClient.
     */
    private val sharedSlsClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * Called from each new manager's init; the manager it replaces becomes the last one, whose
     * meeting a join of the new manager leaves.
     */
    @Synchronized
    fun setMeetingManager(manager: AMSDKMeetingManagerImpl) {
        // Registering the manager that is already current changes nothing, so lastManager keeps
        // the manager it replaced.
        if (currentManager !== manager) {
            lastManager = currentManager
            currentManager = manager
        }
    }

    fun getMeetingManager(): AMSDKMeetingManagerImpl? = currentManager

    fun getLastMeetingManager(): AMSDKMeetingManagerImpl? = lastManager

    fun getSlsClient(): OkHttpClient = sharedSlsClient
}
