/*
 * Fills a JSON builder with one ICE server's url, username and credential.
 */
package com.obravex.meeting.impl.initialize

import com.obravex.meeting.impl.entity.AMSDKIceServer
import com.obravex.meeting.impl.utils.AMSDKJsonObjectBuilder

/**
 * Writes one ICE server into a JSON builder.
 */
internal class IceServerBlock(private val iceServer: AMSDKIceServer) : (AMSDKJsonObjectBuilder) -> Unit {

    /**
     * Used as a builder block, so it adds to whatever object the caller is building and returns
     * nothing.
     */
    override fun invoke(mapBuilder: AMSDKJsonObjectBuilder) {
        mapBuilder.to("url", iceServer.url)
        mapBuilder.to("username", iceServer.username)
        mapBuilder.to("credential", iceServer.credential)
    }

}
