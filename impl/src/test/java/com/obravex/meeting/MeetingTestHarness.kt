/*
 * Shared scaffolding for the meeting tests. It has a base class that starts a StubMeetingServer
 * before each test and tears everything down after it, plus helpers that join meetings, poll for
 * conditions and act as other members. The SDK is driven through AMSDKMeetingManager and reports
 * to a RecordingCallBack. Peer plays a member on the message channel (register, meetinginfo,
 * memberlist, controls), RtcPeer plays a client of the RTC signalling socket, and
 * TestNetworkClient acts as an app's own HTTP client. Tests usually call peer() before rtcPeer(),
 * because the RTC side needs the appointment id the peer reads from meetinginfo. Since SDK events
 * arrive on other threads, results go into thread-safe lists and volatile fields and are read
 * through waitFor.
 */
package com.obravex.meeting

import android.Manifest
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCMediaConnection
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.status.AMSDKStateResponse
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.status.StatusEventBody
import com.obravex.meeting.stubserver.StubMeetingServer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Identities shared by all tests: builder() uses MEETING, SELF, SELF_USER and APP_ID, and peer()
 * uses PEER and PEER_USER.
 */
const val MEETING = "m1"
const val SELF = "u-self"
const val SELF_USER = "10001"
const val PEER = "u-peer"
const val PEER_USER = "10002"
const val APP_ID = "app-test"

/** Runs main-looper work until cond holds, for at most timeoutMs (events come from other threads). */
fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    // The deadline is checked after the condition, so a condition that holds on the last pass
    // still wins; for example, the default 30 000 ms gives up after about 30 s plus one poll, and
    // fail ends the loop by throwing.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the tasks queued on the main looper, which belongs to the test thread here, so
        // callbacks the SDK posts there are delivered only during these calls.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // The 20 ms pause lets background threads make progress between polls.
        Thread.sleep(20)
    }
}

/** The media stats' entries of one kind (audio, video) whose flag (sendAudio, receiveVideo, ...) is set. */
fun JSONObject.entries(kind: String, flag: String) =
    (getJSONArray(kind) ?: JSONArray()).map { it as JSONObject }.filter { it.getBooleanValue(flag) }

/** Reads a private field, for the callback the SDK hands to its media connection. */
fun Any.privateField(name: String): Any? =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The callback the meeting's media connection reports to, reached as the media layer holds it. */
fun mediaCallback(manager: AMSDKMeetingManager): AMRTCMediaConnectionEventCallback =
    (manager.privateField("mediaConnection") as AMRTCMediaConnection).privateField("callback")
            as AMRTCMediaConnectionEventCallback

/** The app's meeting callback: records everything, and whether each call came on the main thread. */
class RecordingCallBack : AMSDKMeetingCallBack {
    /**
     * Every list is a CopyOnWriteArrayList, so callbacks on any thread can append while the test
     * thread iterates.
     */
    val statuses = CopyOnWriteArrayList<AMSDKMeetingStatus>()
    val finishes = CopyOnWriteArrayList<Pair<AMSDKFinishCode, String?>>()
    val errors = CopyOnWriteArrayList<Pair<AMSDKErrorCode, String?>>()
    val clientLists = CopyOnWriteArrayList<List<AMSDKMeetingClient>>()
    val clientEvents = CopyOnWriteArrayList<Pair<String, AMSDKStatusEvent>>()
    val streamChanges = CopyOnWriteArrayList<Pair<String, Boolean>>()
    /**
     * Counts onMeetingJoined calls; it is volatile so the polling thread sees updates.
     */
    @Volatile var joined = 0
    @Volatile var whistling = 0
    /**
     * Latches to true and is never reset, so one off-main callback marks the whole run.
     */
    @Volatile var offMainThread = false

    private fun main() {
        // A thread with no looper gives null here, which also counts as off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread = true
    }

