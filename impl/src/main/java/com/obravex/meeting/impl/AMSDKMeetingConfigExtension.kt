/*
 * Collects the constant key names for extended meeting config parameters, plus one default client
 * type string. The object has no behavior, so anything reading or writing these entries must use
 * the exact strings defined here.
 */
package com.obravex.meeting.impl

/**
 * 扩展Config参数
 */
object AMSDKMeetingConfigExtension {

    /**
     * "memberType"
     */
    const val KEY_MEMBER_TYPE = "memberType"

    /**
     * "networkClient"
     */
    const val KEY_NETWORK_CLIENT = "networkClient"

    /**
     * 预约会议id
     */
    const val KEY_APPOINTMENT_ID = "appointmentId"

    /**
     * 是否是mcu模式
     */
    const val KEY_IS_MCU = "isMcu"

    /**
     * 会议类型
     */
    const val KEY_CHANNEL_TYPE = "channelType"

    /**
     * 入会自定义参数
     */
    const val KEY_BIZ_PARAMS = "bizParams"

    /**
     * 是否开启datachannel
     */
    const val KEY_DATA_CHANNEL = "dataChannelEnabled"

    /**
     * 连接模式
     */
    const val KEY_CONNECTION_MODE = "connectionMode"

    /**
     * 是否使用预览
     */
    const val KEY_USE_PRE = "usePre"

    /**
     * 是否需要SDK 内部处理AudioFocus
     */
    const val KEY_AUTO_ADJUST_AUDIO_FOCUS = "autoAdjustAudioFocus"

    /**
     * 视频最大码率
     */
    const val KEY_VIDEO_BITRATE = "videoBitrate"

    /**
     * Unlike the KEY_ constants above, this is a value rather than a key name, and it carries no
     * doc comment of its own.
     */
    const val DEFAULT_CLIENT_TYPE = "Android_mediaSDK"
}
