/*
 * Feeds user and device messages straight into a standalone AMSDKMemberManager and checks its
 * client lists and the status events its listener receives. A real meeting is joined alongside so
 * that a kick of self has a meeting to end. Setup replays a snapshot: INIT with three users,
 * online devices for SELF and "a", then INIT_NOTIFY. Each step runs the pending main-looper work
 * before asserting, so state changes and listener calls have landed when they are checked.
 */
package com.obravex.meeting

import android.os.Looper
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKMemberManager
import com.obravex.meeting.impl.member.AMSDKUserMsg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Drives AMSDKMemberManager the way AMSDKMeetingManagerImpl does with the bridge's messages, beside
 * a joined meeting: its manager (created by AMSDKMeetingManager.create()) is the one the SDK's
 * AMSDKInstanceHolder holds, which clients and a kick of self reach.
 */
@RunWith(RobolectricTestRunner::class)
class MemberManagerTest : MeetingTestHarness() {
    /**
     * Set in setUp. Only the self-kick test reads its callbacks and status.
     */
    private lateinit var meeting: Meeting
    /**
     * Holds "uuid:event" strings from the listener. It is a thread-safe list so the listener can
     * append while the test reads.
     */
    private val statusEvents = CopyOnWriteArrayList<String>()
    /**
     * JUnit makes a new test instance for every test, so each test starts with an empty manager
     * that is separate from the meeting's own.
     */
    private val members = AMSDKMemberManager()

    private fun user(uuid: String) = AMSDKUserMsg(uuid, "name-$uuid", AMSDKMemberType.MEMBER_INNER, "normal")

    /** A device message as the bridge builds it from a status event (device type 3: no member source). */
    private fun device(type: Int, uuid: String, mute: Boolean = false, vmute: Boolean = false, talking: Boolean = false) =
        AMSDKDeviceMsg(type, 3, uuid = uuid, mute = mute, vmute = vmute, isTalking = talking, isOnline = type == AMSDKDeviceMsg.TYPE_ONLINE)

    /**
     * Under Robolectric this runs every task queued on the main looper before returning.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun joinWithSnapshot() {
        // a cold first join may take longer than joined() waits
        meeting = join().also { m -> waitFor("meeting joined", 30_000) { m.cb.joined > 0 } }
        // Marks SELF as the local member, which is why a KICK for SELF ends the meeting while a
        // KICK for "a" only takes it offline.
        members.setMyId(SELF)
        members.addStateChangeListener(object : AMSDKClientStatusChangeListener {
            override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {}
            override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
                statusEvents.add("${client.getUuid()}:$event")
            }
        })
        // snapshot (event 22): user message INIT, then the online members' devices with isInit
        members.onUsersMsg(AMSDKUserMsg.INIT, listOf(user(SELF), user("a"), user("b")))
        // Only SELF and "a" get an online device, so after the snapshot "b" is known but offline.
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_ONLINE, SELF), null, false)
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_ONLINE, "a"), null, false)
        members.onUsersMsg(AMSDKUserMsg.INIT_NOTIFY, emptyList())
        idle()
    }

    @Test
    fun snapshotThenOnlineDevicesGiveTheOnlineList() {
        assertEquals(setOf(SELF, "a", "b"), members.allClients.map { it.getUuid() }.toSet())
        assertEquals(setOf(SELF, "a"), members.onlineClients.map { it.getUuid() }.toSet())
        // A live online device for "b", sent after the snapshot, adds it to the online list.
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_ONLINE, "b"), null, true)
        idle()
        assertEquals(setOf(SELF, "a", "b"), members.onlineClients.map { it.getUuid() }.toSet())
    }

    @Test
    fun deviceMessagesChangeStateAndFireTheirStatusEvent() {
        val a = members.getClient("a")!!
        statusEvents.clear()
        // A TYPE_MUTE device with mute=true turns audio off and fires STATUS_AUDIO alone.
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_MUTE, "a", mute = true), null, true)
        idle()
        assertFalse(a.isAudioOn())
        assertEquals(listOf("a:${AMSDKStatusEvent.STATUS_AUDIO}"), statusEvents.toList())

        statusEvents.clear()
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_VMUTE, "a", vmute = true), null, true)
        idle()
        assertFalse(a.isVideoStreamEnabled())
        assertEquals(listOf("a:${AMSDKStatusEvent.STATUS_VIDEO}"), statusEvents.toList())

        statusEvents.clear()
        // TYPE_MUTE with mute=false turns audio back on. The talking message follows, and the
        // events arrive in message order: audio, then talking.
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_MUTE, "a"), null, true)
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_TALKING, "a", talking = true), null, true)
        idle()
        assertTrue(a.isTalking())
        assertEquals(listOf("a:${AMSDKStatusEvent.STATUS_AUDIO}", "a:${AMSDKStatusEvent.STATUS_TALKING}"), statusEvents.toList())

        statusEvents.clear()
        members.onDeviceMsg(device(AMSDKDeviceMsg.TYPE_OFFLINE, "a"), null, true)
        idle()
        assertFalse(a.isOnline())
        assertEquals(listOf("a:${AMSDKStatusEvent.STATUS_OFFLINE}"), statusEvents.toList())
        // An offline member drops out of onlineClients, but the `a` reference taken earlier still
        // reports its state.
        assertEquals(listOf(SELF), members.onlineClients.map { it.getUuid() })
    }

    @Test
    fun kickOfAnotherMemberMakesItOffline() {
        members.onUsersMsg(AMSDKUserMsg.KICK, listOf(user("a")))
        idle()
        // A kick of another member leaves it in the client map, marked offline.
        assertFalse(members.getClient("a")!!.isOnline())
        assertEquals(listOf(SELF), members.onlineClients.map { it.getUuid() })
    }

    @Test
    fun kickOfSelfEndsTheMeetingRemovedFromMeeting() {
        members.onUsersMsg(AMSDKUserMsg.KICK, listOf(user(SELF)))
        waitFor("meeting finished") { meeting.cb.finishes.isNotEmpty() }
        // single() checks that exactly one finish was reported.
        assertEquals(AMSDKFinishCode.REMOVED_FROM_MEETING, meeting.cb.finishes.single().first)
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, meeting.manager.getStatus())
    }
}
