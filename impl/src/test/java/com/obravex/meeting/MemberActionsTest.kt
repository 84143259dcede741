/*
 * Runs member actions against a joined meeting through the harness: each test joins, adds a peer
 * connection that records the status events the server pushes, and takes the other member's client
 * from the local manager. An action reports through an ActionResult, whose await() blocks until
 * its callback fires. Assertions then wait until the peer's event log and the local client state
 * agree. Control messages sent from the peer side test the other direction, where the server
 * changes the local member's own microphone, video or presence.
 */
package com.obravex.meeting

import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKCallType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mute, stop video, call and hang up members. */
@RunWith(RobolectricTestRunner::class)
class MemberActionsTest : MeetingTestHarness() {

    @Test
    fun muteTheMicrophoneOfSelfAndOfAnotherMember() {
        val m = joined()
        val peer = peer()
        val other = onlineClient(m)
        val self = m.manager.getPublisherClient()!!

        val own = ActionResult()
        self.muteAudio(true, own)
        // The own mute changes local state before the server answers, so isAudioOn is checked
        // before await().
        assertFalse("own microphone off at once", self.isAudioOn())
        assertEquals(true, own.await().success)
        // onMain records whether the callback came on the main thread.
        assertTrue(own.onMain)
        waitFor("others told of own mute") { peer.saw(3, SELF) }

        val theirs = ActionResult()
        other.muteAudio(true, theirs)
        assertEquals(true, theirs.await().success)
        assertTrue(theirs.onMain)
        waitFor("other muted for everyone") { peer.saw(3, PEER) && !other.isAudioOn() }

        // With no callback, the unmute is confirmed only through the peer's event 4 for PEER and
        // the client's audio flag.
        other.muteAudio(false, null)
        waitFor("other unmuted") { peer.saw(4, PEER) && other.isAudioOn() }

        // muted by another member: the local microphone goes off
        self.muteAudio(false, null)
        // sendAudioEnabled reads the local send state as text. Turning the microphone on first is
        // what makes the later change to "false" visible.
        waitFor("own microphone on") { sendAudioEnabled(m) == "true" }
        peer.control("mute", SELF, true)
        waitFor("own microphone off by the server") { sendAudioEnabled(m) == "false" }
    }

    @Test
    fun stopAndStartAnotherMembersVideoUnlessTheMeetingHasNone() {
        val m = joined()
        val peer = peer()
        val other = onlineClient(m)
        // Video actions need the other member's stream, so the media peer publishes under PEER's
        // id and the test waits for isStreamReady before acting.
        rtcPeer(peer.appointmentId).publish(PEER)
        waitFor("other's stream ready") { other.isStreamReady() }
        val stop = ActionResult()
        other.muteVideo(true, stop)
        assertEquals(true, stop.await().success)
        waitFor("other's video stopped for everyone") { peer.saw(8, PEER) && !other.isVideoOn() }
        val start = ActionResult()
        other.muteVideo(false, start)
        assertEquals(true, start.await().success)
        waitFor("other's video back") { peer.saw(9, PEER) && other.isVideoOn() }
        val off = ActionResult()
        other.enableVideo(false, off)
        assertEquals(true, off.await().success)
        // enableVideo(false) is checked with no wait: once its callback reports success, isVideoOn
        // is already false.
        assertFalse(other.isVideoOn())
        // stopped by another member: the own client shows it
        peer.control("vmute", SELF, true)
        waitFor("own video stopped by the server") { !m.manager.getPublisherClient()!!.isVideoOn() }

        // a meeting without video skips video actions
        m.manager.leaveMeeting()
        val audioOnly = joined(builder().setSupportVideo(false).build())
        val skipped = ActionResult()
        // In the audio-only meeting the action never calls back, so success stays null. The sleep
        // gives a late callback time to arrive, and a count of one shows the only event 8 for PEER
        // came from the first meeting.
        onlineClient(audioOnly).muteVideo(true, skipped)
        Thread.sleep(300)
        waitFor("nothing more") { true }
        assertNull(skipped.success)
        assertEquals(1, peer.events.count { it.eventId == 8 && it.memberUUID == PEER })
    }

    @Test
    fun callFailsOnTheChannelAndHangUpRemovesTheOtherMember() {
        val m = joined()
        val peer = peer()
        val other = onlineClient(m)
        val call = ActionResult()
        other.call(AMSDKCallType.CELL_PHONE, call)
        assertEquals(false, call.await().success)
        // The call fails through the callback with this message, and the other member's client is
        // left not ringing.
        assertEquals("call action not support now", call.message)
        assertFalse(other.isRinging())

        val kick = ActionResult()
        // Hanging up another member removes it: the peer sees event 10 for PEER and the local
        // client goes offline.
        other.hangup(kick)
        assertEquals(true, kick.await().success)
        waitFor("other removed") { peer.saw(10, PEER) && !other.isOnline() }

        // hanging up oneself leaves
        m.manager.getPublisherClient()!!.hangup(null)
        waitFor("left") { m.manager.getStatus() == AMSDKMeetingStatus.STATUS_FINISHED }
    }

    @Test
    fun hungUpByAnotherMemberEndsRemovedFromMeeting() {
        val m = joined()
        val peer = peer()
        onlineClient(m)
        peer.control("hangup", SELF)
        // finishes holds pairs whose first element is the finish code; the wait ends at the first
        // one.
        waitFor("removed") { m.cb.finishes.isNotEmpty() }
        assertEquals(AMSDKFinishCode.REMOVED_FROM_MEETING, m.cb.finishes[0].first)
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, m.manager.getStatus())
    }
}
