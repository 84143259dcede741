/*
 * Turns the public device calls into calls on whichever meeting manager AMSDKInstanceHolder holds
 * at that moment, so every call does nothing when there is none. Device news flows the other way:
 * the meeting manager feeds audioEvents with the media layer's audio reports, and
 * switchCameraCallBack receives the outcomes of camera switches. Both are mapped to
 * AMSDKMediaDevice and fanned out to the registered callbacks. The last audio report is cached for
 * getExistDeviceList. A screen on/off receiver, active between startAutoCameraStatusHandle and
 * stopAutoCameraStatusHandle, closes an open camera when the screen goes off and reopens it when
 * the screen comes on.
 */
package com.obravex.meeting.impl.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.device.AMSDKCameraDeviceFacing
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Works on the devices of the current meeting manager's meeting. With no meeting manager the calls
 * do nothing and no callback is told anything.
 */
class AMSDKDeviceManagerImpl(context: Context?) : AMSDKDeviceManager() {

    // The manager is a process-wide singleton, so it holds the application context. getManager
    // may be given none (a meeting that never initialized leaves through it): the screen receiver
    // then goes on the meeting's context.
    private val context: Context? = context?.applicationContext ?: context
    /**
     * The context the receiver was registered on, kept so that unregistering goes through the same
     * one.
     */
    private var receiverContext: Context? = null
    /**
     * Copy-on-write, so each notice iterates a snapshot and a callback may add or remove callbacks
     * while being told; a callback added twice is kept once.
     */
    private val deviceChangeCallbacks = CopyOnWriteArraySet<AMSDKMediaDeviceChangeCallback>()
    /**
     * Replaced whole on each report, never edited in place, so a reader never sees a half-built
     * list.
     */
    private var audioDevices: List<AMSDKMediaDevice> = emptyList()
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Set only when screen-off closed a camera that was open, so screen-on never starts a camera
     * the user had turned off.
     */
    private var cameraStoppedByScreenOff = false

    /**
     * Looked up on every access instead of being held, so calls follow the current manager and
     * stop having any effect once none is held.
     */
    private val meetingManager: AMSDKMeetingManagerImpl?
        get() = AMSDKInstanceHolder.getMeetingManager()

    /**
     * The meeting manager registers this on its media connection's audio manager while a meeting
     * runs. Reports arrive on the main thread.
     */
    val audioEvents = object : AMRTCAudioManager.AudioManagerEvents {
        override fun onAudioDeviceChanged(
            selectedAudioDevice: AMRTCAudioManager.AudioDevice,
            availableAudioDevices: Set<AMRTCAudioManager.AudioDevice>
        ) {
            AMSDKLogger.debug(LOG_TAG, "onAudioDeviceChanged $selectedAudioDevice $availableAudioDevices")
            val devices = availableAudioDevices.map { toMediaDevice(it) }
            // The cache is updated before the callbacks run, so a callback that calls
            // getExistDeviceList already sees the new list.
            audioDevices = devices
            val selected = toMediaDevice(selectedAudioDevice)
            deviceChangeCallbacks.forEach { it.onAudioDeviceChanged(selected, devices) }
        }
    }

    private val switchCameraCallBack = object : AMRTCMediaFactory.SwitchDeviceCallBack {
        override fun onDeviceSwitchCompleted(isSuccess: Boolean, index: Int, msg: String) {
            // A failed switch is only logged; callbacks hear of successful switches only.
            if (!isSuccess) {
                AMSDKLogger.warn(LOG_TAG, "switch camera failed: $msg")
                return
            }
            // The name is derived from the index the media layer reports, e.g. index 1 gives
            // "camera 1".
            val camera = AMSDKMediaDevice(AMSDKMediaDevice.Type.CAMERA, "camera $index", index)
            deviceChangeCallbacks.forEach { it.onCameraChanged(camera) }
        }
    }

    /**
     * An audio route carries its output and its microphone together, so this selects the route.
     */
    override fun changeAudioOutputDevice(device: AMSDKMediaDevice) {
        // A camera device, or an audio name with no matching route, maps to null and nothing is
        // changed.
        toAudioDevice(device)?.let { meetingManager?.changeAudioOutput(it) }
    }

    override fun changeAudioInputDevice(device: AMSDKMediaDevice) {
        toAudioDevice(device)?.let { meetingManager?.changeAudioOutput(it) }
    }

    override fun startPlayPath(filePath: String) {
        meetingManager?.startPlayAudio(filePath)
    }

    /**
     * The media layer numbers cameras as Android does: 0 faces back, 1 faces front.
     */
    override fun switchCamera(facing: AMSDKCameraDeviceFacing) {
        val index = when (facing) {
            AMSDKCameraDeviceFacing.BACK -> 0
            AMSDKCameraDeviceFacing.FRONT -> 1
        }
        meetingManager?.switchCamera(index, switchCameraCallBack)
    }

