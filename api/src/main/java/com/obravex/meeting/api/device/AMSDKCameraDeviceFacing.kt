/*
 * switchCamera(facing) maps BACK to camera index 0 and FRONT to index 1.
 */
package com.obravex.meeting.api.device

/**
 * Which way a camera faces, for AMSDKDeviceManager.switchCamera(facing).
 */
enum class AMSDKCameraDeviceFacing {
    FRONT,
    BACK
}
