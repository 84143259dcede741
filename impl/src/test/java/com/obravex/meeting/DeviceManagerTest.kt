/*
 * Robolectric tests of AMSDKDeviceManager while a meeting is joined through MeetingTestHarness,
 * with two shadow cameras registered. Each test registers Recorder callbacks, then triggers a
 * speaker switch, a camera switch or a screen broadcast. It polls with waitFor until the expected
 * state and callbacks appear, then asserts, and removes its callbacks at the end.
 */
package com.obravex.meeting

import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.obravex.meeting.api.device.AMSDKCameraDeviceFacing
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.concurrent.CopyOnWriteArrayList

/** Issue 5: AMSDKDeviceManager in a joined meeting. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest : MeetingTestHarness() {
    private lateinit var meeting: AMSDKMeetingManagerImpl
    /**
     * A getter, so each use fetches the manager for app again.
     */
    private val devices get() = AMSDKDeviceManager.getManager(app)

    private class Recorder : AMSDKMediaDeviceChangeCallback {
        // Copy-on-write lists give waitFor a stable snapshot even if a callback adds an entry
        // during the read.
        val audio = CopyOnWriteArrayList<AMSDKMediaDevice>()
        val cameras = CopyOnWriteArrayList<AMSDKMediaDevice>()
        override fun onAudioDeviceChanged(selectedDevice: AMSDKMediaDevice, devices: List<AMSDKMediaDevice>) {
            audio.add(selectedDevice)
        }
        override fun onCameraChanged(camera: AMSDKMediaDevice) { cameras.add(camera) }
    }

    @Before
    fun joinWithTwoCameras() {
        // Two cameras with ids "0" and "1" give switchCamera a second index to move to.
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        // a cold first join may take longer than joined() waits
        meeting = join().also { m -> waitFor("meeting joined", 30_000) { m.cb.joined > 0 } }.manager as AMSDKMeetingManagerImpl
    }

    @Test
    fun speakerSwitchReachesIsSpeakerEnabledAndRegisteredCallbacksOnly() {
        val kept = Recorder()
        val removed = Recorder()
        devices.addMediaDeviceChangeCallBack(kept)
        devices.addMediaDeviceChangeCallBack(removed)
        devices.removeMediaDeviceChangeCallBack(removed)
        assertTrue(devices.isSpeakerEnabled())

        devices.enableSpeaker(false)
        waitFor("speaker off") { !devices.isSpeakerEnabled() && kept.audio.isNotEmpty() }
        assertEquals(AMSDKMediaDevice(AMSDKMediaDevice.Type.AUDIO, "EARPIECE"), kept.audio.last())
        devices.enableSpeaker(true)
        // Size 2 makes sure the second callback has arrived, so last() comes from this switch.
        waitFor("speaker on") { devices.isSpeakerEnabled() && kept.audio.size == 2 }
        assertEquals("SPEAKER_PHONE", kept.audio.last().name)
        assertTrue(removed.audio.isEmpty())
        devices.removeMediaDeviceChangeCallBack(kept)
    }

    @Test
    fun cameraSwitchReportsItsNewIndex() {
        val recorder = Recorder()
        devices.addMediaDeviceChangeCallBack(recorder)
        devices.switchCamera(AMSDKCameraDeviceFacing.FRONT)
        waitFor("front camera") { recorder.cameras.size == 1 }
        assertEquals(1, recorder.cameras[0].index)
        assertEquals(1, meeting.getCurrentInputCameraIndex())
        devices.switchCamera()
        waitFor("next camera") { recorder.cameras.size == 2 }
        assertEquals(0, recorder.cameras[1].index)
        devices.removeMediaDeviceChangeCallBack(recorder)
    }

    @Test
    fun screenOffStopsTheCameraAndScreenOnRestartsIt() {
        waitFor("camera open") { meeting.isCameraOpen() }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The broadcast is delivered through the paused main looper, so the looper is idled before
        // each assert.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(meeting.isCameraOpen())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(meeting.isCameraOpen())
    }
}
