/*
 * Tests joining a meeting end to end against the StubMeetingServer that the harness starts. Each
 * test builds a config, starts a join, then polls the recording callback, the manager's status and
 * what the peers recorded. The success paths check the order of status changes, publishing of the
 * own stream, and actions routed through an app's own network client. The failure paths check
 * which error code reaches onError: a missing token, a refused camera, a second join, a silent RTC
 * signalling server, or a refused or empty channel step. Tests that change process-wide state,
 * such as application flags or RxJava's io scheduler, restore it in finally blocks.
 */
package com.obravex.meeting

import android.Manifest
import android.content.pm.ApplicationInfo
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.impl.AMSDKMeetingConfigExtension
import com.obravex.meeting.impl.AMSDKMemberType
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Joining, and the rules a join rests on. */
@RunWith(RobolectricTestRunner::class)
class JoinTest : MeetingTestHarness() {

    @Test
    fun joinAsOutsideMemberOverTheMeetingChannel() {
        val m = joined()
        val statuses = m.cb.statuses
        // indexOf gives -1 for a missing status, so this range check fails when JOINING never came
        // and also when it came after JOINED; for example [JOINING, JOINED] gives 0 in 0 until 1,
        // which passes.
        assertTrue("statuses $statuses", statuses.indexOf(AMSDKMeetingStatus.STATUS_JOINING) in 0 until
                statuses.indexOf(AMSDKMeetingStatus.STATUS_JOINED))
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, m.manager.getStatus())
        waitFor("own client online in the list") {
            // Each recorded list is a copy taken when its callback ran, so any earlier snapshot
            // that shows the own uuid online satisfies the wait.
            m.cb.clientLists.any { list -> list.any { it.getUuid() == SELF && it.isOnline() } }
        }
        assertTrue(m.manager.getPublisherClient()!!.isPublisher())
        // published: another client of the meeting's signalling hears the SDK's stream
        val rtc = rtcPeer(peer().appointmentId)
        waitFor("own stream heard by others") { rtc.added.contains(SELF) }
        // offMainThread latches to true on the first callback that arrives off the main looper, so
        // this one check covers every callback of the whole test.
        assertTrue(!m.cb.offMainThread)
    }

    @Test
    fun joinAsMeetingRoomThroughTheAppsNetworkClient() {
        val peer = peer()
        val net = TestNetworkClient(port)
        // Member type, network client, appointment id and business params go in as extra params;
        // the appointment id is taken from the peer's meetinginfo answer.
        val m = joined(builder(member = "room-1").addExtraParams(AMSDKMeetingConfigExtension.KEY_MEMBER_TYPE, AMSDKMemberType.MEMBER_MEETING_ROOM)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT, net)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_APPOINTMENT_ID, peer.appointmentId)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_BIZ_PARAMS, JSONObject().fluentPut("bizKey", "v")).build())
        // TestNetworkClient records every api path it is asked for, so this proves these three
        // requests went through the app's client during the join.
        assertTrue("${net.apis}", net.apis.containsAll(listOf("/conference/gbc/getIceServerList",
            "/conference/api/meetingInfo", "/conference/api/getClientConfig")))
        // member status arrives over the signalling address of the meeting info
        val other = onlineClient(m)
        waitFor("peer told the room is online") { peer.saw(1, "room-1") }

        // actions go through the network client
        val mute = ActionResult()
        other.muteAudio(true, mute)
        // await polls until onSuccess or onFailed has run, so success is never null here.
        assertEquals(true, mute.await().success)
        assertTrue(net.apis.contains("/conference/api/muteMeetingMember"))
        // Waits for both sides: the peer-side status record for PEER and the SDK-side audio flag
        // of the same member.
        waitFor("peer muted") { peer.saw(3, PEER) && !other.isAudioOn() }
        val call = ActionResult()
        other.call(AMSDKCallType.EXTENSION_PHONE, call)
        assertEquals(true, call.await().success)
        waitFor("peer ringing") { other.isRinging() }
    }

    @Test
    fun meetingInfoWithoutAnIceListStillJoins() {
        // The edit lambda removes iceServers from every data object this client parses; removing
        // an absent key changes nothing, so only answers that carry the list are affected, and
        // joined() still has to see onMeetingJoined.
        val net = TestNetworkClient(port) { it.remove("iceServers") }
        joined(builder().addExtraParams(AMSDKMeetingConfigExtension.KEY_MEMBER_TYPE, AMSDKMemberType.MEMBER_INNER)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT, net).build())
    }

    @Test
    fun missingParameterFailsOrThrowsInADebuggableApp() {
        // applicationInfo is shared by the whole process, so the original flags are saved here and
        // restored in finally.
        val flags = app.applicationInfo.flags
        try {
            // With the debuggable bit cleared, the missing token must come back through onError
            // rather than as an exception.
            app.applicationInfo.flags = flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            // builder() always sets meetingToken, so the built map is copied into a mutable one to
            // drop that key.
            val noToken = builder().build().toMutableMap().apply { remove("meetingToken") }
            val m = join(noToken)
            waitFor("init error") { m.cb.errors.isNotEmpty() }
            assertEquals(AMSDKErrorCode.INITIALIZE_FAILED, m.cb.errors[0].first)
            assertEquals("you should set meetingToken first", m.cb.errors[0].second)

            // With the bit set, the same config must make join itself throw
            // IllegalArgumentException, with the same message as the error above.
            app.applicationInfo.flags = flags or ApplicationInfo.FLAG_DEBUGGABLE
            try {
                join(noToken)
                fail("a debuggable app gets the missing parameter thrown")
            } catch (e: IllegalArgumentException) {
                assertEquals("you should set meetingToken first", e.message)
            }
        } finally {
            app.applicationInfo.flags = flags
        }
    }

    @Test
    fun noJoinWithinAMinuteIsATimeout() {
        // an RTC signalling address that never answers keeps the media from negotiating
        val silent = MockWebServer()
        silent.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        silent.start()
        // The setting is changed before join() so that this join picks up the silent address.
        server.settings.rtcServerWsUrl = "ws://127.0.0.1:${silent.port}/rtc"
        val clock = TestScheduler()
        // Schedulers.io() now returns the TestScheduler, so work the SDK schedules there runs only
        // when the test advances its clock.
        RxJavaPlugins.setIoSchedulerHandler { clock }
        try {
            val m = join()
            // Each poll advances virtual time by another 60 seconds, so the first pass already
            // crosses a one-minute deadline without any real waiting.
            waitFor("join timed out") { clock.advanceTimeBy(60, TimeUnit.SECONDS); m.cb.errors.isNotEmpty() }
            assertEquals(AMSDKErrorCode.JOIN_MEETING_TIMEOUT, m.cb.errors[0].first)
            // joined stays 0, so the timeout is reported instead of onMeetingJoined.
            assertEquals(0, m.cb.joined)
        } finally {
            // reset puts back the default scheduler handlers so later tests in the same process
            // use real io threads.
            RxJavaPlugins.reset()
            silent.shutdown()
        }
    }

    @Test
    fun refusedCameraPermissionFailsTheJoin() {
        // Denies the camera that startServer granted before this test.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val m = join()
        waitFor("init error") { m.cb.errors.isNotEmpty() }
        assertEquals(AMSDKErrorCode.INITIALIZE_FAILED, m.cb.errors[0].first)
        assertEquals(AMSDKMeetingStatus.STATUS_ERROR, m.manager.getStatus())
    }

    @Test
    fun secondJoinIsAnInvalidInvocation() {
        val m = joined()
        val second = RecordingCallBack()
        // A second joinMeeting on a manager that is already joined must be refused through the new
        // callback, and the first meeting's status must stay the same.
        m.manager.joinMeeting(builder().build(), second)
        waitFor("second join refused") { second.errors.isNotEmpty() }
        assertEquals(AMSDKErrorCode.INVALID_INVOCATION, second.errors[0].first)
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, m.manager.getStatus())
    }

    @Test
    fun refusedOrEmptyStepFailsTheJoinAndClosesTheChannel() {
        // a meeting server that refuses one step, or answers it with no body
        for ((step, code) in listOf("register" to 401, "meetinginfo" to 404, "meetinginfo" to 200)) {
            // Counted down when the SDK's channel starts closing, so it proves that leaveMeeting
            // tore the channel down.
            val closed = CountDownLatch(1)
            val refusing = MockWebServer()
            // Every request is upgraded to a WebSocket whose listener answers each message the SDK
            // sends.
            refusing.setDispatcher(object : okhttp3.mockwebserver.Dispatcher() {
                override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                    MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val req = JSON.parseObject(text)
                            // The step under test gets its code and a null body; every other step
                            // gets 200 with "{}". Each answer echoes the request's requestId with
                            // response set to true.
                            val refused = req.getString("messageType") == step
                            webSocket.send(JSONObject().fluentPut("requestId", req.getString("requestId"))
                                .fluentPut("response", true).fluentPut("responseCode", if (refused) code else 200)
                                .fluentPut("responseMsg", "refused").fluentPut("body", if (refused) null else "{}").toJSONString())
                        }
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // Answers the close before counting down, so the close handshake
                            // completes on this side.
                            webSocket.close(1000, null)
                            closed.countDown()
                        }
                    })
            })
            refusing.start()
            try {
                // The meeting domain points at this server instead of the StubMeetingServer, so
                // the whole message channel talks to the refusing dispatcher.
                val m = join(builder().setMeetingDomain("127.0.0.1:${refusing.port}").build())
                waitFor("init error") { m.cb.errors.isNotEmpty() }
                assertEquals(AMSDKErrorCode.INITIALIZE_FAILED, m.cb.errors[0].first)
                assertEquals(0, m.cb.joined)
                // Even after a failed join, leaveMeeting must close the channel; the latch fails
                // the case after 5 seconds.
                m.manager.leaveMeeting()
                assertTrue("$step $code: channel closed", closed.await(5, TimeUnit.SECONDS))
            } finally {
                refusing.shutdown()
            }
        }
    }
}
