/*
 * Tests AMSDKWebSocketMessageChannel against a MockWebServer that upgrades every request to a
 * WebSocket and answers like the meeting server. setUp connects with a member uuid and token, then
 * waits until the observer reports connected and the server holds its socket end. The tests cover
 * request replies matched by requestId, success and refusal, server pushes delivered to observers,
 * and reconnecting after the server closes the socket. The shared lists are copy-on-write because
 * OkHttp threads write to them while the test thread polls.
 */
package com.obravex.meeting

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MessageChannelTest {
    private val server = MockWebServer()
    /**
     * Each HTTP upgrade request the server receives, one per connection, so a reconnect makes two.
     */
    private val upgrades = CopyOnWriteArrayList<RecordedRequest>()
    private val serverSockets = CopyOnWriteArrayList<WebSocket>()
    /**
     * Observer calls in the order they arrived.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val pushes = CopyOnWriteArrayList<AMSDKWSMessageResponse>()
    private lateinit var channel: AMSDKWebSocketMessageChannel

    /** The meeting server's side: answers each request, refusing "mute" with 403. */
    private val peer = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            serverSockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = JSON.parseObject(text)
            val refused = request.getString("messageType") == "mute"
            webSocket.send(JSONObject().fluentPut("requestId", request.getString("requestId"))
                .fluentPut("response", true).fluentPut("responseCode", if (refused) 403 else 200)
                .fluentPut("responseMsg", if (refused) "denied" else "ok")
                .fluentPut("topic", request.getString("topic")).fluentPut("messageType", request.getString("messageType"))
                .fluentPut("body", JSONObject().fluentPut("echo", request.getJSONObject("body")).toJSONString())
                .toJSONString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Closing back with 1000 completes the close handshake the client started.
            webSocket.close(1000, null)
        }
    }

    private val observer = object : AMSDKChannelObserver {
        override fun onConnected() { events.add("connected") }
        override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
            // Logged as message type, then topic.
            events.add("received:$type:$from")
            pushes.add(message)
        }
        override fun onReconnecting() { events.add("reconnecting") }
        override fun onDisconnect(errorMsg: String) { events.add("disconnect") }
    }

    private class Result : AMSDKMessageCallBack {
        /**
         * Volatile because the channel's threads write these fields while the await loop reads
         * them.
         */
        @Volatile var body: String? = null
        @Volatile var code: String? = null
        /**
         * A null body is stored as "", so any non-null value means success.
         */
        override fun onSuccess(responseBody: String?) { body = responseBody ?: "" }
        override fun onFailed(errCode: String, errMsg: String) { code = errCode }
    }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request is recorded and then upgraded to the server side's WebSocket.
                upgrades.add(request)
                return MockResponse().withWebSocketUpgrade(peer)
            }
        }
        server.start()
        // "mu" and "tk" reach the server as the memberUuid and token query parameters, as the
        // first test checks.
        channel = AMSDKWebSocketMessageChannel(OkHttpClient(), server.url("/ws").toString(), "mu", "tk")
        channel.addChannelObserver(observer)
        channel.connect()
        await { events.contains("connected") && serverSockets.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Disconnect comes before shutdown, while the server is still running.
        channel.disconnect(false)
        server.shutdown()
    }

    private fun await(condition: () -> Boolean) {
        // Polls for up to 15 seconds. Each pass runs pending main-looper work, so anything the
        // channel posts there can run, and the failure message includes the event log.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out; events $events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun requestsGetTheServersAnswer() {
        assertEquals("mu", upgrades[0].requestUrl.queryParameter("memberUuid"))
        assertEquals("tk", upgrades[0].requestUrl.queryParameter("token"))
        val answered = Result()
        val refused = Result()
        // Both requests are in flight together, so each reply has to be matched to its callback by
        // requestId.
        channel.sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_CONTROL, "meetinginfo",
            JSONObject().fluentPut("a", 1)), answered)
        channel.sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_CONTROL, "mute", JSONObject()), refused)
        await { answered.body != null && refused.code != null }
        assertEquals(1, JSON.parseObject(answered.body).getJSONObject("echo").getIntValue("a"))
        assertEquals(null, answered.code)
        // Response code 403 comes back as the text errCode "403" through onFailed, and onSuccess
        // is never called.
        assertEquals("403", refused.code)
        assertEquals(null, refused.body)
    }

    @Test
    fun pushReachesObservers() {
        // data is text holding a JSON object with body.eventId.
        val data = JSONObject().fluentPut("body", JSONObject().fluentPut("eventId", 25)).toJSONString()
        serverSockets[0].send(JSONObject().fluentPut("topic", "meeting_status")
            .fluentPut("messageType", "statusEvent").fluentPut("data", data).toJSONString())
        await { pushes.isNotEmpty() }
        // The push has no requestId; the observer gets the messageType as its type and the topic
        // as its source.
        assertEquals("received:statusEvent:meeting_status", events.last())
        assertEquals(25, JSON.parseObject(pushes[0].data).getJSONObject("body").getIntValue("eventId"))
    }

    @Test
    fun dropLeadsToReconnect() {
        // Closing from the server side with 1001 counts as a drop, not a client disconnect.
        serverSockets[0].close(1001, "going away")
        await { upgrades.size == 2 && events.count { it == "connected" } == 2 }
        // "reconnecting" must come after the first "connected" (index at least 1) and before the
        // second.
        assertTrue(events.toString(), events.indexOf("reconnecting") in 1 until events.lastIndexOf("connected"))
        // A drop that reconnects never calls onDisconnect.
        assertFalse(events.contains("disconnect"))
        assertTrue(channel.isConnected())
    }
}
