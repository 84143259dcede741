package com.obravex.meeting.api.device

import android.content.Context

abstract class AMSDKDeviceManager {

    abstract fun getExistDeviceList(): List<AMSDKMediaDevice>

    abstract fun enableAudio(enable: Boolean)

    abstract fun enableCamera(enable: Boolean)

    /**
     * 开启或关闭扬声器
     *
     * @param enable
     */
    abstract fun enableSpeaker(enable: Boolean)

    abstract fun isSpeakerEnabled(): Boolean


    abstract fun switchCamera()

    abstract fun switchCamera(facing: AMSDKCameraDeviceFacing)


    abstract fun startPlayPath(filePath: String)

    abstract fun changeAudioInputDevice(device: AMSDKMediaDevice)

    abstract fun changeAudioOutputDevice(device: AMSDKMediaDevice)


    /**
     * 设备状态改变回调接口
     *
     * @param callback
     */
    abstract fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    /**
     * 移除设备状态改变回调
     *
     * @param callback
     */
    abstract fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    companion object {
        private var deviceManager: AMSDKDeviceManager? = null

        /**
         * 获取 Device 设备管理器
         *
         * @return AMSDKDeviceManager
         */
        @JvmStatic
        @Synchronized
        fun getManager(context: Context?): AMSDKDeviceManager {
            // Lazily builds the single instance by reflection, under the class lock from
            // @Synchronized. The named class needs a public constructor taking Context; otherwise
            // the reflective lookup throws, nothing is cached, and the next call tries again.
            deviceManager = if (null == deviceManager) {
                val deviceManagerClass =
                    Class.forName("com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl")
                deviceManagerClass.getConstructor(Context::class.java).newInstance(context) as AMSDKDeviceManager
            } else {
                // Once an instance exists it is returned as is, and the context passed on later
                // calls is ignored.
                return deviceManager!!
            }
            return deviceManager!!
        }
    }
}
