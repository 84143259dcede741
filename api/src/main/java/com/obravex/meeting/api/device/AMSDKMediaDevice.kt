/*
 * Describes one local device by its kind, name and index; as a data class, two devices with equal
 * fields are equal.
 */
package com.obravex.meeting.api.device

/**
 * A local device: an audio route (its output and the microphone that goes with it) or a camera.
 *
 * @param type the kind of device
 * @param name for audio, the media layer's name of the route (SPEAKER_PHONE, EARPIECE,
 * WIRED_HEADSET, BLUETOOTH); for a camera, "camera" and its index
 * @param index the camera's index in the media layer, -1 for audio
 */
data class AMSDKMediaDevice(val type: Type, val name: String, val index: Int = -1) {

    /**
     * Audio devices are mapped back to media-layer routes by name alone, so their index plays no
     * part.
     */
    enum class Type {
        AUDIO,
        CAMERA
    }
}
