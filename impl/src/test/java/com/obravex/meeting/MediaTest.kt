/*
 * Checks the media side of a joined meeting: remote streams bound to render canvases, media
 * statistics and their periodic report, local audio devices and audio focus, and logging. Tests
 * make an RtcPeer publish or unpublish a stream id on the RTC signalling. They then read results
 * through getMediaStats, the recording callback, the StubMeetingServer's logged events, or private
 * fields reached by reflection. Nearly every check waits through waitFor, because SDK events
 * arrive from other threads and main-looper work must be run while polling.
 */
package com.obravex.meeting

import android.media.AudioManager
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKVideoCanvas
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Video, media statistics, local devices, logging and reporting. */
@RunWith(RobolectricTestRunner::class)
class MediaTest : MeetingTestHarness() {

    @Test
    fun remoteStreamsPlayInTheCanvasAddedBeforeThey() {
        val m = joined()
        val rtc = rtcPeer(peer().appointmentId)
        val other = onlineClient(m)
        val canvas = AMSDKVideoCanvas()
        // The canvas is added before the stream exists; the test expects the stream to pick it up
        // once it arrives.
        other.addRenderView(canvas)
        rtc.publish(PEER)
        waitFor("stream arrived") { m.cb.streamChanges.contains(PEER to true) }
        assertTrue(other.isStreamReady())
        // The SDK client exposes the stream id under the attribute "streamUuid", and it must match
        // the id the RtcPeer published.
        assertEquals(PEER, other.getAttribute("streamUuid"))
        val stream = (other as AMSDKInternalMeetingClient).getMediaStream()!!
        // Reads the stream's private playViews list by reflection; it must hold exactly the canvas
        // added earlier.
        assertEquals(listOf(canvas), stream.privateField("playViews"))

        m.manager.enableHDVideo(other, true)
        // single() fails unless there is exactly one receiveVideo entry, and after enableHDVideo
        // its hd flag reads as the string "true".
        val video = stats(m).stats!!.entries("video", "receiveVideo").single()
        assertEquals("true", video.getString("hd"))

        other.removeRenderView(canvas)
        // Removing the only canvas must leave playViews empty.
        assertEquals(emptyList<Any>(), stream.privateField("playViews"))
        rtc.unpublish(PEER)
        waitFor("stream left") { !other.isStreamReady() }
    }

    @Test
    fun mediaStatsHaveAudioVideoAndBandwidthAndAreReported() {
        val m = joined()
        rtcPeer(peer().appointmentId).publish(PEER)
        waitFor("stream arrived") { m.cb.streamChanges.contains(PEER to true) }
        val stats = stats(m).stats!!
        // With one remote stream, there is exactly one sending audio entry, one receiving audio
        // entry and one receiving video entry.
        assertEquals(1, stats.entries("audio", "sendAudio").size)
        assertEquals(1, stats.entries("audio", "receiveAudio").size)
        assertEquals(1, stats.entries("video", "receiveVideo").size)
        assertTrue(stats["VideoBwe"] is JSONObject)
        // Nothing in the test asks for this report; the wait relies on the SDK sending mediaStatus
        // to the log service on its own.
        waitFor("periodic mediaStatus report") { server.loggedEvents.any { it.value == "mediaStatus" } }

        m.manager.leaveMeeting()
        // After leaving, getMediaStats must call onFailed; stats() returns as soon as failed is
        // set.
        assertTrue("nothing to report after leaving", stats(m).failed)
    }

    @Test
    fun localDevicesFollowTheAppsCalls() {
        val aecDump = File(app.cacheDir, "aec/dump.aecdump")
        // Turns the AEC dump on with a 64 000 size limit and a path in the cache directory; the
        // file is checked at the end of the test.
        val m = joined(builder().setEnableAecDump(true, 64_000, aecDump.path).build())
        val devices = AMSDKDeviceManager.getManager(app)
        val selected = CopyOnWriteArrayList<String>()
        val callback = object : AMSDKMediaDeviceChangeCallback {
            override fun onAudioDeviceChanged(selectedDevice: AMSDKMediaDevice, devices: List<AMSDKMediaDevice>) {
                selected.add(selectedDevice.name)
            }
            override fun onCameraChanged(camera: AMSDKMediaDevice) {}
        }
        devices.addMediaDeviceChangeCallBack(callback)
        try {
            devices.enableSpeaker(false)
            // lastOrNull reads only the most recent selection, so an earlier EARPIECE callback
            // cannot satisfy a later wait.
            waitFor("earpiece selected") { selected.lastOrNull() == "EARPIECE" }
            assertFalse(devices.isSpeakerEnabled())
            devices.enableSpeaker(true)
            waitFor("speaker selected") { selected.lastOrNull() == "SPEAKER_PHONE" }
            assertTrue(devices.isSpeakerEnabled())
            assertTrue(devices.getExistDeviceList().any { it.name == "EARPIECE" })

            devices.enableAudio(false)
            // sendAudioEnabled reads fresh media stats, so this checks the media layer's send
            // flag, not just the device manager's own state.
            assertEquals("false", sendAudioEnabled(m))
            devices.enableAudio(true)
            assertEquals("true", sendAudioEnabled(m))

            // audio focus, as Android hands it: a transient loss silences the microphone, the gain restores it
            val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
            assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType)
            focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            assertEquals("false", sendAudioEnabled(m))
            focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            assertEquals("true", sendAudioEnabled(m))

            // The dump file gets content only while audio runs, so the test waits until its length
            // is above zero.
            waitFor("aec dump written") { aecDump.length() > 0 }
        } finally {
            // Removes the callback whether or not an assertion failed, so it does not stay
            // registered after this test.
            devices.removeMediaDeviceChangeCallBack(callback)
        }
    }

    @Test
    fun logsReachTheAppsPrinterAndEventsTheLogService() {
        val printed = CopyOnWriteArrayList<String>()
        val printer = object : AMSDKLoggerPrinter {
            override fun printInfo(tag: String, msg: String) { printed.add("$tag $msg") }
            override fun printDebug(tag: String, msg: String) { printed.add("$tag $msg") }
            override fun printWarn(tag: String, msg: String) { printed.add("$tag $msg") }
            override fun printError(tag: String, msg: String, throwable: Throwable?) { printed.add("$tag $msg") }
            override fun event(module: String, event: String, params: Map<String, String>?) {}
        }
        joined(builder().setLoggerPrinter(printer).build())
        // The printer here stores "$tag $msg", so SDK logs appear with the tag AMSDKMeetingManager
        // followed by a space.
        assertTrue("SDK log", printed.any { it.startsWith("AMSDKMeetingManager ") })
        // the media layer logs through the SDK to the same printer
        val sound = File(app.cacheDir, "ring.pcm").apply { writeBytes(ByteArray(16)) }
        AMSDKDeviceManager.getManager(app).startPlayPath(sound.path)
        waitFor("media log") { printed.any { it.startsWith("AMRTCMediaConnection play ") } }
        // monitor events go to the log service named in the register answer
        waitFor("enterRoom reported") {
            // The enterRoom event must carry the app id that builder() set, under clientAppId.
            server.loggedEvents.any { it.value == "enterRoom" && it.params["clientAppId"] == APP_ID }
        }
        // each answer is closed, so its connection goes back to the pool
        waitFor("log service connection released", 5_000) {
            // A count above zero means at least one connection of the client held by
            // AMSDKInstanceHolder went back to its pool; the wait gives up after 5 seconds.
            AMSDKInstanceHolder.getSlsClient().connectionPool().idleConnectionCount() > 0
        }
    }
}
