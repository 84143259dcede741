// Stands in for the meeting server: one process serving its message channel, HTTP API, RTC signalling and log endpoint.
package com.obravex.meeting.stubserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Serves on one port: the message channel (WebSocket at CHANNEL_PATH), the RTC signalling
 * (WebSocket at /rtc), the HTTP API (POST /{api}) and the log endpoint
 * (GET /logstores/{logstore}/track).
 */
class StubMeetingServer @JvmOverloads constructor(val settings: Settings = Settings()) {

    /**
     * iceServers null means one TURN entry on this host; slsInfo null means this server's own
     * log endpoint, reached through the host's dotted address split in two; rtcServerWsUrl null
     * means this server's own RTC signalling.
     */
    class Settings @JvmOverloads constructor(
        var host: String = "127.0.0.1",
        var port: Int = 0,
        var iceServers: List<IceServer>? = null,
        var mediaConfig: String = "{}",
        var slsInfo: SlsInfo? = null,
        var rtcServerWsUrl: String? = null
    )

    class IceServer(val url: String, val username: String, val credential: String)

    class SlsInfo(val project: String, val logServiceEndpoint: String, val logstore: String)

    class LoggedEvent(val module: String?, val value: String?, val params: Map<String, String?>) {
        override fun toString(): String = "LoggedEvent(module=$module, value=$value, params=$params)"
    }

    private val server = MockWebServer()
    private val store = MeetingStore(this)
    private val rtc = RtcSignalling()

    val loggedEvents: MutableList<LoggedEvent> = CopyOnWriteArrayList()

    /**
     * The port it listens on; read it after start().
     */
    val port: Int
        get() = server.port

    fun start() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        })
        server.start(InetAddress.getByName(settings.host), settings.port)
        println("stub meeting server listening on http://${settings.host}:$port")
    }

    fun shutdown() {
        store.closeAll()
        rtc.closeAll()
        server.shutdown()
    }

    internal fun baseUrl(scheme: String) = "$scheme://${settings.host}:$port"

    internal fun iceServers(): List<IceServer> =
        settings.iceServers ?: listOf(IceServer("turn:${settings.host}:3478", "stub", "stub"))

    internal fun slsInfo(): SlsInfo = settings.slsInfo ?: run {
        val address = InetAddress.getByName(settings.host).hostAddress
        SlsInfo(address.substringBeforeLast('.'), "${address.substringAfterLast('.')}:$port", "client_info")
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath().trimStart('/')
        return when {
            path == CHANNEL_PATH -> {
                val memberUuid = url.queryParameter("memberUuid")
                if (memberUuid.isNullOrEmpty()) {
                    MockResponse().setResponseCode(400).setBody("memberUuid is empty")
                } else {
                    MockResponse().withWebSocketUpgrade(
                        MessageChannelSocket(store, memberUuid, url.queryParameter("token"))
                    )
                }
            }
            path == "rtc" -> MockResponse().withWebSocketUpgrade(rtc.newSocket())
            // Any logstore name in the path is accepted, and every request gets a 200 with an
            // empty JSON object, whereas Log Service rejects a logstore or project it does not
            // have.
            path.startsWith("logstores/") && path.endsWith("/track") -> log(url)
            request.method == "POST" -> api(path, request.body.readUtf8())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun api(path: String, text: String): MockResponse {
        val answer = JSONObject()
        try {
            val params = if (text.isBlank()) JSONObject() else JSON.parseObject(text)
            answer["data"] = store.httpRequest(path, params)
            answer["code"] = 200
            answer["message"] = "ok"
        } catch (e: StubError) {
            answer["code"] = e.code
            answer["message"] = e.message
        }
        return MockResponse()
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(answer.toJSONString())
    }

    /**
     * The printer appends module and value after the caller's params, so the last of each is the
     * event's own.
     */
    private fun log(url: HttpUrl): MockResponse {
        val params = LinkedHashMap<String, String?>()
        for (name in url.queryParameterNames()) {
            if (name != "module" && name != "value") {
                params[name] = url.queryParameterValues(name).firstOrNull()
            }
        }
        val event = LoggedEvent(
            url.queryParameterValues("module").lastOrNull(),
            url.queryParameterValues("value").lastOrNull(),
            params
        )
        loggedEvents.add(event)
        println("stub meeting server log event: $event")
        return MockResponse().setBody("{}")
    }

    companion object {
        const val CHANNEL_PATH = "aliyunmeeting/websocket/channelwithauth"

        /**
         * Arguments: --host=127.0.0.1 --port=8090 --mediaConfig=<JSON text>
         * --iceServer=url,username,credential (repeatable) --slsInfo=project,logServiceEndpoint,logstore
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = Settings()
            for (arg in args) {
                val value = arg.substringAfter('=', "")
                when (arg.substringBefore('=')) {
                    "--host" -> settings.host = value
                    "--port" -> settings.port = value.toInt()
                    "--mediaConfig" -> settings.mediaConfig = value
                    "--iceServer" -> value.split(',').let {
                        settings.iceServers = (settings.iceServers ?: emptyList()) + IceServer(it[0], it[1], it[2])
                    }
                    "--slsInfo" -> value.split(',').let { settings.slsInfo = SlsInfo(it[0], it[1], it[2]) }
                    else -> throw IllegalArgumentException("unknown argument $arg")
                }
            }
            val server = StubMeetingServer(settings)
            server.start()
            Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
            CountDownLatch(1).await()
        }
    }
}