    override fun onMeetingJoined() { main(); joined++ }
    override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
        main(); streamChanges.add(client.getUuid() to streamActive)
    }
    override fun onWhistlingNoiseStatusChange() { main(); whistling++ }
    override fun onMeetingStatusChange(status: AMSDKMeetingStatus) { main(); statuses.add(status) }
    override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) { main(); finishes.add(code to reason) }
    override fun onChannelMessage(msg: String) { main() }
    override fun onError(code: AMSDKErrorCode, reason: String?) { main(); errors.add(code to reason) }
    override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
        // Copies the list so that each snapshot stays as it was when the callback ran.
        main(); clientLists.add(ArrayList(list))
    }
    override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
        main(); clientEvents.add(client.getUuid() to event)
    }
}

/** An action's outcome as the app's AMSDKActionCallBack sees it. */
class ActionResult : AMSDKActionCallBack {
    /**
     * Stays null until a callback arrives; await polls on it.
     */
    @Volatile var success: Boolean? = null
    @Volatile var message: String? = null
    @Volatile var onMain = false

    override fun onSuccess() { onMain = Looper.myLooper() == Looper.getMainLooper(); success = true }
    override fun onFailed(errorMsg: String?) {
        onMain = Looper.myLooper() == Looper.getMainLooper(); message = errorMsg; success = false
    }

    /**
     * Returns this after waiting, so calls chain as mute.await().success.
     */
    fun await(): ActionResult = apply { waitFor("action result") { success != null } }
}

/**
 * getMediaStats sets either stats or failed; the harness's stats() waits for whichever comes
 * first.
 */
class StatsResult : AMSDKMediaStatusCallBack {
    @Volatile var stats: JSONObject? = null
    @Volatile var failed = false
    override fun onSuccess(stats: JSONObject) { this.stats = stats }
    override fun onFailed() { failed = true }
}

/** A joined (or joining) meeting of the SDK: its manager and the app's callback. */
class Meeting(val manager: AMSDKMeetingManager, val cb: RecordingCallBack)

/**
 * Another member speaking the message-channel wire itself: register, meetinginfo, memberlist; it
 * records the status events the server pushes to it.
 */
class Peer(port: Int, val uuid: String, private val userId: String, private val token: String = "token-$uuid") :
    AMSDKChannelObserver {
    val channel = AMSDKWebSocketMessageChannel(
        null, "http://127.0.0.1:$port/${StubMeetingServer.CHANNEL_PATH}", uuid, token)
    /**
     * Holds the status bodies parsed in onReceived; saw() searches them.
     */
    val events = CopyOnWriteArrayList<AMSDKStateResponse>()
    private val opened = CountDownLatch(1)
    /**
     * Stays 0 until join() reads it from meetinginfo; control and rtcPeer rely on it.
     */
    var appointmentId = 0L

    fun join(meetingId: String = MEETING): Peer {
        // The observer is added before connect, so the onConnected that releases opened cannot be
        // missed.
        channel.addChannelObserver(this)
        channel.connect()
        // Order matters: the channel must be open before register, and memberlist needs the
        // appointment id from meetinginfo.
        assertTrue("peer channel open", opened.await(10, TimeUnit.SECONDS))
        request("wsmessage", "register", JSONObject().fluentPut("token", token).fluentPut("memberUuid", uuid))
        val info = JSON.parseObject(request("meeting_control", "meetinginfo",
            JSONObject().fluentPut("meetingUuid", meetingId).fluentPut("memberUuid", uuid).fluentPut("userId", userId)))
        // getLongValue gives 0 when the answer has no appointmentId.
        appointmentId = info.getLongValue("appointmentId")
        request("meeting_status", "memberlist",
            JSONObject().fluentPut("eventId", 10001).fluentPut("appointmentId", appointmentId))
        return this
    }

    /** A meeting_control request about a member, e.g. mute / hangup; fails the test when refused. */
    fun control(type: String, memberUuid: String? = null, status: Boolean? = null): String? =
        request("meeting_control", type, JSONObject().fluentPut("appointmentId", appointmentId)
            .fluentPut("memberUuid", memberUuid).fluentPut("status", status))

    /**
     * Turns the channel's asynchronous callback into a blocking call: it waits up to 10 s, fails
     * the test on a timeout or on onFailed, and otherwise returns the response body.
     */
    fun request(topic: String, type: String, body: JSONObject): String? {
        val done = CountDownLatch(1)
        // Written by the callback thread and read after await; countDown and await order those
        // writes before the reads.
        var answer: String? = null
        var error: String? = null
        channel.sendMessage(AMSDKChannelMsgBody(topic, type, body), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) { answer = responseBody; done.countDown() }
            override fun onFailed(errCode: String, errMsg: String) { error = "$errCode $errMsg"; done.countDown() }
        })
        assertTrue("$type answered", done.await(10, TimeUnit.SECONDS))
        error?.let { fail("$type refused: $it") }
        return answer
    }

    /**
     * A null memberUuid matches an event about any member.
     */
    fun saw(eventId: Int, memberUuid: String? = null) =
        events.any { it.eventId == eventId && (memberUuid == null || it.memberUUID == memberUuid) }

    fun leave() = channel.disconnect(false)

    override fun onConnected() { opened.countDown() }
    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        // Nothing is recorded when either the parsed message or its body is null.
        JSON.parseObject(message.data, StatusEventBody::class.java)?.body?.let { events.add(it) }
    }
    override fun onDisconnect(errorMsg: String) {}
}

