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

class AMSDKMeetingClientImpl private constructor(user: AMSDKUser?, private val isPublisher: Boolean = false,
                                              private val isMcuFeed: Boolean = false, private var isScreenShare: Boolean = false) : AMSDKInternalMeetingClient {
    private val TAG = "AMSDKMeetingClient"

    internal var uuid: String? = null
    internal var user: AMSDKUser? = user

    private var isRing = false

    override fun getUuid(): String = uuid ?: ""

    override fun getUserId(): String? = user?.getUserId()

    override fun isPublisher() = isPublisher

    override fun updateUser(user: AMSDKUser) {
        this.user = user
    }

    private var mMediaStream: AMRTCMediaStream? = null

    override fun getMediaStream(): AMRTCMediaStream? = mMediaStream

    override fun setMediaStream(mediaStream: AMRTCMediaStream?) {
        AMSDKLogger.debug(TAG, "user($uuid ${getName()}, ${hashCode()}) setMediaStream null(${mediaStream == null}) lastStream null(${mMediaStream == null})")
        mMediaStream = mediaStream
        // A canvas attached before the stream arrived starts playing on the new stream here.
        if (isVideoCanvasAttached) {
            addRenderView(videoCanvas)
        }
    }

    private var receiveRemoteStream = true

    override fun updateReceiveRemoteStream(enable: Boolean) {
        this.receiveRemoteStream = enable
    }

    private var netStatus: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL

    override fun updateNetworkStatus(status: AMSDKNetworkStatus) {
        this.netStatus = status
    }

    override fun getUser(): AMSDKUser? = user

    override fun getClientType(): AMSDKClientType {
        // Order matters: an MCU feed wins over screen share, and the meeting room type is checked
        // only for plain user clients.
        return when {
            isMcuFeed -> {
                AMSDKClientType.TYPE_MCU
            }
            isScreenShare -> {
                AMSDKClientType.TYPE_SCREEN_SHARE
            }
            else -> {
                if (user?.getMemberType() == AMSDKMemberType.MEMBER_MEETING_ROOM) {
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
                // A user client is online only while it has at least one device. A null user is
                // offline.
                return (user?.getDeviceList()?.size ?: 0) > 0
            }
        }
    }

    private var isVideoOn = true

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
                // A null user or device list counts as video on. An empty list counts as off,
                // because find then yields nothing.
                manager?.isSupportVideo() == true && receiveRemoteStream &&
                        (user?.getDeviceList()?.let { it.find { device -> !device.getVmute() } != null } != false)
            }
        }
    }

    /**
     * True only when audio is on and at least one device reports talking.
     */
    fun isTalking(): Boolean = isAudioOn() && user?.getDeviceList()?.let { it.find { it.isTalking() } != null } == true

    override fun isAudioOn(): Boolean {
        // Same rule as video: no user or no device list means audio on, while an empty list means
        // off.
        return user?.getDeviceList()?.let { it.find { !it.getMute() } != null } != false
    }

    fun isVideoStreamEnabled() : Boolean {
        if (!receiveRemoteStream) {
            return false
        }
        return when {
            isScreenShare || isMcuFeed -> {
                // mcu and screen share only has MediaStream
                mMediaStream != null
            }
            else -> {
                // Unlike isVideoOn, a missing user or device list gives false here.
                user?.getDeviceList()?.let { it.find { !it.getVmute() } != null } == true
            }
        }
    }

    fun isStreamReady(): Boolean {
        return when {
            // A publisher is judged by its media stream, not by its devices' stream flags.
            isScreenShare || isMcuFeed || isPublisher -> {
                // share feed and mcu only has media stream
                AMSDKLogger.debug(TAG, "check ${getName()} isStream ready by mediaStream: null(${mMediaStream == null})")
                mMediaStream != null
            }
            else -> {
                AMSDKLogger.debug(TAG, "check ${getName()} isStream ready by deviceList:${user?.getDeviceList()?.size ?: 0}")
                return user?.getDeviceList()?.let { it.find { it.getStreamReady() } != null } == true
            }
        }
    }

    private var isMainSpeaker = false

    private var joinTime = 0L

    private var extraData: Any? = null

    fun getJoinTime(): Long = joinTime
    
    override fun getRoomType(): String {
        // With no user, the room type defaults to "normal".
        return user?.getRoomType() ?: "normal"
    }

    private var networkQuality: AMSDKNetworkQuality = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY

    fun getNetworkQuality(): AMSDKNetworkQuality = networkQuality

    override fun getNetworkStatus(): AMSDKNetworkStatus {
        // When offline, the stored status is ignored in favour of DISCONNECT.
        return if (isOnline()) {
            netStatus
        } else {
            AMSDKNetworkStatus.DISCONNECT
        }
    }

    private fun getMeetingDeviceType(): String {
        // 3 is the unknown type; an MCU device (2) takes precedence over the others
        var deviceType = 3
        // The result is 2 if any device reports 2, otherwise the last device's type. For example,
        // types [0, 1] give "FREESWITCH", [2, 0] give "MCU", and an empty or absent list gives
        // "UNKNOWN".
        user?.getDeviceList()?.forEach {
            AMSDKLogger.debug(TAG, "getMeetingDeviceType ${getName()} item deviceType:${it.getDeviceType()}")
            if (deviceType == 3) {
                deviceType = it.getDeviceType()
            } else if (it.getDeviceType() == 2) {
                deviceType = it.getDeviceType()
            } else if (deviceType != 2) {
                deviceType = it.getDeviceType()
            }
        }
        AMSDKLogger.debug(TAG, "getMeetingDeviceType ${getName()} ----$deviceType")
        return when (deviceType) {
            2 -> "MCU"
            1 -> "FREESWITCH"
            0 -> "SATURN"
            else -> "UNKNOWN"
        }
    }

    override fun setScreenShare(screenShare: Boolean) {
        isScreenShare = screenShare
    }

    fun isMainSpeaker(): Boolean {
        return isMainSpeaker
    }

    override fun setMainSpeaker(mainSpeaker: Boolean) {
        isMainSpeaker = mainSpeaker
    }

    override fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG,"action enableVideo ${getUserId()}  $enable")
        isVideoOn = enable
        // The local flag is set and the manager is told, whichever branch follows.
        AMSDKInstanceHolder.getMeetingManager()?.enableVideo(getUuid(), enable)

        // A publisher also mutes or unmutes its outgoing video with the inverted flag. A remote
        // client reports success on the main thread straight away.
        if (isPublisher()) {
            muteVideo(!enable, callback)
        } else {
            AMSDKSchedulerUtils.scheduleMain {
                callback?.onResult(true, "", null)
            }
        }
    }

    override fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG,"action muteAudio ${getUserId()}  $mute")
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

    /**
     * A null callback stays null. When no meeting manager exists, the action is skipped and the
     * callback is never called.
     */
    private fun getMainThreadActionCallBack(callback: AMSDKActionCallBack?): AMSDKActionCallBack? {
        return callback?.let {
            AMSDKActionMainThreadCallBack(it)
        }
    }

    override fun addRenderView(canvas: AMSDKVideoCanvas?) {
        AMSDKLogger.debug(TAG,"addRenderView ${getName()} canvas:${canvas != null}  released:${canvas?.isReleased()} mediaStream:${mMediaStream != null}")
        if (canvas == null) {
            return
        }
        // The canvas is remembered even without a stream, so a later setMediaStream plays it.
        isVideoCanvasAttached = true
        videoCanvas = canvas
        mMediaStream?.playWithView(canvas)
    }

    private fun removeRenderView() {
        AMSDKLogger.debug(TAG,"AMRTCMediaStream removeRenderView")
        videoCanvas?.let {
            mMediaStream?.stopPlayWithView(it)
            videoCanvas = null
            isVideoCanvasAttached = false
        }
    }

    override fun removeRenderView(canvas: AMSDKVideoCanvas?) {
        // Only the remembered canvas clears the attached state. Any other canvas is just stopped
        // on the current stream.
        if (canvas == videoCanvas) {
            removeRenderView()
        } else {
            canvas?.let {
                mMediaStream?.stopPlayWithView(it)
            }
        }
    }

    override fun removeAllRenderView() {
        // The remembered canvas and attached flag are kept, so a later setMediaStream plays it
        // again.
        mMediaStream?.stopAllPlayView()
    }

    override fun getAttribute(key: String): String? {
        val value = when (key) {
            "deviceType" -> getMeetingDeviceType()
            "streamUuid" -> {
                mMediaStream?.getStreamId()
            }
            "userId" -> {
                user?.getUserId()
            }
            "avatarUrl" -> {
                user?.getAvatarUrl()
            }
            "jobDesc" -> {
                user?.getJobDesc()
            }
            "extensionPhone" -> {
                user?.getExtensionPhone()
            }
            "cellPhone" -> {
                user?.getCellPhone()
            }
            "deptName" -> {
                user?.getDeptName()
            }
            "deptNameSplit" -> {
                user?.getDeptNameSplit()
            }
            "memberType" -> {
                (user?.getMemberType() ?: AMSDKMemberType.MEMBER_INNER).getInnerCode().toString()
            }
            "roomId" -> {
                user?.getRoomId()
            }
            "roomType" -> {
                user?.getRoomType() ?: "normal"
            }
            "screenCode" -> {
                user?.getScreenCode()
            }
            else -> {
                null
            }
        }
        // A null or empty built-in value, and any unknown key, falls back to the user's own
        // attribute lookup.
        return if (TextUtils.isEmpty(value)) {
            user?.getAttribute(key)
        } else {
            value
        }
    }

    fun setExtraData(extraData: Any?) {
        this.extraData = extraData
    }

    fun getExtraData(): Any? = extraData

    override fun updateDeviceState(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(TAG, "update device state $deviceMsg")
        // Message type 6 and any unlisted type change no device state.
        when (deviceMsg.getDeviceMsgType()) {
            0 -> {
                addMeetingDevice(deviceMsg)
            }
            1 -> {
                removeMeetingDevice(deviceMsg)
            }
            2 -> {
                updateMeetingDeviceMuteStatus(deviceMsg)
            }
            3 -> {
                updateMeetingDeviceVmuteStatus(deviceMsg)
            }
            4 -> {
                updateMeetingDeviceTalkingStatus(deviceMsg)
            }
            5 -> {
                updateMeetingDeviceStreamStatus(deviceMsg)
            }
            7 -> {
                updateDeviceNetworkQuality(deviceMsg)
            }
        }
        AMSDKLogger.debug(TAG, "update device state end and user state ${toString()}")
        // Ringing is cleared after the removal is handled, even if the device was kept or not
        // found.
        if (deviceMsg.getDeviceMsgType() == 1) {
            this.setIsRing(false)
        }
    }

    override fun kickFromConference() {
        setIsRing(false)
        // Emptying the device list makes a user client report offline, and getNetworkStatus then
        // reports DISCONNECT.
        user?.getDeviceList()?.clear()
    }

    override fun getName(): String? {
        // An MCU feed has no user, so it is named by its stream id.
        return if (isMcuFeed) {
            mMediaStream?.getStreamId()
        } else {
            user?.getName()
        }
    }

    private fun updateDeviceNetworkQuality(deviceMsg: AMSDKDeviceMsg) {
        networkQuality = deviceMsg.getNetworkQuality()
        netStatus = deviceMsg.getNetStatus()
    }

    private fun updateMeetingDeviceStreamStatus(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(TAG, "update stream ready ${getName()}  deviceList:${user?.getDeviceList()} use msg $deviceMsg")
        val device: AMSDKMeetingDevice?
        if (isPublisher && deviceMsg.getDeviceType() == 3) {
            device = addMeetingDevice(deviceMsg)
            device?.setStreamReady(deviceMsg.getStreamReady())
            return
        } else {
            // If nothing matches by type and phone number, the first device is used. The error is
            // logged only when there is no user or the list is empty.
            device = user?.getDeviceByType(deviceMsg.getDeviceType(), deviceMsg.getPhoneNum()) ?: user?.getDeviceList()?.let {
                if (it.isNotEmpty()) {
                    it[0]
                } else {
                    null
                }
            }
        }
        if (device != null) {
            device.setStreamReady(deviceMsg.getStreamReady())
        } else {
            AMSDKLogger.error(TAG, "update meeting device stream status failed , can't find device $deviceMsg, exist devices:${user?.getDeviceList()}")
        }
    }

    private fun updateMeetingDeviceVmuteStatus(deviceMsg: AMSDKDeviceMsg) {
        val device = user?.getDeviceByType(deviceMsg.getDeviceType(), deviceMsg.getPhoneNum())
        if (device != null) {
            device.setVmute(deviceMsg.getVmute())
        } else {
            AMSDKLogger.error(TAG, "update meeting device video mute status failed , can't find device $deviceMsg")
        }
    }

    private fun updateMeetingDeviceMuteStatus(deviceMsg: AMSDKDeviceMsg) {
        // Mute applies to every device of the user, not just the one the message names.
        user?.getDeviceList()?.forEach {
            it.setMute(deviceMsg.getMute())
        }
    }

    private fun updateMeetingDeviceTalkingStatus(deviceMsg: AMSDKDeviceMsg) {
        val device = user?.getDeviceByType(deviceMsg.getDeviceType(), deviceMsg.getPhoneNum())
        if (device != null) {
            device.setTalking(deviceMsg.isTalking())
        } else {
            AMSDKLogger.error(TAG, "update meeting device talking status failed , can't find device $deviceMsg")
        }
    }

    private fun removeMeetingDevice(deviceMsg: AMSDKDeviceMsg) {
        if (isMcuFeed) {
           // An MCU feed keeps no device list, so removal only resets the join time.
           joinTime = 0
            AMSDKLogger.debug(TAG, "remove mcu meeting device skipped ")
        } else {
            val device = user?.getDeviceByType(deviceMsg.getDeviceType(), deviceMsg.getPhoneNum())
            if (device != null) {
                val deviceList = user?.getDeviceList()
                // the last device is kept while the message still reports the call as online
                if (deviceMsg.isOnline() && deviceList?.size == 1) {
                    AMSDKLogger.debug(TAG, "skip remove meeting device as device message call state is online ${toString()}")
                } else {
                    deviceList?.remove(device)
                }
            }
            // This also runs when no matching device was found, so an already empty list keeps
            // joinTime at 0.
            if ((user?.getDeviceList()?.size ?: 0) <= 0) {
                joinTime = 0L
            }
            AMSDKLogger.debug(TAG, "remove meeting device completed ${toString()}")
        }
    }

    private fun addMeetingDevice(onlineMsg: AMSDKDeviceMsg) : AMSDKMeetingDevice? {
        var device: AMSDKMeetingDevice? = null
        if (isMcuFeed) {
            // For an MCU feed the join time is set only on the first add. Later adds keep it.
            if (joinTime == 0L) {
                joinTime = System.currentTimeMillis()
            }
            AMSDKLogger.debug(TAG, "add mcu meeting device skipped ")
            return null
        } else {
            device = user?.getDeviceByType(onlineMsg.getDeviceType(), onlineMsg.getPhoneNum())
            if (device == null) {
                AMSDKLogger.debug(TAG, "no matched user for add new device, create new, request deviceType: ${onlineMsg.getDeviceType()} existDeviceList:${user?.getDeviceList()}")
                device = AMSDKMeetingDevice(onlineMsg.getDeviceType(), onlineMsg.getHasVideo(), onlineMsg.getPhoneNum())
                device.setTalking(onlineMsg.isTalking())
                device.setMute(onlineMsg.getMute())
                device.setVmute(onlineMsg.getVmute())
                user?.getDeviceList()?.add(device)
            } else {
                // An existing device keeps its talking, video, phone and mute fields unless the
                // message asks for them to be updated.
                if (onlineMsg.getUpdateOtherState()) {
                    device.setTalking(onlineMsg.isTalking())
                    device.setHasVideo(onlineMsg.getHasVideo())
                    device.setPhoneNum(onlineMsg.getPhoneNum())
                    device.setMute(onlineMsg.getMute())
                    device.setVmute(onlineMsg.getVmute())
                }
            }
            // Whenever the list holds exactly one device after this call, joinTime is set to now.
            // This includes the case where an existing sole device was only updated.
            if (user?.getDeviceList()?.size == 1) {
                joinTime = System.currentTimeMillis()
                val stream = user?.getDeviceList()?.get(0)
                // The first device is marked ready if a media stream is already attached. A device
                // that is already ready is left unchanged.
                if (stream?.getStreamReady() == false) {
                    stream.setStreamReady(mMediaStream != null)
                }
            }
        }
        AMSDKLogger.debug(TAG, "add meeting device completed ${toString()}")
        return device
    }

    private var isVideoCanvasAttached = false
    private var videoCanvas: AMSDKVideoCanvas? = null

    /**
     * isScreenShare stays false, and uuid comes from the user after the primary constructor runs.
     */
    constructor(user: AMSDKUser?, isSelf: Boolean) : this(user, isSelf, false) {
        uuid = user?.getUuid()
    }

    /**
     * setMediaStream runs before uuid is assigned, so its log line shows a null uuid.
     */
    constructor(mediaStream: AMRTCMediaStream?, isSelf: Boolean = false, isMcuFeed: Boolean, isScreenShare: Boolean ) : this(null as AMSDKUser?, isSelf, isMcuFeed, isScreenShare) {
        this.setMediaStream(mediaStream)
        uuid = mediaStream?.getStreamId()
    }

    override fun toString(): String {
        return "MeetingClient{uuid:$uuid, name:${user?.getName()} streamReady:${isStreamReady()} " +
                "online:${isOnline()} videoOn:${isVideoOn()}  audioOn:${isAudioOn()} " +
                "publisher:$isPublisher deviceList:${user?.getDeviceList()?.size ?: 0} netQu:${networkQuality.ordinal} ringing:$isRing share:$isScreenShare " +
                "mcu:$isMcuFeed canvasAttach:$isVideoCanvasAttached stream:$mMediaStream}"
    }
}
