/*
 * Translates status events pushed over an AMSDKMessageChannel into user and device messages for an
 * AMSDKClientMessageObserver, and sends meeting-control requests back over the same channel.
 * Incoming text goes from onReceived (JSON parsing) to onStatusEvent, which switches on eventId,
 * to a handler that builds AMSDKUserMsg or AMSDKDeviceMsg objects and hands them to the observer.
 * Outgoing actions wrap a JSON body in an AMSDKChannelMsgBody of type "meeting_control" and turn
 * the channel callback into the caller's callback. The appointmentId, the observer reference and
 * the one-time init flag are the state shared by both directions.
 */
package com.obravex.meeting.impl.status

import android.os.Build
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.member.AMSDKMeetingDevice
import com.obravex.meeting.impl.member.AMSDKUserMsg
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.json
import java.util.Locale

/**
 * Both directions share three fields: the channel used for sending and receiving, the
 * appointmentId read at send time by every control request, and a nullable observer, so every
 * delivery is skipped while it is null.
 */
abstract class AMSDKBaseClientMessageBridge(
    var msgChannel: AMSDKMessageChannel,
    var appointmentId: Long,
    var msgObserver: AMSDKClientMessageObserver?
) : AMSDKChannelObserver, AMSDKClientMessageBridge, AMSDKMeetingActionHandler {
    /**
     * Private and only ever set to true, so only the first full-data event (id 22) this bridge
     * sees is treated as the initial load; every later one is handled as a member-list check.
     */
    private var isInitEventSended: Boolean = false
    init {
        // Registering here means events are delivered as soon as the bridge exists, even before
        // connect is called.
        msgChannel.addChannelObserver(this)
    }

    override fun connect() {
        msgChannel.connect()
        // disconnect removes this observer, so adding it again here is what restores event
        // delivery when a bridge is reconnected after a disconnect.
        msgChannel.addChannelObserver(this)
    }

    override fun updateMessageObserver(observer: AMSDKClientMessageObserver?) {
        msgObserver = observer
    }

    override fun disconnect() {
        AMSDKLogger.debug(logTag(), "disconnect")
        // The observer is removed before the channel closes.
        msgChannel.removeChannelObserver(this)
        msgChannel.disconnect()
    }

    override fun isConnected(): Boolean =
        msgChannel.isConnected()

    override fun onReconnecting() {
        AMSDKLogger.debug(logTag(), "onReconnecting")
        msgObserver?.onReconnecting()
    }

    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        try {
            AMSDKLogger.debug(logTag(), "receive raw from:$from  message:${message.data}")
            // A null parse result ends handling with no observer call and no monitor report; so
            // does a null body below.
            val msg: StatusEventBody =
                JSON.parseObject(message.data, StatusEventBody::class.java) ?: return
            msg.body?.apply {
                // memberList and roomList hold each entry as a raw JSON string; they are parsed
                // here into typed lists, and each parsed object keeps its source text in
                // originalJsonStr so it can be passed on to AMSDKUserMsg.
                memberList?.apply {
                    val memberStates = ArrayList<AMSDKUserState>()
                    for (userJson in this) {
                        val state: AMSDKUserState? =
                            JSON.parseObject(userJson, AMSDKUserState::class.java)
                        // Entries that parse to null are skipped, so the typed list can be shorter
                        // than the raw one.
                        if (state != null) {
                            state.originalJsonStr = userJson
                            memberStates.add(state)
                        }
                    }
                    memberListItems = memberStates
                }
                roomList?.apply {
                    val roomStates = ArrayList<AMSDKUserState>()
                    for (userJson in this) {
                        JSON.parseObject(userJson, AMSDKUserState::class.java)?.run {
                            originalJsonStr = userJson
                            roomStates.add(this)
                        }
                    }
                    roomListItems = roomStates
                }
                onStatusEvent(this)
            }
        } catch (e: Exception) {
            // Any exception from parsing or from the handlers is logged and swallowed, so a
            // malformed message drops only that message and never reaches the channel.
            e.printStackTrace()
            AMSDKLogger.error(logTag(), "Wrong format msg:${message.data}", e)
        }
    }

    private fun onStatusEvent(response: AMSDKStateResponse) {
        AMSDKLogger.debug(logTag(), "onStatusEvent ${response.eventId} $response")
        // Every event is reported, including ids that fall to the else branch, before it is
        // dispatched.
        reportStatusMsgToMonitor(response)
        when (response.eventId) {
            // Ids 0, 7 and 10 carry a single member, so they go through genUserMsgs; ids 20, 21
            // and 22 carry full member and room lists and go through convertResponseToUsers.
            0 -> {
                handleNormalUserEvent(AMSDKUserMsg.RINGING, response)
            }
            //用户上线事件
            1 -> {
                handleOnlineEvent(response)
            }
            //用户下线事件
            2 -> {
                handleOfflineEvent(response)
            }
            //禁声事件
            3 -> {
                handleAudioMuteEvent(response)
            }
            //取消禁声事件
            4 -> {
                handleAudioUnmuteEvent(response)
            }
            //开始讲话事件
            5 -> {
                handleStartTalkEvent(response)
            }
            //停止讲话事件
            6 -> {
                handleStopTalkEvent(response)
            }
            7 -> {
                handleNormalUserEvent(AMSDKUserMsg.MAIN_SPEAKER_CHANGE, response)
            }
            //禁视频事件
            8 -> {
                handleVideoMuteEvent(response)
            }
            //取消禁视频事件
            9 -> {
                handleVideoUnmuteEvent(response)
            }
            10 -> {
                handleNormalUserEvent(AMSDKUserMsg.KICK, response)
            }
            20 -> {
                msgObserver?.onUserMsg(
                    AMSDKUserMsg.ADD_MEMBER,
                    convertResponseToUsers(response)
                )
            }
            21 -> {
                msgObserver?.onUserMsg(
                    AMSDKUserMsg.REMOVE_MEMBER,
                    convertResponseToUsers(response)
                )
            }
            //初始化全量数据
            22 -> {
                handleInitEvent(response)
            }
            25 -> {
                msgObserver?.onQuit()
            }

            else -> {
                AMSDKLogger.warn(logTag(), "unhandle event id")
            }
        }
    }

    private fun reportStatusMsgToMonitor(statusInfo: AMSDKStateResponse) {
        val errorInfo = HashMap<String, String>()
        // A null memberUUID is reported as an empty string, because the map values are non-null.
        errorInfo["member"] = statusInfo.memberUUID ?: ""
        errorInfo["status"] =
            JSON.toJSONString(statusInfo)
        errorInfo["level"] = "info"
        AMSDKMonitor.event(
            "conference",
            "receiveMemberStatus",
            errorInfo
        )
    }

    /**
     * The first call sends INIT, then one device message per online entry, then INIT_NOTIFY. Later
     * calls send CHECK_MEMBER_LIST, then a device message for every entry with a call state,
     * online or offline, so the observer can reconcile its list.
     */
    private fun handleInitEvent(response: AMSDKStateResponse) {
        val msgs: List<AMSDKUserMsg> = convertResponseToUsers(response)
        if (isInitEventSended) {
            msgObserver?.onUserMsg(AMSDKUserMsg.CHECK_MEMBER_LIST, msgs)
            addDevice(response.memberListItems,false)
            addDevice(response.roomListItems,false)
        } else {
            isInitEventSended = true
            msgObserver?.onUserMsg(AMSDKUserMsg.INIT, msgs)
            addDevice(response.memberListItems,true)
            addDevice(response.roomListItems,true)
            msgObserver?.onUserMsg(AMSDKUserMsg.INIT_NOTIFY, msgs)
        }
    }

    /**
     * Mute and unmute share one message type; the resulting state comes from the call state's
     * vmute value via updateUserStatus, not from which event id arrived.
     */
    private fun handleVideoUnmuteEvent(response: AMSDKStateResponse) {
        val deviceMsg =
            newDeviceMsg(AMSDKDeviceMsg.TYPE_VMUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    private fun handleVideoMuteEvent(response: AMSDKStateResponse) {
        val deviceMsg =
            newDeviceMsg(AMSDKDeviceMsg.TYPE_VMUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    /**
     * The observer is still called when genUserMsgs returns an empty list because memberUUID was
     * null.
     */
    private fun handleNormalUserEvent(type: Int, response: AMSDKStateResponse) {
        msgObserver?.apply {
            AMSDKLogger.debug(logTag(), "normal event ${AMSDKUserMsg.msgToString(type)}")
            onUserMsg(type, genUserMsgs(response))
        }
    }

    /**
     * Talk events set isTalking directly and do not read the call state, unlike the mute and
     * online handlers.
     */
    private fun handleStopTalkEvent(response: AMSDKStateResponse) {
        newDeviceMsg(AMSDKDeviceMsg.TYPE_TALKING, response).apply {
            isTalking = false
            msgObserver?.onDeviceMsg(this, false)
        }
    }

    private fun handleStartTalkEvent(response: AMSDKStateResponse) {
        newDeviceMsg(AMSDKDeviceMsg.TYPE_TALKING, response).apply {
            isTalking = true
            msgObserver?.onDeviceMsg(this, false)
        }
    }

    /**
     * Like the video pair, both audio handlers use TYPE_MUTE and take the actual mute flag from
     * the call state.
     */
    private fun handleAudioUnmuteEvent(response: AMSDKStateResponse) {
        val deviceMsg =
            newDeviceMsg(AMSDKDeviceMsg.TYPE_MUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    private fun handleAudioMuteEvent(response: AMSDKStateResponse) {
        val deviceMsg =
            newDeviceMsg(AMSDKDeviceMsg.TYPE_MUTE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    /**
     * Device type is derived from memberSource, and the phone number comes from callNumber;
     * addDevice uses extensionPhone and an unknown device type instead.
     */
    private fun newDeviceMsg(deviceMsgType: Int, response: AMSDKStateResponse): AMSDKDeviceMsg {
        return AMSDKDeviceMsg(
            deviceMsgType = deviceMsgType,
            deviceType = getDeviceType(response.memberSource),
            uuid = response.memberUUID,
            phoneNum = response.callNumber
        )
    }

    private fun handleOfflineEvent(response: AMSDKStateResponse) {
        val deviceMsg =
            newDeviceMsg(AMSDKDeviceMsg.TYPE_OFFLINE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    private fun handleOnlineEvent(response: AMSDKStateResponse) {
        val deviceMsg =
            newDeviceMsg(AMSDKDeviceMsg.TYPE_ONLINE, response)
        updateUserStatus(response.callState, deviceMsg)
        msgObserver?.onDeviceMsg(deviceMsg, false)
    }

    /**
     * Each flag is true only when its field equals exactly 1, so 0, 2 or any other value reads as
     * false. With a null call state, the message keeps the values it was constructed with.
     */
    private fun updateUserStatus(callState: AMSDKCallState?, deviceMsg: AMSDKDeviceMsg) {
        callState?.run {
            deviceMsg.apply {
                hasVideo = 1 == this@run.hasVideo
                isTalking = 1 == this@run.talking
                mute = 1 == this@run.mute
                vmute = 1 == this@run.vmute
                isOnline = this@run.online == 1
                ringing = this@run.ringing == 1
            }
        }
    }

    /**
     * Builds at most one message, always as an inner member with room type "normal"; ringing is
     * true only when the call state's ringing field is 1.
     */
    private fun genUserMsgs(response: AMSDKStateResponse): List<AMSDKUserMsg> {
        val userMsgs = ArrayList<AMSDKUserMsg>()
        response.memberUUID
            ?.apply {
                val userMsg = AMSDKUserMsg(
                    uuid = this,
                    memberType = AMSDKMemberType.MEMBER_INNER,
                    roomType = "normal",
                    ringing = response.callState?.ringing == 1,
                    newUUID = response.newUUID
                )
                AMSDKLogger.debug(logTag(), "user msg is $userMsg")
                userMsgs.add(userMsg)
            }
        return userMsgs
    }

    private fun addDevice(userInfos: List<AMSDKUserState>?, isInit: Boolean) {
        // A null or empty list sends nothing.
        userInfos?.takeIf { it.isNotEmpty() }?.apply {
            forEach { userInfo ->
                val callState = userInfo.callState
                // Entries without a call state are dropped in both modes. On init, only entries
                // with online == 1 pass. On a later check, every entry passes: online 1 gives
                // TYPE_ONLINE, and online 0 gives TYPE_OFFLINE.
                if (callState != null && (callState.online == 1 || !isInit)) {
                    // 0: online, 1: offline
                    val deviceMsgType =
                        if (isInit) AMSDKDeviceMsg.TYPE_ONLINE else {
                            userInfo.callState?.let {
                                if (it.online == 1) AMSDKDeviceMsg.TYPE_ONLINE else AMSDKDeviceMsg.TYPE_OFFLINE
                            } ?: AMSDKDeviceMsg.TYPE_OFFLINE
                        }
                    AMSDKLogger.debug(
                        logTag(),
                        "add device, deviceMsgType:${deviceMsgType} userInfo:${userInfo}"
                    )
                    val deviceMsg = AMSDKDeviceMsg(
                        deviceMsgType = deviceMsgType,
                        deviceType = AMSDKMeetingDevice.DEVICE_UNKNOWN,
                        uuid = userInfo.memberUUID,
                        phoneNum = userInfo.extensionPhone
                    )
                    updateUserStatus(userInfo.callState, deviceMsg)
                    // isInit is passed through so the observer can tell a first-load device from a
                    // reconciliation update.
                    msgObserver?.onDeviceMsg(deviceMsg, isInit)
                } else {
                    AMSDKLogger.debug(logTag(), "add device and  drop userInfo: $userInfo")
                }
            }
        }

    }

    /**
     * The comparison ignores case: "mcu" gives DEVICE_MCU and "freeswitch" gives
     * DEVICE_FREE_SWITCH. Null or empty gives DEVICE_UNKNOWN, and any other non-empty value, such
     * as "abc", gives DEVICE_SATURN.
     */
    private fun getDeviceType(memberSource: String?): Int {
        return if (TextUtils.isEmpty(memberSource)) {
            AMSDKMeetingDevice.DEVICE_UNKNOWN
        } else if ("FreeSWITCH".equals(
                memberSource,
                true
            )
        ) {
            AMSDKMeetingDevice.DEVICE_FREE_SWITCH
        } else if ("MCU".equals(
                memberSource,
                true
            )
        ) {
            AMSDKMeetingDevice.DEVICE_MCU
        } else {
            AMSDKMeetingDevice.DEVICE_SATURN
        }
    }

    /**
     * Members are added before rooms, so observers receive them in that order.
     */
    protected fun convertResponseToUsers(response: AMSDKStateResponse): List<AMSDKUserMsg> {
        val userMsgList = ArrayList<AMSDKUserMsg>()
        collectUserMsgFromUserInfo(response.memberListItems, userMsgList)
        collectUserMsgFromUserInfo(response.roomListItems, userMsgList)
        return userMsgList
    }

    private fun collectUserMsgFromUserInfo(
        userInfos: List<AMSDKUserState>?,
        collectUserMsgs: MutableList<AMSDKUserMsg>?
    ) {
        // A null list adds nothing; the caller's list is left as it was.
        if (null == userInfos || null == collectUserMsgs) {
            return
        }
        for (user in userInfos) {
            // Users without a memberUUID are skipped.
            user.memberUUID?.apply {
                val memberType: AMSDKMemberType
                val roomType: String
                var device: String? = user.roomId
                when (user.memberType) {
                    AMSDKMemberType.MEMBER_INNER.innerCode -> {
                        memberType = AMSDKMemberType.MEMBER_INNER
                        roomType = "normal"
                    }
                    AMSDKMemberType.MEMBER_OUTER.innerCode -> {
                        memberType = AMSDKMemberType.MEMBER_OUTER
                        roomType = "normal"
                    }
                    // For meeting rooms, an empty roomId falls back to empId, and roomType 1 is
                    // labelled "mcu"; any other value gives "normal".
                    AMSDKMemberType.MEMBER_MEETING_ROOM.innerCode -> {
                        memberType = AMSDKMemberType.MEMBER_MEETING_ROOM
                        if (TextUtils.isEmpty(device)) {
                            device = user.empId
                        }
                        roomType =
                            if (user.roomType == 1) "mcu" else "normal"
                    }
                    else -> {
                        memberType = AMSDKMemberType.MEMBER_OUTER
                        roomType = "normal"
                    }
                }
                val userMsg = AMSDKUserMsg(
                    uuid = this,
                    displayName = user.displayName,
                    memberType = memberType,
                    roomType = roomType,
                    screenCode = user.screenCode,
                    empId = user.empId,
                    extensionPhone = user.extensionPhone ?: "",
                    cellPhone = user.cellphone ?: "",
                    email = user.email,
                    roomId = device,
                    deptName = user.deptName,
                    deptNameSplit = user.deptNameSplit,
                    avatarUrl = user.userAvatarUrl,
                    jobDesc = user.jobDesc,
                    originalJsonStr = user.originalJsonStr
                )
                collectUserMsgs.add(userMsg)
            }
        }
    }

    /**
     * Only the field changes; requests already sent keep the id they were built with.
     */
    override fun updateMeetingInfo(appointmentId: Long) {
        this.appointmentId = appointmentId
    }

    /**
     * The response body is ignored. A failure is flattened into a single string, for example
     * errCode "500" and errMsg "x" give "code:500 msg:x".
     */
    override fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                type = "meeting_control",
                method = "mute",
                body = json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", uuid)
                    to("status", isMute)
                }
            ),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(
                    errCode: String,
                    errMsg: String
                ) {
                    callBack?.onFailed("code:${errCode} msg:${errMsg}")
                }
            }
        )
    }

    /**
     * Same request shape as muteAudio, with method "vmute".
     */
    override fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                type = "meeting_control",
                method = "vmute",
                body = json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", uuid)
                    to("status", isMute)
                }
            ),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(
                    errCode: String,
                    errMsg: String
                ) {
                    callBack?.onFailed("code:${errCode} msg:${errMsg}")
                }
            }
        )
    }

    override fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?) {
        val meetingManager = AMSDKInstanceHolder.getMeetingManager()
        // "ALL" is sent only when a meeting manager exists and reports MCU; a missing manager
        // falls back to "Saturn,FreeSWITCH".
        val hangupType = if (meetingManager != null && meetingManager.isMCU()) {
            "ALL"
        } else {
            "Saturn,FreeSWITCH"
        }
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                type = "meeting_control",
                method = "hangup",
                body = json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", client.getUuid())
                    to("type", hangupType)
                }
            ),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(
                    errCode: String,
                    errMsg: String
                ) {
                    callBack?.onFailed("code:${errCode} msg:${errMsg}")
                }

            }

        )
    }

    /**
     * Identifies the meeting owner by userId rather than a member uuid, with a fixed type "3".
     */
    override fun hangUpAll(ownerUserId: String, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                type = "meeting_control",
                method = "hangupall",
                body = json {
                    to("appointmentId", appointmentId)
                    to("userId", ownerUserId)
                    to("type", "3")
                }
            ),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(
                    errCode: String,
                    errMsg: String
                ) {
                    callBack?.onFailed("code:${errCode} msg:${errMsg}")
                }
            }
        )
    }

    override fun call(
        client: AMSDKInternalMeetingClient,
        type: AMSDKCallType,
        callBack: AMSDKActionCallBack?
    ) {
        // Nothing is sent; the callback fails at once.
        callBack?.onFailed("call action not support now")
        AMSDKLogger.warn(logTag(), "call action not support now")
    }

    override fun getMeetingInfo(
        meetingId: String,
        memberUuid: String,
        params: Map<String, String>?,
        callBack: AMSDKResultCallBack<AMSDKMeetingInfo>
    ) {
        val builder = json {
            to("meetingUuid", meetingId)
            to("memberUuid", memberUuid)
            to("meetingClientType", "android")
            to("clientVersion", AMSDKMeetingManagerImpl.sdkVersion)
        }
        // Caller params are added after the base fields, and entries with a null or empty value
        // are left out.
        params?.forEach {
            if (!TextUtils.isEmpty(it.value)) {
                builder.put(it.key, it.value)
            }
        }
        msgChannel.sendMessage(AMSDKChannelMsgBody(
            type = "meeting_control",
            method = "meetinginfo",
            body = builder
        ), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) {
                // The raw response is parsed into AMSDKMeetingInfo; with fastjson, a null body
                // yields null, which is passed to onResult.
                val infoResponse = JSON.parseObject(responseBody, AMSDKMeetingInfo::class.java)
                callBack.onResult(infoResponse)
            }

            override fun onFailed(
                errCode: String,
                errMsg: String
            ) {
                callBack.onError(errCode, errMsg)
            }
        })
    }

    override fun getIceServerList(
        params: Map<String, String>?,
        callBack: AMSDKResultCallBack<String>
    ) {
        msgChannel.sendMessage(AMSDKChannelMsgBody(
            type = "meeting_control",
            method = "geticeserverlist",
            body = json {
                to(
                    "clientVersion",
                    AMSDKMeetingManagerImpl.sdkVersion
                )
                to(
                    "userId",
                    params?.get("sysUserId") ?: "-1"
                )
            }
        ), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) {
                // The raw response string is passed through unparsed.
                callBack.onResult(responseBody)
            }

            override fun onFailed(
                errCode: String,
                errMsg: String
            ) {
                callBack.onError(errCode, errMsg)
            }
        })
    }

    override fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<String>?) {
        // Brand and model are lower-cased, trimmed, and spaces and hyphens become underscores, so
        // a model of " My Phone-2 " becomes "my_phone_2", sent as "android/<brand>/my_phone_2".
        val brand = Build.BRAND.toLowerCase(Locale.getDefault())
            .trim().replace(" ", "_").replace("-", "_")
        val model = Build.MODEL.toLowerCase(Locale.getDefault()).trim().replace(" ", "_").replace("-", "_")
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                type = "meeting_control",
                method = "getclientconfig",
                body = json {
                    to("model", "android/${brand}/$model")
                    to("version", AMSDKMeetingManagerImpl.sdkVersion)
                    to("userId", userId)
                }
            ),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    // Only the "mediaSDKConfig" field is returned; a null body, invalid JSON or a
                    // missing field all yield null rather than an error callback.
                    val mediaConfigs: String? = try {
                        JSON.parseObject(responseBody).getString("mediaSDKConfig")
                    } catch (e: Exception) {
                        null
                    }
                    callBack?.onResult(mediaConfigs)
                }

                override fun onFailed(
                    errCode: String,
                    errMsg: String
                ) {
                    callBack?.onError(errCode, errMsg)
                }

            }
        )
    }

    /**
     * Subclasses override this to tag their own log lines.
     */
    open fun logTag() = "AMSDKWSMessage_Base"


    companion object {
        const val LOG_TAG = "AMSDKWSMessage"
    }

    override fun onConnected() {
        AMSDKLogger.debug(logTag(), "transport on connected")
        msgObserver?.onBridgeConnected()
    }

    override fun onDisconnect(errorMsg: String) {
        // The close is recorded in the monitor before the observer is told.
        AMSDKMonitor.event(
            "conference",
            "ConferenceWssClosed",
            mapOf("level" to "info")
        )
        AMSDKLogger.debug(logTag(), "transport on on disconnect $errorMsg")
        msgObserver?.onDisconnect(errorMsg)
    }

}
