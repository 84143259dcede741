/*
 * Sends requests and receives pushes for one member over a single OkHttp WebSocket. Each request
 * stores its callback in pendingCallBacks under a fresh requestId. Whichever happens first (the
 * matching response, a ten-second timeout, a failed send or a lost socket) removes that callback
 * and fires it once. Listener events are checked against the current webSocket, so events from a
 * socket that was closed, cancelled or replaced are ignored. A lost socket goes through
 * onSocketLost, which either schedules a reconnect or tells the observers. connect must come
 * first, and all socket state changes under the instance lock.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Message channel over one OkHttp WebSocket. Each request is one text frame carrying a requestId,
 * answered by a frame with the same requestId and response=true; any other frame is a push for the
 * observers. A drop after the socket was open is retried a bounded number of times.
 */
class AMSDKWebSocketMessageChannel(
    okHttpClient: OkHttpClient?,
    private val url: String,
    private val memberUuid: String,
    private val token: String?
) : AMSDKMessageChannel {

    companion object {
        private const val TAG = "AMSDKWebSocketChannel"
        private const val REQUEST_TIMEOUT_SECONDS = 10L
        private const val HEART_BEAT_SECONDS = 5L
        private const val RECONNECT_DELAY_SECONDS = 1L
        private const val MAX_RECONNECT_TIMES = 5

        /**
         * One daemon thread, shared by every channel, runs heartbeats, reconnect delays and
         * request timeouts one at a time, and never keeps the process alive.
         */
        private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, TAG).apply { isDaemon = true }
        }
    }

    private val client: OkHttpClient = okHttpClient ?: OkHttpClient()
    private val observers = CopyOnWriteArrayList<AMSDKChannelObserver>()
    /**
     * Every path that answers a callback removes it first, so a response that comes after its
     * timeout, or a timeout that comes after its response, finds nothing and does nothing.
     */
    private val pendingCallBacks = ConcurrentHashMap<String, AMSDKMessageCallBack>()

    /**
     * The socket currently owned. It is cleared before or with any close or cancel, so the old
     * socket's later events fail the identity checks.
     */
    private var webSocket: WebSocket? = null
    /**
     * Read without the lock by sendMessage, isConnected and the heartbeat, so writes made under
     * the lock must be visible to them.
     */
    @Volatile
    private var connected = false
    /**
     * Whether the current connection was open once; only then does a drop lead to reconnects.
     */
    private var wasOpened = false
    /**
     * Retries spent since the last successful open; onOpen sets it back to 0.
     */
    private var reconnectTimes = 0
    private var reconnectTask: ScheduledFuture<*>? = null
    private var heartBeatTask: ScheduledFuture<*>? = null

    override fun connect() {
        synchronized(this) {
            // While a socket exists, a second connect neither opens a parallel socket nor resets
            // the retry count.
            if (webSocket != null) {
                return
            }
            // A fresh connect counts as never opened, so if this first attempt fails the observers
            // get onDisconnect instead of reconnects.
            wasOpened = false
            reconnectTimes = 0
            openSocket()
        }
    }

    /**
     * Called with the lock held.
     */
    private fun openSocket() {
        // Request.Builder turns a ws/wss url into http/https.
        val request = Request.Builder().url(url).build()
        // The member uuid and the token travel as query parameters on the upgrade request.
        val connectUrl = request.url().newBuilder()
            .addQueryParameter("memberUuid", memberUuid)
            .addQueryParameter("token", token)
            .build()
        AMSDKLogger.debug(TAG, "connect $url")
        webSocket = client.newWebSocket(request.newBuilder().url(connectUrl).build(), SocketListener())
    }

    override fun disconnect(notifyDisConnect: Boolean) {
        close(if (notifyDisConnect) "disconnect" else null)
    }

    /**
     * Closes the socket and stops reconnects and heartbeat; observers hear reason when it is not
     * null.
     */
    private fun close(reason: String?) {
        synchronized(this) {
            reconnectTask?.cancel(false)
            reconnectTask = null
            heartBeatTask?.cancel(false)
            heartBeatTask = null
            connected = false
            wasOpened = false
            // Code 1000 is a normal closure. Because webSocket is cleared in the same lock, the
            // close events OkHttp later reports for this socket start no reconnect.
            webSocket?.close(1000, "disconnect")
            webSocket = null
        }
        // Callbacks and observers run after the lock is released, so their code never runs while
        // socket state is locked.
        failPendingCallBacks("message channel disconnected")
        if (reason != null) {
            observers.forEach { it.onDisconnect(reason) }
        }
    }

    /**
     * Pings on the ws topic every few seconds until disconnect; a ping is only sent while open.
     */
    override fun startHeartBeat() {
        synchronized(this) {
            if (heartBeatTask != null) {
                return
            }
            // The first ping goes out 5 seconds after the start, then one every 5 seconds. A tick
            // while disconnected is skipped, not queued, and the ping's null callback adds no
            // pending entry.
            heartBeatTask = scheduler.scheduleAtFixedRate(Runnable {
                if (connected) {
                    sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_WS, "ping", json { }), null)
                }
            }, HEART_BEAT_SECONDS, HEART_BEAT_SECONDS, TimeUnit.SECONDS)
        }
    }

    /**
     * Drops the current socket and opens a new one after a short delay. Once the retries are used
     * up the observers get onDisconnect instead.
     */
    override fun startReconnect() {
        val giveUp = synchronized(this) {
            // With a limit of 5, the first drop makes reconnectTimes 1. Each failed retry lands
            // here again, and the call made after the fifth retry has failed finds 5 and gives up.
            if (reconnectTimes >= MAX_RECONNECT_TIMES) {
                true
            } else {
                reconnectTimes++
                connected = false
                // The lock is held here, so the cancelled socket's failure event waits for it and
                // then finds webSocket cleared, and is ignored.
                webSocket?.cancel()
                webSocket = null
                reconnectTask?.cancel(false)
                reconnectTask = scheduler.schedule(Runnable {
                    synchronized(this) {
                        reconnectTask = null
                        // If a connect set a socket during the delay, the retry opens nothing.
                        if (webSocket == null) {
                            // The drop came after an open connection, so a failed retry retries
                            // again.
                            wasOpened = true
                            openSocket()
                        }
                    }
                }, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS)
                false
            }
        }
        if (giveUp) {
            // Giving up goes through close with a reason, so pending callbacks fail and observers
            // get onDisconnect.
            close("reconnect failed $MAX_RECONNECT_TIMES times")
            return
        }
        AMSDKLogger.debug(TAG, "reconnecting, times:$reconnectTimes")
        observers.forEach { it.onReconnecting() }
    }

    override fun sendMessage(content: String) {
        if (connected) {
            // A raw string is dropped silently while disconnected, and no callback reports it.
            webSocket?.send(content)
        }
    }

    override fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?) {
        val requestId = UUID.randomUUID().toString()
        // A ping, for example, becomes a frame with a random requestId, topic MSG_TOPIC_WS,
        // messageType "ping" and an empty body object.
        val frame = json {
            to("requestId", requestId)
            to("topic", body.type)
            to("messageType", body.method)
            to("body", body.body)
        }.toJSONString()
        // Works on a snapshot, so a close on another thread cannot null the socket between the
        // check and the send.
        val socket = webSocket
        if (!connected || socket == null) {
            callBack?.onFailed("-1", "message channel not connected")
            return
        }
        if (callBack != null) {
            // The callback is stored before the frame is sent, so a reply that arrives at once
            // still finds it.
            pendingCallBacks[requestId] = callBack
            scheduler.schedule(Runnable {
                // After 10 seconds this fails the callback with 408, but only if nothing removed
                // it before; otherwise remove returns null.
                pendingCallBacks.remove(requestId)?.onFailed("408", "request timeout")
            }, REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        // OkHttp's send returns false when the socket is already closing or closed. The callback
        // then fails at once, and the later timeout finds nothing.
        if (!socket.send(frame)) {
            pendingCallBacks.remove(requestId)?.onFailed("-1", "message channel not connected")
        }
    }

    override fun addChannelObserver(msgObserver: AMSDKChannelObserver?) {
        // A null observer is ignored, and an observer already present is not added twice.
        msgObserver?.let { observers.addIfAbsent(it) }
    }

    override fun removeChannelObserver(msgObserver: AMSDKChannelObserver?) {
        observers.remove(msgObserver)
    }

    override fun isConnected(): Boolean = connected

    private fun failPendingCallBacks(reason: String) {
        for (requestId in pendingCallBacks.keys) {
            // Each entry is removed before its callback runs, so a response racing this loop
            // cannot fire the callback a second time.
            pendingCallBacks.remove(requestId)?.onFailed("-1", reason)
        }
    }

    private fun handleMessage(text: String) {
        val message = try {
            JSON.parseObject(text, AMSDKWSMessageResponse::class.java)
        } catch (e: Exception) {
            AMSDKLogger.error(TAG, "wrong format message:$text", e)
            null
        } ?: return
        if (message.response) {
            // A response without a requestId, or one whose callback already timed out, is
            // discarded.
            val callBack = message.requestId?.let { pendingCallBacks.remove(it) } ?: return
            // Only code 200 is a success. For example, code 403 reaches onFailed as "403", and a
            // null responseMsg is passed as an empty string.
            if (message.responseCode == 200) {
                callBack.onSuccess(message.body)
            } else {
                callBack.onFailed(message.responseCode.toString(), message.responseMsg ?: "")
            }
            return
        }
        observers.forEach {
            // The event name is messageType, then topic if that is null, then an empty string.
            it.onReceived(message.messageType ?: message.topic ?: "", message, message.topic ?: "")
        }
    }

    /**
     * A socket that was open reconnects; one that never opened is reported as disconnected.
     */
    private fun onSocketLost(socket: WebSocket, reason: String) {
        val reconnect = synchronized(this) {
            // The return leaves the whole method when the socket is no longer current, for example
            // on the onClosed that follows an onClosing already handled.
            if (socket !== webSocket) {
                return
            }
            webSocket = null
            connected = false
            // True for a socket that opened, and for every retry socket, because the reconnect
            // task sets it before opening.
            wasOpened
        }
        AMSDKLogger.debug(TAG, "socket lost:$reason")
        failPendingCallBacks(reason)
        if (reconnect) {
            startReconnect()
        } else {
            observers.forEach { it.onDisconnect(reason) }
        }
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@AMSDKWebSocketMessageChannel) {
                // A socket replaced or closed before it opened changes nothing and notifies no
                // one.
                if (webSocket !== this@AMSDKWebSocketMessageChannel.webSocket) {
                    return
                }
                connected = true
                wasOpened = true
                // A successful open gives a later drop the full number of retries again.
                reconnectTimes = 0
            }
            AMSDKLogger.debug(TAG, "socket open")
            observers.forEach { it.onConnected() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from a replaced socket are dropped, so a late response cannot reach the
            // callbacks of requests sent on the new socket.
            if (webSocket === this@AMSDKWebSocketMessageChannel.webSocket) {
                handleMessage(text)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal closure. onSocketLost clears webSocket, so
            // the onClosed that follows for this socket is ignored.
            webSocket.close(1000, null)
            onSocketLost(webSocket, "closed by server, code:$code reason:$reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onSocketLost(webSocket, "closed, code:$code reason:$reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onSocketLost(webSocket, "failure:${t.message}")
        }
    }
}
