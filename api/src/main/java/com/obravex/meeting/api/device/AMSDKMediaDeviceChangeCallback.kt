package com.obravex.meeting.api.device

/**
 * Told on the main thread when the local devices of a meeting change.
 */
interface AMSDKMediaDeviceChangeCallback {

    /**
     * The media layer reported its audio devices: when the meeting connects and each time an
     * audio device is selected.
     *
     * @param selectedDevice the audio device in use
     * @param devices every audio device there is
     */
    fun onAudioDeviceChanged(selectedDevice: AMSDKMediaDevice, devices: List<AMSDKMediaDevice>)

    /**
     * A camera switch succeeded.
     *
     * @param camera the camera now in use
     */
    fun onCameraChanged(camera: AMSDKMediaDevice)
}