/** A second client of the RTC signalling (/rtc) that publishes stream ids of its own. */
class RtcPeer(port: Int, appointmentId: Long, memberUuid: String) : WebSocketListener() {
    private val opened = CountDownLatch(1)
    /**
     * Properties and init run in declaration order, so opened and socket already exist when init
     * waits on opened.
     */
    private val socket = OkHttpClient().newWebSocket(Request.Builder().url("http://127.0.0.1:$port/rtc").build(), this)
    /** Stream ids other clients of the meeting publish, as the server announces them. */
    val added = CopyOnWriteArrayList<String>()

    init {
        // Blocks for up to 10 s until onOpen. Only then does it register, with the appointment id,
        // the member uuid, the harness's token-<uuid> form and zone local.
        assertTrue("rtc socket open", opened.await(10, TimeUnit.SECONDS))
        socket.send(JSONObject().fluentPut("type", "register").fluentPut("params", JSONObject()
            .fluentPut("appointmentId", appointmentId.toString()).fluentPut("memberUuid", memberUuid)
            .fluentPut("token", "token-$memberUuid").fluentPut("zone", "local")).toJSONString())
    }

    fun publish(streamId: String) = send("publish", streamId)
    fun unpublish(streamId: String) = send("unpublish", streamId)
    fun close() = socket.close(1000, null)

    private fun send(type: String, streamId: String) =
        socket.send(JSONObject().fluentPut("type", type).fluentPut("streamId", streamId).toJSONString())

    override fun onOpen(webSocket: WebSocket, response: Response) { opened.countDown() }
    override fun onMessage(webSocket: WebSocket, text: String) {
        // Only streamAdded messages are recorded; every other message type is ignored.
        JSON.parseObject(text).takeIf { it.getString("type") == "streamAdded" }?.let { added.add(it.getString("streamId")) }
    }
    /**
     * Answers the server's close so the handshake completes.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
}

/**
 * The app's own network client for a meeting room or inner user: POSTs to the stand-in's HTTP
 * API, parses "data" after edit has changed it.
 */
class TestNetworkClient(private val port: Int, private val edit: (JSONObject) -> Unit = {}) : AMSDKNetworkCallClient {
    val apis = CopyOnWriteArrayList<String>()
    private val http = OkHttpClient()

