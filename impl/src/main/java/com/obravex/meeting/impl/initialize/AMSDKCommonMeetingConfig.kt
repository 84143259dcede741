package com.obravex.meeting.impl.initialize

import android.content.Context
import com.obravex.mediasdk.connection.AMRTCMediaConnectionMode
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * 初始化参数
 */
class AMSDKCommonMeetingConfig(
    val context: Context,
    val meetingId: String,
    val eglBase: AMSDKEglBase,
    val defaultSpeakerOpen: Boolean,
    val supportVideo: Boolean,
    val defaultCameraOpen: Boolean,
    val enableAecDump: Boolean,
    val dataChannel: Boolean?,// 可空，能够判断有无入参
    val aecDumpFileLimitSize: Int,
    val aecDumpFilePath: String?,
    val channelType: Int,
    // 原生的配置数据
    val originalConfigs: Map<String, Any?>,
    //推流连接模式
    var connectionMode: AMRTCMediaConnectionMode,
    val loggerPrinter: AMSDKLoggerPrinter?,
    val usePre : Boolean,
    val autoAdjustAudioFocus: Boolean,
    val defaultMuteAudio: Boolean,
    val clientType: String,
    val videoBitrate: Int?,//视频推流码率
    val securityTransport: Boolean,
    val enablePermission: Boolean
)
