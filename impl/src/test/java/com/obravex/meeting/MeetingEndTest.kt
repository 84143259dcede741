/*
 * Tests how a joined meeting comes to an end: the app leaving or finishing, the server ending it,
 * signalling errors, a lost status channel, a media signalling reconnect and media hang-ups. Some
 * tests drive the StubMeetingServer through a Peer. Others call the SDK's internal callbacks
 * directly, reached through the harness helpers mediaCallback and privateField. Each test then
 * checks the finish code, error code or status that the app's recording callback sees. Tests that
 * need several fresh meetings join a new manager for each one, and the harness leaves them all
 * afterwards.
 */
package com.obravex.meeting

import android.os.Looper
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.impl.status.AMSDKBaseClientMessageBridge
import com.obravex.meeting.impl.status.AMSDKClientMessageObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Leaving or ending a meeting, and a meeting ended or failed from outside. */
@RunWith(RobolectricTestRunner::class)
class MeetingEndTest : MeetingTestHarness() {

    @Test
    fun leaveQuitsNormallyAndOthersSeeTheMemberGoOffline() {
        val m = joined()
        val peer = peer()
        // Waits until the SDK sees the peer online, so the peer is a member of the meeting when
        // the leave goes out.
        onlineClient(m)
        m.manager.leaveMeeting()
        waitFor("finish") { m.cb.finishes.isNotEmpty() }
        assertEquals(AMSDKFinishCode.NORMAL_QUIT, m.cb.finishes[0].first)
        // The peer's own channel must record a status event about SELF, which shows the leave
        // reached the other member.
        waitFor("others told") { peer.saw(2, SELF) }
    }

    @Test
    fun finishMeetingEndsItForEveryone() {
        val m = joined()
        val peer = peer()
        onlineClient(m)
        m.manager.finishMeeting()
        // The status is checked without waiting, so finishMeeting must set FINISHED before it
        // returns.
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, m.manager.getStatus())
        waitFor("meeting ended for the others") { peer.saw(25) }
    }

    @Test
    fun serverQuitEndsTheMeetingCancelled() {
        val m = joined()
        val peer = peer()
        onlineClient(m)
        // The peer sends the hangupall control over its own channel; control fails the test if the
        // server refuses it.
        peer.control("hangupall")
        waitFor("finish") { m.cb.finishes.isNotEmpty() }
        assertEquals(AMSDKFinishCode.MEETING_CANCELLED, m.cb.finishes[0].first)
    }

    @Test
    fun signallingErrorCodesEndTheMeeting() {
        val expected = mapOf(431 to AMSDKErrorCode.MEDIA_ROOM_LOCKED, 432 to AMSDKErrorCode.MEDIA_ROOM_FULL,
            434 to AMSDKErrorCode.MEDIA_ROOM_NOT_EXIST)
        // Each code gets a freshly joined meeting, because each error leaves its manager in
        // STATUS_ERROR.
        for ((code, error) in expected) {
            val m = joined()
            mediaCallback(m.manager).onSignalError(code, "server says $code")
            waitFor("error for $code") { m.cb.errors.isNotEmpty() }
            // single() also proves the error was reported exactly once.
            assertEquals(error, m.cb.errors.single().first)
            assertEquals(AMSDKMeetingStatus.STATUS_ERROR, m.manager.getStatus())
        }
        val m = joined()
        // A code outside the mapping, such as 500, must end the meeting with SIGNALING_ERROR, with
        // the server's text in the reason.
        mediaCallback(m.manager).onSignalError(500, "bad offer")
        waitFor("finish for another code") { m.cb.finishes.isNotEmpty() }
        assertEquals(AMSDKFinishCode.SIGNALING_ERROR, m.cb.finishes[0].first)
        assertTrue(m.cb.finishes[0].second!!.contains("bad offer"))
    }

    @Test
    fun statusChannelLostFailsTheJoinOrEndsTheMeeting() {
        // before the join: the bridge's observer hears the channel is gone
        val joining = join()
        (joining.manager.privateField("meetingCallbackHandler") as AMSDKClientMessageObserver).onDisconnect("lost")
        waitFor("join failed") { joining.cb.errors.isNotEmpty() }
        // A status channel lost before joining must report MEDIA_SERVER_CONNECT_FAILED once and
        // never call onMeetingJoined.
        assertEquals(AMSDKErrorCode.MEDIA_SERVER_CONNECT_FAILED, joining.cb.errors.single().first)
        assertEquals(0, joining.cb.joined)

        // once joined: the status channel closes for good
        val m = joined()
        (m.manager.privateField("clientMessageBridge") as AMSDKBaseClientMessageBridge).msgChannel.disconnect(true)
        // Closing the bridge's channel for good must end a joined meeting with SIGNALING_ERROR.
        waitFor("meeting ended") { m.cb.finishes.isNotEmpty() }
        assertEquals(AMSDKFinishCode.SIGNALING_ERROR, m.cb.finishes[0].first)
    }

    @Test
    fun mediaSignallingCloseRejoinsAfterTwoSecondsAndReopenJoinsAgain() {
        val m = joined()
        val media = mediaCallback(m.manager)
        media.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose)
        // idleFor advances the main looper's clock by 1.5 s; the status is still JOINED, so the
        // rejoin waits longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, m.manager.getStatus())
        // Another 600 ms makes 2.1 s in total, which passes the two-second delay, so the status
        // must now be REJOINING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(AMSDKMeetingStatus.STATUS_REJOINING, m.manager.getStatus())
        // Reporting the signalling channel open again must bring the status back to JOINED.
        media.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen)
        waitFor("joined again") { m.cb.statuses.lastOrNull() == AMSDKMeetingStatus.STATUS_JOINED }
        assertTrue(m.cb.statuses.contains(AMSDKMeetingStatus.STATUS_REJOINING))
        // joined is still 1, so a rejoin does not call onMeetingJoined a second time.
        assertEquals(1, m.cb.joined)
    }

    @Test
    fun whistlingIsToldAndMediaHangUpCodesEndTheMeeting() {
        val m = joined()
        val media = mediaCallback(m.manager)
        // The test expects onWebRtcMsg(2) to be passed on as a whistling change, which raises the
        // counter to 1.
        media.onWebRtcMsg(2)
        waitFor("whistling told") { m.cb.whistling == 1 }
        media.onHangUp(1, "not a leaving code")
        // The condition is true at once, so this only runs the queued main-looper work one time
        // before the status check.
        waitFor("still joined") { true }
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, m.manager.getStatus())
        // The test expects hang-up code 603 to end the meeting with ICE_CONNECT_FAILED.
        media.onHangUp(603, "ice lost")
        waitFor("finish") { m.cb.finishes.isNotEmpty() }
        assertEquals(AMSDKFinishCode.ICE_CONNECT_FAILED, m.cb.finishes[0].first)
    }
}
