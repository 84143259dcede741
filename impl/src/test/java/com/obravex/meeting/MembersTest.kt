/*
 * Checks how the local manager's member list follows the meeting server and the media layer.
 * Clients come from server member data, change on status events, and go offline when their channel
 * closes. Published streams with particular ids add extra screen-share and MCU clients. Network
 * reports are injected through the manager's media callback and mapped to grade and status.
 */
package com.obravex.meeting

import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKClientType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Who is in the meeting, their details, shared screens and MCU feeds. */
@RunWith(RobolectricTestRunner::class)
class MembersTest : MeetingTestHarness() {

    @Test
    fun membersAndTheirStateFollowTheServersEvents() {
        val m = joined()
        val peer = peer()
        val other = onlineClient(m)
        val manager = m.manager
        // The online list holds both the local member and the peer.
        assertEquals(setOf(SELF, PEER), manager.getOnlineClients().map { it.getUuid() }.toSet())
        assertEquals(SELF, manager.getPublisherClient()!!.getUuid())
        // The local member joined first, so it is master and the other member is not.
        assertTrue("first member is the master", manager.getPublisherClient()!!.isMaster())
        assertFalse(other.isMaster())
        assertEquals(MEETING, manager.getAttribute("meetingId"))
        assertFalse(manager.isMCU())
        assertEquals("1.0.0.6", manager.getSDKVersion())
        assertEquals("Li Na", other.getName())
        assertEquals(PEER_USER, other.getUserId())
        assertEquals(AMSDKClientType.TYPE_USER, other.getClientType())
        assertTrue(other.getJoinTime() > 0)
        assertTrue(other.isAudioOn())
        // clientLists keeps each list the callback delivered; the wait ends once the newest one
        // contains PEER.
        waitFor("list told") { m.cb.clientLists.lastOrNull()?.any { it.getUuid() == PEER } == true }

        // the other member mutes itself: the server tells everyone (event 3)
        m.cb.clientEvents.clear()
        peer.control("mute", PEER, true)
        waitFor("peer muted and told") { !other.isAudioOn() && m.cb.clientEvents.any { it.first == PEER } }

        // its channel closes: offline (event 2)
        peer.leave()
        // Once offline, PEER leaves getOnlineClients but stays in getAllClients.
        waitFor("peer offline") { !other.isOnline() }
        assertEquals(listOf(SELF), manager.getOnlineClients().map { it.getUuid() })
        assertEquals(setOf(SELF, PEER), manager.getAllClients().map { it.getUuid() }.toSet())
        // Set by the harness callbacks if any of them ran off the main thread.
        assertFalse(m.cb.offMainThread)
    }

    @Test
    fun memberDetailsComeFromTheServersMemberData() {
        val m = joined()
        peer()
        val other = onlineClient(m)
        assertEquals(PEER_USER, other.getAttribute("userId"))
        assertEquals("8002", other.getAttribute("extensionPhone"))
        assertEquals("13900010002", other.getAttribute("cellPhone"))
        assertEquals("Media", other.getAttribute("deptName"))
        assertEquals("Engineering/Media", other.getAttribute("deptNameSplit"))
        assertEquals("Media engineer", other.getAttribute("jobDesc"))
        assertEquals("https://avatars.example.com/10002.png", other.getAttribute("avatarUrl"))
        // memberType comes back as text, not as a number.
        assertEquals("1", other.getAttribute("memberType"))
        // a key the SDK does not map is read from the member's raw JSON
        assertEquals("li.na@example.com", other.getAttribute("email"))
        val extra = Any()
        other.setExtraData(extra)
        // assertSame shows the extra data is held by the client object itself: looking the client
        // up again returns the same instance.
        assertSame(extra, m.manager.getClient(PEER)!!.getExtraData())
    }

    @Test
    fun screenShareAndMcuFeedsComeAndGoWithTheirStreams() {
        val m = joined()
        val rtc = rtcPeer(peer().appointmentId)
        // A stream published as "screen1" adds a TYPE_SCREEN_SHARE client and one published as
        // "main" adds a TYPE_MCU client. Each client goes away when its stream is unpublished.
        fun types() = m.manager.getAllClients().map { it.getClientType() }
        rtc.publish("screen1")
        waitFor("screen share client") { types().contains(AMSDKClientType.TYPE_SCREEN_SHARE) }
        rtc.publish("main")
        waitFor("mcu client") { types().contains(AMSDKClientType.TYPE_MCU) }
        rtc.unpublish("screen1")
        waitFor("screen share gone") { !types().contains(AMSDKClientType.TYPE_SCREEN_SHARE) }
        rtc.unpublish("main")
        waitFor("mcu gone") { !types().contains(AMSDKClientType.TYPE_MCU) }
    }

    @Test
    fun networkQualityMapsTheMediaLayersGradeAndStatus() {
        val m = joined()
        peer()
        val other = onlineClient(m)
        // Gets the manager's media-layer callback so the test can inject stream events directly.
        val media = mediaCallback(m.manager)
        fun report(event: AMRTCMediaStreamEvent, grade: Int, status: String?) {
            // The stream id PEER sends the report to the other member's client.
            val stream = AMRTCMediaStream(AMRTCMediaStreamOptions.Builder().id(PEER).build(), null)
            stream.netGrade = grade
            stream.netStatus = status
            media.onStreamEvent(event, stream)
            waitFor("quality applied") { true }
        }
        // A grade event with no status gives that grade (4 gives GRADE_FOUR) and NORMAL status.
        report(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade, 4, null)
        assertEquals(AMSDKNetworkQuality.GRADE_FOUR, other.getNetworkQuality())
        assertEquals(AMSDKNetworkStatus.NORMAL, other.getNetworkStatus())
        // weak: a good grade is capped at two, a bad one kept
        report(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, 5, "WEAK")
        // A weak report with grade 5 is capped to GRADE_TWO.
        assertEquals(AMSDKNetworkQuality.GRADE_TWO, other.getNetworkQuality())
        assertEquals(AMSDKNetworkStatus.WEAK, other.getNetworkStatus())
        // A weak grade of 1 is already below the cap, so it stays GRADE_ONE.
        report(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, 1, "WEAK")
        assertEquals(AMSDKNetworkQuality.GRADE_ONE, other.getNetworkQuality())
        // normal: a bad grade is raised to the default
        report(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, 1, "NORMAL")
        // A NORMAL status lifts grade 1 to GRADE_THREE.
        assertEquals(AMSDKNetworkQuality.GRADE_THREE, other.getNetworkQuality())
        // DISCONNECTED overrides the grade: 4 becomes GRADE_ZERO with status DISCONNECT.
        report(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, 4, "DISCONNECTED")
        assertEquals(AMSDKNetworkQuality.GRADE_ZERO, other.getNetworkQuality())
        assertEquals(AMSDKNetworkStatus.DISCONNECT, other.getNetworkStatus())
    }
}
