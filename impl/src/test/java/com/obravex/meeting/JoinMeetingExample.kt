/*
 * Runs one full client session against a local server. It grants permissions, builds an
 * AMSDKMeetingConfig from system properties, joins, waits for another member, mutes its own
 * microphone and leaves, printing every callback. Each wait goes through runMainLoop, which
 * advances Robolectric's main looper in step with real time and polls a condition, so main-thread
 * work posted by the SDK runs while the test waits. The finished flag is set by onMeetingFinish or
 * onError and ends each wait early.
 */
package com.obravex.meeting

import android.Manifest
import android.os.Looper
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README example: an app that joins a meeting of the running stand-in server as an outside
 * member, prints what happens, mutes its own microphone and leaves. Settings come from
 * -Dexample.port, .meeting, .member, .user, .token (and .wait: seconds to wait for another member).
 */
@RunWith(RobolectricTestRunner::class)
class JoinMeetingExample {

    /**
     * Prints one line per member with its name, uuid and each status flag; self is isPublisher.
     */
    private fun describe(c: AMSDKMeetingClient) = "${c.getName()} (${c.getUuid()}) online=${c.isOnline()} " +
            "audio=${c.isAudioOn()} video=${c.isVideoOn()} talking=${c.isTalking()} master=${c.isMaster()} " +
            "self=${c.isPublisher()}"

    /** When the main thread's clock last caught up with real time. */
    private var mainClockAt = System.currentTimeMillis()

    /**
     * Runs the app's main thread until done() holds or the seconds pass; its clock moves with real
     * time, so delayed work runs when it is due, as on a device.
     */
    private fun runMainLoop(seconds: Long, done: () -> Boolean) {
        // The deadline is in real time, and done() is checked before each step, so the loop ends
        // as soon as it holds.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            // Advances the main looper by the real time since the last step, for example 50 ms
            // after a 50 ms sleep, and runs every task that fell due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - mainClockAt))
            mainClockAt = now
            // Gives background threads real time to make progress between looper steps.
            Thread.sleep(50)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Each setting has a default, for example member u1, meeting m1 and port 8090.
        val member = System.getProperty("example.member", "u1")
        // the app's user grants the camera and the microphone
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        val config = AMSDKMeetingConfig.Builder(app, System.getProperty("example.meeting", "m1"))
            .setMemberUuid(member)
            .setUserId(System.getProperty("example.user", "user1"))
            .setMeetingToken(System.getProperty("example.token", "t1"))
            .setMeetingDomain("127.0.0.1:" + System.getProperty("example.port", "8090"))
            .setAppId("example-app")
            .setSecurityTransport(false)
            .setEglBase(AMSDKEglBase())
            .build()

        var finished = false
        val manager = AMSDKMeetingManager.create()
        manager.joinMeeting(config, object : AMSDKMeetingCallBack {
            override fun onMeetingStatusChange(status: AMSDKMeetingStatus) = println("meeting status: $status")
            override fun onMeetingJoined() = println("joined")
            override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
                println("members ($event):")
                list.forEach { println("  " + describe(it)) }
            }
            override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) =
                println("member $event: " + describe(client))
            override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) =
                println("stream of ${client.getName()} active=$streamActive")
            override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
                println("meeting finished: $code $reason"); finished = true
            }
            override fun onChannelMessage(msg: String) = println("channel message: $msg")
            override fun onError(code: AMSDKErrorCode, reason: String?) {
                println("error: $code $reason"); finished = true
            }
        })
        // Allows up to 15 seconds to reach STATUS_JOINED; a finish or an error ends the wait
        // early.
        runMainLoop(15) { finished || manager.getStatus() == AMSDKMeetingStatus.STATUS_JOINED }
        // If the status is anything other than joined after the wait, the example stops without
        // leaving.
        if (manager.getStatus() != AMSDKMeetingStatus.STATUS_JOINED) {
            println("could not join, status ${manager.getStatus()}")
            return
        }
        // the first member waits a while for another one
        runMainLoop(System.getProperty("example.wait", "60").toLong()) {
            finished || manager.getOnlineClients().size > 1
        }

        // Stays null until the mute callback reports, then holds "done" or the failure text.
        var muted: String? = null
        manager.getPublisherClient()?.muteAudio(true, object : AMSDKActionCallBack {
            override fun onSuccess() { muted = "done" }
            override fun onFailed(errorMsg: String?) { muted = "failed: $errorMsg" }
        })
        runMainLoop(10) { muted != null }
        println("mute own microphone: $muted")
        // Keeps the main loop running for two more seconds unless the meeting finishes.
        runMainLoop(2) { finished }

        manager.leaveMeeting()
        // Allows up to 5 seconds for onMeetingFinish after leaving.
        runMainLoop(5) { finished }
    }
}
