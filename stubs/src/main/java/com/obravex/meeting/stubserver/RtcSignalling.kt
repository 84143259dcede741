// Stands in for the meeting server: the RTC signalling that tells a meeting's clients of each other's streams.
package com.obravex.meeting.stubserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Streams are kept per socket; clients of the same appointmentId hear each other's publish and
 * unpublish, and on register the streams the others already publish.
 */
internal class RtcSignalling {

    private class RtcClient {
        var appointmentId: String? = null
        val streams = LinkedHashSet<String>()
    }

    private val clients = LinkedHashMap<WebSocket, RtcClient>()

    fun newSocket(): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try {
                JSON.parseObject(text)
            } catch (e: Exception) {
                null
            } ?: return
            received(webSocket, frame)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            closed(webSocket)
        }
    }

    @Synchronized
    fun closeAll() {
        clients.keys.toList().forEach { it.close(1001, "server shutdown") }
    }

    @Synchronized
    private fun opened(webSocket: WebSocket) {
        clients[webSocket] = RtcClient()
    }

    @Synchronized
    private fun received(webSocket: WebSocket, frame: JSONObject) {
        val client = clients[webSocket] ?: return
        val streamId = frame.getString("streamId")
        when (frame.getString("type")) {
            "register" -> {
                client.appointmentId = frame.getJSONObject("params")?.getString("appointmentId")
                others(webSocket, client).forEach { (_, other) ->
                    other.streams.forEach { webSocket.send(frame("streamAdded", it)) }
                }
                client.streams.forEach { tellOthers(webSocket, client, "streamAdded", it) }
            }
            "publish" -> if (streamId != null && client.streams.add(streamId)) {
                tellOthers(webSocket, client, "streamAdded", streamId)
            }
            "unpublish" -> if (streamId != null && client.streams.remove(streamId)) {
                tellOthers(webSocket, client, "streamRemoved", streamId)
            }
        }
    }

    @Synchronized
    private fun closed(webSocket: WebSocket) {
        val client = clients.remove(webSocket) ?: return
        client.streams.forEach { tellOthers(webSocket, client, "streamRemoved", it) }
    }

    private fun others(webSocket: WebSocket, client: RtcClient) =
        clients.filter { (socket, other) ->
            socket !== webSocket && client.appointmentId != null && other.appointmentId == client.appointmentId
        }

    private fun tellOthers(webSocket: WebSocket, client: RtcClient, type: String, streamId: String) {
        val text = frame(type, streamId)
        others(webSocket, client).keys.forEach { it.send(text) }
    }

    private fun frame(type: String, streamId: String) =
        JSONObject().also {
            it["type"] = type
            it["streamId"] = streamId
        }.toJSONString()
}
