/*
 * Models one meeting participant, which is either a user with a list of devices, a mixed MCU feed
 * or a screen-share feed, and derives its online, audio, video and stream-ready state. Feed
 * clients read that state from the attached media stream, while user clients read it from the
 * user's device list. Device messages arrive through updateDeviceState, which dispatches by type
 * to private helpers that add, remove or change AMSDKMeetingDevice entries and keep joinTime.
 * Actions such as mute, call and hangup are passed to the meeting manager from
 * AMSDKInstanceHolder, with callbacks wrapped in AMSDKActionMainThreadCallBack. A canvas attached
 * before any stream exists is remembered and played as soon as setMediaStream supplies one.
 */
package com.obravex.meeting.impl.member

import android.text.TextUtils

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKVideoCanvas
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

/**
 * The primary constructor is private, so instances come only from the two secondary constructors
 * below, which also set uuid. isPublisher and isMcuFeed are fixed for the object's life, while
 * isScreenShare can change later through setScreenShare.
 */
class AMSDKMeetingClientImpl private constructor(user: AMSDKUser?, private val isPublisher: Boolean = false,
                                              private val isMcuFeed: Boolean = false, private var isScreenShare: Boolean = false) : AMSDKInternalMeetingClient {
    private val TAG = "AMSDKMeetingClient"

    /**
     * Stays null until a secondary constructor fills it from the user or the stream id; getUuid
     * maps null to an empty string.
     */
    internal var uuid: String? = null
    internal var user: AMSDKUser? = user

    private var isRing = false

    override fun getUuid(): String = uuid ?: ""

    override fun getUserId(): String? = user?.userId

    override fun isPublisher() = isPublisher

    override fun updateUser(user: AMSDKUser) {
        this.user = user
    }

    private var mMediaStream: AMRTCMediaStream? = null

    override fun getMediaStream(): AMRTCMediaStream? = mMediaStream

    /**
     * Calling addRenderView again with the remembered canvas lets a view attached before the
     * stream existed start playing now. If mediaStream is null, the call only records the canvas
     * again and plays nothing.
     */
    override fun setMediaStream(mediaStream: AMRTCMediaStream?) {
        AMSDKLogger.debug(TAG, "user($uuid ${getName()}, ${hashCode()}) setMediaStream null(${mediaStream == null}) lastStream null(${mMediaStream == null})")
        mMediaStream = mediaStream
        if (isVideoCanvasAttached) {
            addRenderView(videoCanvas)
        }
    }

    /**
     * When false, isVideoOn and isVideoStreamEnabled both report false, whatever the stream or
     * devices say.
     */
    private var receiveRemoteStream = true

    override fun updateReceiveRemoteStream(enable: Boolean) {
        this.receiveRemoteStream = enable
    }

    private var netStatus: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL

    override fun updateNetworkStatus(status: AMSDKNetworkStatus) {
        this.netStatus = status
    }

    override fun getUser(): AMSDKUser? = user

    /**
     * Order decides the result: a client flagged as both MCU and screen share reports TYPE_MCU.
     * Member type is consulted only for plain user clients.
     */
    override fun getClientType(): AMSDKClientType {
        return when {
            isMcuFeed -> {
                AMSDKClientType.TYPE_MCU
            }
            isScreenShare -> {
                AMSDKClientType.TYPE_SCREEN_SHARE
            }
            else -> {
                if (user?.memberType == AMSDKMemberType.MEMBER_MEETING_ROOM) {
                    AMSDKClientType.TYPE_MEETING_ROOM
                } else {
                    AMSDKClientType.TYPE_USER
                }
            }
        }
    }

    private var isMaster = false

    override fun setIsMaster(isMaster: Boolean) {
        this.isMaster = isMaster
    }

    override fun isMaster(): Boolean = isMaster

    override fun isRinging(): Boolean = isRing

    override fun setIsRing(isRing: Boolean) {
        this.isRing = isRing
    }

    override fun isOnline(): Boolean {
        return when {
            isMcuFeed || isScreenShare -> {
                // mcu and screen share only has MediaStream
                mMediaStream != null
            }
            else -> {
                // A null user or a null device list counts as zero devices, so such a user client
                // is offline.
                return (user?.deviceList?.size ?: 0) > 0
            }
        }
    }

    private var isVideoOn = true

    /**
     * The local switch and receiveRemoteStream are checked first. A user client then needs a
     * manager that supports video and at least one device without vmute. A null user or list
     * leaves the let result null, and `!= false` turns that into true, but an empty list gives
     * false. For example, devices with vmute true and false give true.
     */
    override fun isVideoOn(): Boolean {
        if (!isVideoOn) {
            return false
        }
        if (!receiveRemoteStream) {
            return false
        }
        return when {
            isScreenShare || isMcuFeed -> {
                // mcu and screen share only has MediaStream
                mMediaStream != null
            }
            else -> {
                val manager = AMSDKInstanceHolder.getMeetingManager()
                manager?.isSupportVideo() == true && receiveRemoteStream &&
                        (user?.deviceList?.let { it.find { device -> !device.vmute } != null } != false)
            }
        }
    }

    /**
     * Needs audio on and at least one talking device; a null list gives false because of `==
     * true`.
     */
    override fun isTalking(): Boolean = isAudioOn() && user?.deviceList?.let { it.find { it.isTalking } != null } == true

    override fun isAudioOn(): Boolean {
        // Unknown state counts as on: a null user or list gives true, an empty list gives false,
        // and otherwise any unmuted device gives true.
        return user?.deviceList?.let { it.find { !it.mute } != null } != false
    }

    /**
     * Unlike isVideoOn, this ignores the local isVideoOn switch and manager video support, and a
     * null user or list yields false because the comparison is `== true`.
     */
    override fun isVideoStreamEnabled() : Boolean {
        if (!receiveRemoteStream) {
            return false
        }
        return when {
            isScreenShare || isMcuFeed -> {
                // mcu and screen share only has MediaStream
                mMediaStream != null
            }
            else -> {
                user?.deviceList?.let { it.find { !it.vmute } != null } == true
            }
        }
    }

    override fun isStreamReady(): Boolean {
        return when {
            // Publishers are judged by their stream as well, not by device flags.
            isScreenShare || isMcuFeed || isPublisher -> {
                // share feed and mcu only has media stream
                AMSDKLogger.debug(TAG, "check ${getName()} isStream ready by mediaStream: null(${mMediaStream == null})")
                mMediaStream != null
            }
            else -> {
                AMSDKLogger.debug(TAG, "check ${getName()} isStream ready by deviceList:${user?.deviceList?.size ?: 0}")
                return user?.deviceList?.let { it.find { it.streamReady } != null } == true
            }
        }
    }

    private var isMainSpeaker = false

    /**
     * Zero means no join time. It is set when the device list reaches one entry, or on the first
     * online message for an MCU feed, and it is reset to zero when devices run out.
     */
    private var joinTime = 0L

    private var extraData: Any? = null

    override fun getJoinTime(): Long = joinTime
    
    override fun getRoomType(): String {
        return user?.roomType ?: "normal"
    }

    private var networkQuality: AMSDKNetworkQuality = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY

    override fun getNetworkQuality(): AMSDKNetworkQuality = networkQuality

    /**
     * The stored status is reported only while isOnline holds, so a client with no devices reads
     * as DISCONNECT whatever the last network message said.
     */
    override fun getNetworkStatus(): AMSDKNetworkStatus {
        return if (isOnline()) {
            netStatus
        } else {
            AMSDKNetworkStatus.DISCONNECT
        }
    }

    private fun getMeetingDeviceType(): String {
        // 3 is the unknown type; an MCU device (2) takes precedence over the others
        var deviceType = AMSDKMeetingDevice.DEVICE_UNKNOWN
        // Once an MCU device is seen, later non-MCU devices cannot replace it; otherwise the last
        // device wins. Trace: FREE_SWITCH, MCU, SATURN gives FREE_SWITCH, then MCU, then it stays
        // MCU. SATURN, FREE_SWITCH gives FREESWITCH. An empty list gives UNKNOWN.
        user?.deviceList?.forEach {
            AMSDKLogger.debug(TAG, "getMeetingDeviceType ${getName()} item deviceType:${it.deviceType}")
            if (deviceType == AMSDKMeetingDevice.DEVICE_UNKNOWN) {
                deviceType = it.deviceType
            } else if (it.deviceType == AMSDKMeetingDevice.DEVICE_MCU) {
                deviceType = it.deviceType
            } else if (deviceType != AMSDKMeetingDevice.DEVICE_MCU) {
                deviceType = it.deviceType
            }
        }
        AMSDKLogger.debug(TAG, "getMeetingDeviceType ${getName()} ----$deviceType")
        return when (deviceType) {
            AMSDKMeetingDevice.DEVICE_MCU -> "MCU"
            AMSDKMeetingDevice.DEVICE_FREE_SWITCH -> "FREESWITCH"
            AMSDKMeetingDevice.DEVICE_SATURN -> "SATURN"
            else -> "UNKNOWN"
        }
    }

    override fun setScreenShare(screenShare: Boolean) {
        isScreenShare = screenShare
    }

    override fun isMainSpeaker(): Boolean {
        return isMainSpeaker
    }

    override fun setMainSpeaker(mainSpeaker: Boolean) {
        isMainSpeaker = mainSpeaker
    }

    /**
     * The local flag and the manager are updated first. Publishers then mute video with the
     * inverted flag, so enable=false becomes muteVideo(true), and the callback travels through
     * that call. Other clients get onSuccess scheduled through scheduleMain even when no manager
     * exists.
     */
    override fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG,"action enableVideo ${getUserId()}  $enable")
        isVideoOn = enable
        AMSDKInstanceHolder.getMeetingManager()?.enableVideo(getUuid(), enable)

        if (isPublisher()) {
            muteVideo(!enable, callback)
        } else {
            AMSDKSchedulerUtils.scheduleMain {
                callback?.onSuccess()
            }
        }
    }

    override fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG,"action muteAudio ${getUserId()}  $mute")
        // With no manager, nothing is sent and the callback is not invoked; the same holds for
        // muteVideo, call and hangup.
        AMSDKInstanceHolder.getMeetingManager()?.muteAudio(this, mute, getMainThreadActionCallBack(callback))
    }

    override fun muteVideo(mute: Boolean, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG,"action muteVideo ${getUserId()}  $mute")
        AMSDKInstanceHolder.getMeetingManager()?.muteVideo(this, mute, getMainThreadActionCallBack(callback))
    }

    override fun call(type: AMSDKCallType, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG,"action call ${getUserId()} ")
        AMSDKInstanceHolder.getMeetingManager()?.call(this, type, getMainThreadActionCallBack(callback))
    }

    override fun hangup(callback: AMSDKActionCallBack?) {
        AMSDKInstanceHolder.getMeetingManager()?.hangUp(this, getMainThreadActionCallBack(callback))
    }

    private fun getMainThreadActionCallBack(callback: AMSDKActionCallBack?): AMSDKActionCallBack? {
        // A null callback stays null, so the manager receives null rather than a wrapper.
        return callback?.let {
            AMSDKActionMainThreadCallBack(it)
        }
    }

    /**
     * A null canvas is ignored and leaves any current attachment in place. A non-null canvas
     * replaces the remembered one and plays only if a stream is present.
     */
    override fun addRenderView(canvas: AMSDKVideoCanvas?) {
        AMSDKLogger.debug(TAG,"addRenderView ${getName()} canvas:${canvas != null}  released:${canvas?.isReleased()} mediaStream:${mMediaStream != null}")
        if (canvas == null) {
            return
        }
        isVideoCanvasAttached = true
        videoCanvas = canvas
        mMediaStream?.playWithView(canvas)
    }

    /**
     * Does nothing when no canvas is remembered, so isVideoCanvasAttached stays as it was.
     */
    private fun removeRenderView() {
        AMSDKLogger.debug(TAG,"AMRTCMediaStream removeRenderView")
        videoCanvas?.let {
            mMediaStream?.stopPlayWithView(it)
            videoCanvas = null
            isVideoCanvasAttached = false
        }
    }

    override fun removeRenderView(canvas: AMSDKVideoCanvas?) {
        // Only the remembered canvas is fully detached. Any other canvas just stops playing on the
        // stream, and the remembered one stays attached for the next setMediaStream.
        if (canvas == videoCanvas) {
            removeRenderView()
        } else {
            canvas?.let {
                mMediaStream?.stopPlayWithView(it)
            }
        }
    }

    override fun removeAllRenderView() {
        // The remembered canvas and attach flag are left as they are, so a later setMediaStream
        // plays that canvas again.
        mMediaStream?.stopAllPlayView()
    }

    override fun getAttribute(key: String): String? {
        // Known keys are resolved from this client or its user. "memberType" falls back to
        // MEMBER_INNER's inner code when there is no user.
        val value = when (key) {
            "deviceType" -> getMeetingDeviceType()
            "streamUuid" -> {
                mMediaStream?.getStreamId()
            }
            "userId" -> {
                user?.userId
            }
            "avatarUrl" -> {
                user?.avatarUrl
            }
            "jobDesc" -> {
                user?.jobDesc
            }
            "extensionPhone" -> {
                user?.extensionPhone
            }
            "cellPhone" -> {
                user?.cellPhone
            }
            "deptName" -> {
                user?.deptName
            }
            "deptNameSplit" -> {
                user?.deptNameSplit
            }
            "memberType" -> {
                (user?.memberType ?: AMSDKMemberType.MEMBER_INNER).innerCode.toString()
            }
            "roomId" -> {
                user?.roomId
            }
            "roomType" -> {
                user?.roomType ?: "normal"
            }
            "screenCode" -> {
                user?.screenCode
            }
            else -> {
                null
            }
        }
        // A null or empty value, including every unknown key, falls through to the user's own
        // getAttribute. "deviceType" never falls through, because it always yields a non-empty
        // name.
        return if (TextUtils.isEmpty(value)) {
            user?.getAttribute(key)
        } else {
            value
        }
    }

    override fun setExtraData(extraData: Any?) {
        this.extraData = extraData
    }

    override fun getExtraData(): Any? = extraData

    override fun updateDeviceState(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(TAG, "update device state $deviceMsg")
        // Message types not listed here are logged but change nothing.
        when (deviceMsg.deviceMsgType) {
            AMSDKDeviceMsg.TYPE_ONLINE -> {
                addMeetingDevice(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_OFFLINE -> {
                removeMeetingDevice(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_MUTE -> {
                updateMeetingDeviceMuteStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_VMUTE -> {
                updateMeetingDeviceVmuteStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_TALKING -> {
                updateMeetingDeviceTalkingStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_STREAM_READY -> {
                updateMeetingDeviceStreamStatus(deviceMsg)
            }
            AMSDKDeviceMsg.TYPE_NETWORK_QUALITY -> {
                updateDeviceNetworkQuality(deviceMsg)
            }
        }
        AMSDKLogger.debug(TAG, "update device state end and user state ${toString()}")
        // Ringing is cleared after any offline message, even when the last device was kept because
        // the call was still reported online.
        if (deviceMsg.deviceMsgType == AMSDKDeviceMsg.TYPE_OFFLINE) {
            this.setIsRing(false)
        }
    }

    /**
     * Emptying the device list makes a user client offline and its network status DISCONNECT;
     * joinTime is not reset here.
     */
    override fun kickFromConference() {
        setIsRing(false)
        user?.deviceList?.clear()
    }

    override fun getName(): String? {
        // An MCU feed has no user, so its stream id serves as its name.
        return if (isMcuFeed) {
            mMediaStream?.getStreamId()
        } else {
            user?.name
        }
    }

    private fun updateDeviceNetworkQuality(deviceMsg: AMSDKDeviceMsg) {
        // Both values are overwritten together from the message.
        networkQuality = deviceMsg.networkQuality
        netStatus = deviceMsg.netStatus
    }

    private fun updateMeetingDeviceStreamStatus(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(TAG, "update stream ready ${getName()}  deviceList:${user?.deviceList} use msg $deviceMsg")
        val device: AMSDKMeetingDevice?
        if (isPublisher && deviceMsg.deviceType == AMSDKMeetingDevice.DEVICE_UNKNOWN) {
            device = addMeetingDevice(deviceMsg)
            device?.streamReady = deviceMsg.streamReady
            return
        } else {
            device = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum) ?: user?.deviceList?.let {
                if (it.isNotEmpty()) {
                    it[0]
                } else {
                    null
                }
            }
        }
        if (device != null) {
            device.streamReady = deviceMsg.streamReady
        } else {
            // Reached only when there is no user or the device list is empty.
            AMSDKLogger.error(TAG, "update meeting device stream status failed , can't find device $deviceMsg, exist devices:${user?.deviceList}")
        }
    }

    private fun updateMeetingDeviceVmuteStatus(deviceMsg: AMSDKDeviceMsg) {
        // Needs an exact type and phone-number match, with no fallback to the first device as the
        // stream status update has.
        val device = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        if (device != null) {
            device.vmute = deviceMsg.vmute
        } else {
            AMSDKLogger.error(TAG, "update meeting device video mute status failed , can't find device $deviceMsg")
        }
    }

    private fun updateMeetingDeviceMuteStatus(deviceMsg: AMSDKDeviceMsg) {
        // Mute applies to every device of the user, whatever device type the message names.
        user?.deviceList?.forEach {
            it.mute = deviceMsg.mute
        }
    }

    private fun updateMeetingDeviceTalkingStatus(deviceMsg: AMSDKDeviceMsg) {
        val device = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        if (device != null) {
            device.isTalking = deviceMsg.isTalking
        } else {
            AMSDKLogger.error(TAG, "update meeting device talking status failed , can't find device $deviceMsg")
        }
    }

    private fun removeMeetingDevice(deviceMsg: AMSDKDeviceMsg) {
        // An MCU feed keeps no device list, so offline only clears its join time.
        if (isMcuFeed) {
           joinTime = 0
            AMSDKLogger.debug(TAG, "remove mcu meeting device skipped ")
        } else {
            val device = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
            if (device != null) {
                val deviceList = user?.deviceList
                // the last device is kept while the message still reports the call as online
                if (deviceMsg.isOnline && deviceList?.size == 1) {
                    AMSDKLogger.debug(TAG, "skip remove meeting device as device message call state is online ${toString()}")
                } else {
                    deviceList?.remove(device)
                }
            }
            // This also resets joinTime when no device matched and the list was already empty.
            if ((user?.deviceList?.size ?: 0) <= 0) {
                joinTime = 0L
            }
            AMSDKLogger.debug(TAG, "remove meeting device completed ${toString()}")
        }
    }

    private fun addMeetingDevice(onlineMsg: AMSDKDeviceMsg) : AMSDKMeetingDevice? {
        var device: AMSDKMeetingDevice? = null
        // An MCU feed records only the first join time and returns null, so callers get no device
        // to update.
        if (isMcuFeed) {
            if (joinTime == 0L) {
                joinTime = System.currentTimeMillis()
            }
            AMSDKLogger.debug(TAG, "add mcu meeting device skipped ")
            return null
        } else {
            device = user?.getDeviceByType(onlineMsg.deviceType, onlineMsg.phoneNum)
            // A new device takes its initial state from the message and is appended. If the user
            // or list is null, it is still returned but not stored.
            if (device == null) {
                AMSDKLogger.debug(TAG, "no matched user for add new device, create new, request deviceType: ${onlineMsg.deviceType} existDeviceList:${user?.deviceList}")
                device = AMSDKMeetingDevice(onlineMsg.deviceType, onlineMsg.hasVideo, onlineMsg.phoneNum)
                device.isTalking = onlineMsg.isTalking
                device.mute = onlineMsg.mute
                device.vmute = onlineMsg.vmute
                user?.deviceList?.add(device)
            } else {
                // An existing device keeps its state unless the message asks to update the other
                // fields.
                if (onlineMsg.updateOtherState) {
                    device.isTalking = onlineMsg.isTalking
                    device.hasVideo = onlineMsg.hasVideo
                    device.phoneNum = onlineMsg.phoneNum
                    device.mute = onlineMsg.mute
                    device.vmute = onlineMsg.vmute
                }
            }
            // Any message that leaves exactly one device restarts joinTime, even a repeated online
            // message for the same device. A stream already attached marks that device's stream as
            // ready.
            if (user?.deviceList?.size == 1) {
                joinTime = System.currentTimeMillis()
                val stream = user?.deviceList?.get(0)
                if (stream?.streamReady == false) {
                    stream.streamReady = mMediaStream != null
                }
            }
        }
        AMSDKLogger.debug(TAG, "add meeting device completed ${toString()}")
        return device
    }

    /**
     * These two fields let setMediaStream replay a canvas that was attached before the stream
     * arrived.
     */
    private var isVideoCanvasAttached = false
    private var videoCanvas: AMSDKVideoCanvas? = null

    /**
     * Used for user clients: isSelf becomes isPublisher, and uuid comes from the user.
     */
    constructor(user: AMSDKUser?, isSelf: Boolean) : this(user, isSelf, false) {
        uuid = user?.uuid
    }

    /**
     * Used for stream-only feeds with no user. The property initializers have already run, so no
     * canvas is attached yet and setMediaStream only stores the stream. uuid is still null in its
     * log line and is set from the stream id afterwards.
     */
    constructor(mediaStream: AMRTCMediaStream?, isSelf: Boolean = false, isMcuFeed: Boolean, isScreenShare: Boolean ) : this(null as AMSDKUser?, isSelf, isMcuFeed, isScreenShare) {
        this.setMediaStream(mediaStream)
        uuid = mediaStream?.getStreamId()
    }

    override fun toString(): String {
        // Builds its text by calling the status methods, so isVideoOn may query the meeting
        // manager each time this is logged.
        return "MeetingClient{uuid:$uuid, name:${user?.name} streamReady:${isStreamReady()} " +
                "online:${isOnline()} videoOn:${isVideoOn()}  audioOn:${isAudioOn()} " +
                "publisher:$isPublisher deviceList:${user?.deviceList?.size ?: 0} netQu:${networkQuality.ordinal} ringing:$isRing share:$isScreenShare " +
                "mcu:$isMcuFeed canvasAttach:$isVideoCanvasAttached stream:$mMediaStream}"
    }
}