    override fun <T> networkCall(api: String, params: Map<String, String?>?, callback: AMSDKResultCallBack<T>) {
        // The api path is recorded before the request is sent, so apis lists calls even when they
        // fail.
        apis.add(api)
        // Null params are sent as an empty JSON object.
        val body = RequestBody.create(MediaType.parse("application/json"), JSON.toJSONString(params ?: emptyMap<String, String>()))
        // enqueue runs the request asynchronously, so the SDK's callback is invoked on OkHttp's
        // threads.
        http.newCall(Request.Builder().url("http://127.0.0.1:$port$api").post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { callback.onError("-1", e.message) }
            override fun onResponse(call: Call, response: Response) {
                val answer = JSON.parseObject(response.body()!!.string())
                // Any code other than 200 goes to onError with the answer's own code and message.
                if (answer.getIntValue("code") != 200) {
                    callback.onError(answer.getString("code"), answer.getString("message"))
                    return
                }
                (answer["data"] as? JSONObject)?.let(edit)
                // data is serialised back to text; a String callback receives that raw JSON text,
                // and any other type gets it parsed into callback.getType().
                val text = JSON.toJSONString(answer["data"])
                @Suppress("UNCHECKED_CAST")
                callback.onResult((if (callback.getType() == String::class.java) text
                    else JSON.parseObject<Any>(text, callback.getType())) as T?)
            }
        })
    }
}

/**
 * Starts the stand-in server before each test, grants camera and microphone, and after the test
 * leaves every meeting it joined, closes the peers and shuts the server down.
 */
abstract class MeetingTestHarness {
    /**
     * Assigned in startServer, which JUnit runs before each test.
     */
    lateinit var server: StubMeetingServer
    val port get() = server.port
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Both lists fill up during a test, and stopServer drains them.
     */
    private val meetings = ArrayList<Meeting>()
    private val closers = ArrayList<() -> Unit>()

    @Before
    fun startServer() {
        server = StubMeetingServer(StubMeetingServer.Settings())
        server.start()
        // Both permissions are granted so joins are not refused, unless a test denies one
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopServer() {
        // Order matters: leave every meeting, run the main-looper work that leaving posted, close
        // the peers, and only then shut the server down.
        meetings.forEach { it.manager.leaveMeeting() }
        shadowOf(Looper.getMainLooper()).idle()
        closers.forEach { it() }
        server.shutdown()
    }

    /**
     * The token follows the token-<member> form that Peer also uses. Transport is not secured, and
     * the domain points at the local server's port.
     */
    fun builder(member: String = SELF, user: String = SELF_USER): AMSDKMeetingConfig.Builder =
        AMSDKMeetingConfig.Builder(app, MEETING).setMemberUuid(member).setUserId(user)
            .setMeetingToken("token-$member").setMeetingDomain("127.0.0.1:$port").setAppId(APP_ID)
            .setSecurityTransport(false).setEglBase(AMSDKEglBase())

    /** Starts a join as an app does; does not wait. */
    fun join(config: Map<String, *> = builder().build()): Meeting {
        // Each join gets a new manager from create(), recorded here so stopServer can leave it.
        val meeting = Meeting(AMSDKMeetingManager.create(), RecordingCallBack())
        meetings.add(meeting)
        meeting.manager.joinMeeting(config, meeting.cb)
        return meeting
    }

    /**
     * Blocks until onMeetingJoined has been called at least once.
     */
    fun joined(config: Map<String, *> = builder().build()): Meeting = join(config).also { m ->
        waitFor("meeting joined ${m.cb.errors} ${m.cb.finishes}") { m.cb.joined > 0 }
    }

    fun peer(uuid: String = PEER, userId: String = PEER_USER): Peer =
        Peer(port, uuid, userId).also { closers.add { it.leave() } }.join()

    fun rtcPeer(appointmentId: Long, memberUuid: String = PEER): RtcPeer =
        RtcPeer(port, appointmentId, memberUuid).also { closers.add { it.close() } }

    /** The SDK's view of the other member, once it is online. */
    fun onlineClient(m: Meeting, uuid: String = PEER): AMSDKMeetingClient {
        // getClient can return null until the member list holds this uuid.
        waitFor("$uuid online") { m.manager.getClient(uuid)?.isOnline() == true }
        return m.manager.getClient(uuid)!!
    }

    fun stats(m: Meeting): StatsResult = StatsResult().also { r ->
        m.manager.getMediaStats(r)
        waitFor("media stats") { r.stats != null || r.failed }
    }

    /** The audioEnabled flag of the meeting's own sent audio, from its media stats. */
    fun sendAudioEnabled(m: Meeting): String =
        stats(m).stats!!.entries("audio", "sendAudio").single().getString("audioEnabled")
}
