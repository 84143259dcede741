// Stands in for the meeting server: the server end of one member's message channel.
package com.obravex.meeting.stubserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * memberUuid and token are the connect request's query parameters.
 */
internal class MessageChannelSocket(
    private val store: MeetingStore,
    private val memberUuid: String,
    private val token: String?
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        store.channelOpened(memberUuid, webSocket)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val request = try {
            JSON.parseObject(text)
        } catch (e: Exception) {
            null
        } ?: return
        store.channelRequest(webSocket, memberUuid, token, request)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        store.channelClosed(memberUuid, webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        store.channelClosed(memberUuid, webSocket)
    }

    companion object {
        fun answer(request: JSONObject, code: Int, message: String?, body: Any?): String =
            JSONObject().also {
                it["requestId"] = request.getString("requestId")
                it["response"] = true
                it["responseCode"] = code
                it["responseMsg"] = message
                it["topic"] = request.getString("topic")
                it["messageType"] = request.getString("messageType")
                it["body"] = body?.let { result -> JSON.toJSONString(result) }
            }.toJSONString()

        fun push(event: JSONObject): String =
            JSONObject().also {
                it["topic"] = "meeting_status"
                it["messageType"] = "statusEvent"
                it["data"] = JSONObject().also { data -> data["body"] = event }.toJSONString()
            }.toJSONString()
    }
}
