package com.obravex.meeting.api.member

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.render.AMSDKVideoCanvas

/**
 * 与会成员
 */
interface AMSDKMeetingClient {
    /**
     * Only the uuid is non-null; user id and name may be null, so the uuid is the one key every
     * member is sure to have.
     */
    fun getUuid(): String
    fun getUserId(): String?
    fun getName(): String?
    fun getClientType(): AMSDKClientType

    //是否是发布者
    fun isPublisher(): Boolean

    /**
     * 是否主持人
     */
    fun isMaster(): Boolean

    /**
     * 是否正在响铃中, 等待对方处理邀请
     */
    fun isRinging(): Boolean

    /**
     * 是否是主讲人
     */
    fun isMainSpeaker(): Boolean

    /**
     * 是否在线
     *
     * @return true 在线，false 离线
     */
    fun isOnline(): Boolean

    /**
     * 是否开启了摄像头
     */
    fun isVideoOn(): Boolean

    /**
     * 是否未静音
     */
    fun isAudioOn(): Boolean

    /**
     * 是否正在说话
     */
    fun isTalking(): Boolean

    /**
     * 是否可以订阅流, 拉流的条件
     * @return
     */
    fun isStreamReady(): Boolean

    /**
     * 是否可以拉取该成员的视频流
     */
    fun isVideoStreamEnabled(): Boolean

    /**
     * 互动人员加入的时间
     *
     * @return
     */
    fun getJoinTime(): Long

    //会议成员的网络质量
    fun getNetworkQuality(): AMSDKNetworkQuality
    fun getNetworkStatus(): AMSDKNetworkStatus

    /**
     * 禁言禁音
     *
     * @param mute     静音开关
     * @param callback 回调
     */
    fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 禁止视频推流（即，使成为/取消音频会议成员）
     *
     * @param mute     静音开关
     * @param callback 回调
     */
    fun muteVideo(mute: Boolean, callback: AMSDKActionCallBack?)

    fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 呼叫来电
     * @param type 打开的设备类型
     * @param callback 回调
     */
    fun call(type: AMSDKCallType, callback: AMSDKActionCallBack?)

    /**
     * 踢人操作
     *
     * @param callback 回调
     */
    fun hangup(callback: AMSDKActionCallBack?)

    /**
     * 添加视图到渲染队列并占位
     *
     * @param canvas 视频实体
     */
    fun addRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * 从渲染队列中移除视图
     *
     * @param canvas 视频实体
     */
    fun removeRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * 移除所有视图
     */
    fun removeAllRenderView()

    /**
     * 获取属性
     *
     * @param key 属性
     * @return 属性对应的值
     */
    fun getAttribute(key: String): String?

    /**
     * 设置成员需要扩展的信息
     *
     * @param data 扩展信息，需要开发者自己管理 GSON 类，AMSDK 不做任何处理
     */
    fun setExtraData(data: Any?)

    /**
     * 获取 setExtraData 设置的扩展信息。
     *
     */
    fun getExtraData(): Any?

    companion object {
        // Fallback grade shared by all members. From Java it is reached through the Companion
        // object, because it is a plain val without @JvmField.
        val DEFAULT_NETWORK_QUALITY: AMSDKNetworkQuality = AMSDKNetworkQuality.GRADE_THREE
    }
}
