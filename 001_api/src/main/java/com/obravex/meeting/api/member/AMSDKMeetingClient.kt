package com.obravex.meeting.api.member

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.render.AMSDKVideoCanvas

/**
 * Client state is read-only here: every property is a val, and changes go through methods such as
 * muteAudio, muteVideo and enableVideo.
 */
interface AMSDKMeetingClient {
    val isStreamReady: Boolean

    /**
     * @return 业务层入会的唯一id
     */
    fun getUuid(): String

    /**
     * Typed Any?, so any object or null can be attached. getExtraData returns the same type, so
     * callers must cast.
     */
    fun setExtraData(data: Any?)

    fun getExtraData(): Any?

    /**
     * @return 用户Id, 如果未知则返回null
     */
    fun getUserId(): String?

    /**
     * @return 用户名称
     */
    val name: String?

    /**
     * @return 候选人类型
     */
    val clientType: AMSDKClientType

    /**
     * @return 是否为发布着
     */
    val isPublisher: Boolean

    /**
     * @return 是否为主办方
     */
    val isMaster: Boolean

    /**
     * @return 是否在通话中
     */
    val isRinging: Boolean

    fun isMainSpeaker(): Boolean

    val isOnline: Boolean
    val isVideoOn: Boolean
    val isAudioOn: Boolean
    val isTalking: Boolean

    val isVideoStreamEnabled: Boolean

    /**
     * @return 入会时间(毫秒)
     */
    val joinTime: Long

    /**
     * 获取网络质量，最大值为1，最小值为6
     */
    val networkQuality: AMSDKNetworkQuality

    fun getNetworkStatus(): AMSDKNetworkStatus


    /**
     *
     * 设置本地静音,静音后不会向服务器发送音频数据
     *
     * @param mute 是否静音
     */
    fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 设置本地屏蔽本地视频的发送,屏蔽后不会向服务器发送视频数据
     *
     * @param mute 是否屏蔽
     */
    fun muteVideo(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 开启/关闭摄像头(摄像头打开/关闭不会产生取消/手动关闭摄像头的变更)
     *
     * @param enable 是否打开
     */
    fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?)

    /**
     * Callbacks for call and hangup are nullable, so null may be passed when the outcome is not
     * needed.
     */
    fun call(type: AMSDKCallType, callback: AMSDKActionCallBack?)

    fun hangup(callback: AMSDKActionCallBack?)

    /**
     * 为候选人视频或辅流添加视图
     *
     * @param canvas 渲染画布
     */
    fun addRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * 移除视图
     *
     * @param canvas 增加时传入的渲染画布
     */
    fun removeRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * 移除所有渲染视图
     */
    fun removeAllRenderView()

    /**
     * 获取属性
     *
     * @param key 属性key

     * @return string
     */
    fun getAttribute(key: String): String?

    companion object {
        // Readable without an instance as AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY, and set to
        // the GRADE_THREE level.
        val DEFAULT_NETWORK_QUALITY = AMSDKNetworkQuality.GRADE_THREE
    }
}