    override fun switchCamera() {
        // The media layer picks the target camera; a success is reported through the same
        // callback, with the index it chose.
        meetingManager?.switchCamera(switchCameraCallBack)
    }

    override fun enableSpeaker(enable: Boolean) {
        // Turning the speaker off always selects EARPIECE, whatever other routes exist.
        meetingManager?.changeAudioOutput(
            if (enable) AMRTCAudioManager.AudioDevice.SPEAKER_PHONE else AMRTCAudioManager.AudioDevice.EARPIECE
        )
    }

    override fun isSpeakerEnabled(): Boolean {
        // False when no meeting manager is held.
        return meetingManager?.isSpeakerEnabled() ?: false
    }

    override fun enableCamera(enable: Boolean) {
        if (enable) {
            meetingManager?.startCamera()
        } else {
            meetingManager?.stopCamera()
        }
    }

    override fun enableAudio(enable: Boolean) {
        if (enable) {
            meetingManager?.unmuteAudio()
        } else {
            meetingManager?.muteAudio()
        }
    }

    /**
     * The audio devices the media layer reported last, while a meeting is joining or joined.
     */
    override fun getExistDeviceList(): List<AMSDKMediaDevice> {
        // A null status (no manager) falls to the else branch, so the list is empty, not the last
        // meeting's cached one.
        return when (meetingManager?.getStatus()) {
            AMSDKMeetingStatus.STATUS_JOINING,
            AMSDKMeetingStatus.STATUS_JOINED,
            AMSDKMeetingStatus.STATUS_REJOINING -> audioDevices
            else -> emptyList()
        }
    }

    override fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback) {
        deviceChangeCallbacks.add(callback)
    }

    override fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback) {
        deviceChangeCallbacks.remove(callback)
    }

    /**
     * Until stopAutoCameraStatusHandle(), the camera is stopped when the screen goes off and
     * started again when it comes back on, if it was open. A second call changes nothing. Start and
     * stop are synchronized: two leaves can run at once (the app's and the server's end of meeting).
     */
    @Synchronized
    fun startAutoCameraStatusHandle() {
        // Guards against registering a second receiver; the flag check and the registration run
        // under the same lock.
        if (screenReceiver != null) {
            return
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The manager is looked up when a broadcast arrives, so a screen event with no
                // meeting running does nothing.
                val manager = meetingManager ?: return
                when (intent?.action) {
                    // Only an open camera is stopped, and only then is the flag set; a closed
                    // camera stays unmarked.
                    Intent.ACTION_SCREEN_OFF -> if (manager.isCameraOpen()) {
                        cameraStoppedByScreenOff = true
                        manager.stopCamera()
                    }
                    // The camera is restarted only if screen-off stopped it, and the flag is
                    // cleared first, so a second screen-on does nothing.
                    Intent.ACTION_SCREEN_ON -> if (cameraStoppedByScreenOff) {
                        cameraStoppedByScreenOff = false
                        manager.startCamera()
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        // Falls back to the meeting's app context; with no context at all it returns before
        // storing the receiver, so nothing is registered and a later call tries again.
        val receiverContext = context ?: meetingManager?.meetingConfigs?.appContext ?: return
        receiverContext.registerReceiver(receiver, filter)
        // The fields are set only after registerReceiver returns, so stop never unregisters a
        // receiver that was never registered.
        this.receiverContext = receiverContext
        screenReceiver = receiver
    }

    @Synchronized
    fun stopAutoCameraStatusHandle() {
        // Does nothing when no receiver is stored, so a stop without a start, or a second stop, is
        // harmless.
        screenReceiver?.let { receiverContext?.unregisterReceiver(it) }
        screenReceiver = null
        // Cleared so that a screen-on after a later start cannot restart a camera that an earlier
        // session stopped.
        cameraStoppedByScreenOff = false
    }

    private fun toMediaDevice(device: AMRTCAudioManager.AudioDevice): AMSDKMediaDevice {
        // The name is the route's enum constant name, e.g. SPEAKER_PHONE, and the index stays at
        // the -1 default.
        return AMSDKMediaDevice(AMSDKMediaDevice.Type.AUDIO, device.name)
    }

    private fun toAudioDevice(device: AMSDKMediaDevice): AMRTCAudioManager.AudioDevice? {
        if (device.type != AMSDKMediaDevice.Type.AUDIO) {
            return null
        }
        // The reverse of toMediaDevice, matched by name; an unknown name gives null.
        return AMRTCAudioManager.AudioDevice.values().firstOrNull { it.name == device.name }
    }

    companion object {
        private const val LOG_TAG = "AMSDKDeviceManager"
    }
}
