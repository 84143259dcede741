/*
 * Declares the device-control contract for meetings: audio routing, camera switching and toggling,
 * speaker and microphone, the device list, and change callbacks. Callers get an instance only
 * through getManager, which builds the implementation by reflection on first use and returns that
 * same instance afterwards.
 */
package com.obravex.meeting.api.device

import android.content.Context

/**
 *
 * 管理设备管理器，本类不能直接使用，需要使用具体业务的设备管理器获取实例
 */
abstract class AMSDKDeviceManager {

    /**
     * 修改音频输出设备
     *
     * @param device
     */
    abstract fun changeAudioOutputDevice(device: AMSDKMediaDevice)

    /**
     * 修改音频输入设备
     *
     * @param device
     */
    abstract fun changeAudioInputDevice(device: AMSDKMediaDevice)

    abstract fun startPlayPath(filePath: String)

    /**
     * 摄像头切换
     *
     * @param facing
     */
    abstract fun switchCamera(facing: AMSDKCameraDeviceFacing)

    /**
     * 摄像头切换
     */
    abstract fun switchCamera()

    /**
     * 扬声器开关
     *
     * @param enable
     */
    abstract fun enableSpeaker(enable: Boolean)

    /**
     * 扬声器是否打开
     */
    abstract fun isSpeakerEnabled(): Boolean

    /**
     * 摄像头开关
     *
     * @param enable
     */
    abstract fun enableCamera(enable: Boolean)

    /**
     * 麦克风开关
     *
     * @param enable
     */
    abstract fun enableAudio(enable: Boolean)

    abstract fun getExistDeviceList(): List<AMSDKMediaDevice>

    abstract fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    abstract fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    companion object {
        // Volatile so a value written under the lock is seen by the unlocked null check in
        // getManager.
        @Volatile
        private var deviceManager: AMSDKDeviceManager? = null

        /**
         * 获取实例(懒加载保证单例)
         *
         * @param context
         */
        @Synchronized
        @JvmStatic
        fun getManager(context: Context?): AMSDKDeviceManager {
            if (deviceManager == null) {
                // The method is already @Synchronized on the companion, so this block adds a
                // second lock on the class object.
                synchronized(AMSDKDeviceManager::class.java) {
                    if (deviceManager == null) {
                        // Only the first call's context reaches the constructor, and a null
                        // context is passed through as-is. If loading, construction or the cast
                        // throws, the field stays null and the next call tries again.
                        deviceManager = Class.forName("com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl").
                                getConstructor(
                                        Context::class.java).newInstance(context) as AMSDKDeviceManager
                    }
                }
            }
            // Never null here, because the branch above either assigned the field or threw.
            return deviceManager!!
        }
    }
}
