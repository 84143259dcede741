/*
 * Keeps the meeting's clients in one map keyed by uuid and turns server messages into changes on
 * it. User messages add, update, remove, kick or re-rank members; device messages update one
 * client's stream and state; feed start and stop calls add or drop MCU and screen-share clients.
 * Each change that matters is announced afterwards to the status listeners, and each change in who
 * is online to the online user listener. The map is always read and written under its own lock,
 * while listeners are called after the lock is released. release() empties everything and drops
 * every listener.
 */
package com.obravex.meeting.impl.member

import android.text.TextUtils

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The meeting's member model: one client per member uuid, plus the MCU ("main") and screen-share
 * ("screen...") feeds as clients keyed by their stream ids. The status listeners hear of list and
 * state changes, the online user listener of the online count.
 */
class AMSDKMemberManager {
    private val TAG = "AMSDKMemberManager"

    // Guarded by itself; the order is the order members came in.
    private val clients = LinkedHashMap<String, AMSDKMeetingClientImpl>()
    /**
     * Copy-on-write: addIfAbsent keeps duplicates out, and each notice iterates a snapshot, so a
     * listener may add listeners while being told.
     */
    private val stateListeners = CopyOnWriteArrayList<AMSDKClientStatusChangeListener>()

    /**
     * These fields are read without the map's lock, so they are volatile to let every thread see
     * the latest value.
     */
    @Volatile
    private var onlineUserChangeListener: OnlineUserChangeListener? = null
    @Volatile
    private var selfUuid: String? = null
    @Volatile
    private var masterUserId: String? = null
    @Volatile
    private var masterMemberUuid: String? = null

    val myId: String?
        get() = selfUuid

    /**
     * Copied under the lock, so a caller or listener holds a list that later changes don't alter.
     */
    val allClients: List<AMSDKMeetingClient>
        get() = synchronized(clients) { ArrayList<AMSDKMeetingClient>(clients.values) }

    val onlineClients: List<AMSDKMeetingClient>
        get() = allClients.filter { it.isOnline() }

    fun setOnlineUserChangeListener(listener: OnlineUserChangeListener?) {
        onlineUserChangeListener = listener
    }

    fun addStateChangeListener(listener: AMSDKClientStatusChangeListener) {
        stateListeners.addIfAbsent(listener)
    }

    /**
     * Recomputes the master flag of every existing client; clients added later get it in
     * newUserClient.
     */
    fun setMasterMemberUuid(masterUserId: String?, masterMemberUuid: String?) {
        this.masterUserId = masterUserId
        this.masterMemberUuid = masterMemberUuid
        synchronized(clients) {
            clients.values.forEach { updateMaster(it) }
        }
    }

    /**
     * The publisher's client exists from here on. Until the member snapshot fills in its user, the
     * user holds only the uuid, so the local stream and devices can be attached before.
     */
    fun setMyId(myId: String?) {
        // A null id clears selfUuid but leaves any client created earlier in the map.
        selfUuid = myId
        if (myId == null) {
            return
        }
        synchronized(clients) {
            // An existing client is kept, e.g. one the member snapshot created first; the flag
            // isPublisher gave it when it was built is not recomputed.
            if (!clients.containsKey(myId)) {
                // selfUuid is set above before this runs, so newUserClient's isPublisher check is
                // already true for this uuid.
                clients[myId] = newUserClient(AMSDKUser(myId, null, null, AMSDKMemberType.MEMBER_INNER,
                    AMSDKMeetingRoom.MEETING_NORMAL, null, null, "", "", null, null, null, null, null, null))
            }
        }
    }

    fun getClient(uuid: String?): AMSDKMeetingClientImpl? {
        if (uuid == null) {
            return null
        }
        return synchronized(clients) { clients[uuid] }
    }

    fun getPublisherClient(): AMSDKMeetingClientImpl? = getClient(selfUuid)

    fun isPublisher(uuid: String?): Boolean = uuid != null && uuid == selfUuid

    /**
     * True for a member's client; the MCU and screen-share feeds have no user.
     */
    fun hasMember(uuid: String?): Boolean = getClient(uuid)?.getUser() != null

    /**
     * A meeting room of room type "mcu" (a hardware room).
     */
    fun isCiscoDevice(uuid: String?): Boolean {
        val client = getClient(uuid) ?: return false
        // Requiring a user keeps the MCU and screen-share feeds, which share the map, from ever
        // counting.
        return client.getUser() != null && client.getRoomType() == AMSDKMeetingRoom.MEETING_MCU
    }

    /**
     * The id after the "screen" prefix of a share stream, the id of the member or projector that
     * shares; a stream id without one is its own share id.
     */
    fun getShareId(streamId: String?): String? {
        // E.g. "screen42" gives "42", "abc" stays "abc", "screen" alone becomes empty and so
        // returns "screen", and null returns null.
        val id = streamId?.removePrefix("screen")
        return if (TextUtils.isEmpty(id)) streamId else id
    }

    /**
     * The member who shares the given stream, null when a projector shares it.
     */
    fun getShareUser(streamId: String?): AMSDKMeetingClientImpl? {
        // The lookup uses the share id, and a client without a user, such as a feed, gives null.
        return getClient(getShareId(streamId))?.takeIf { it.getUser() != null }
    }

    fun onUsersMsg(type: Int, message: List<AMSDKUserMsg>) {
        AMSDKLogger.debug(TAG, "onUsersMsg ${AMSDKUserMsg.msgToString(type)} $message")
        when (type) {
            // The snapshot is told with INIT_NOTIFY, after its devices are applied.
            AMSDKUserMsg.INIT -> addOrUpdateUsers(message)
            AMSDKUserMsg.INIT_NOTIFY -> {
                notifyListChange(AMSDKClientListEvent.EVENT_INIT)
                notifyOnlineCount()
            }
            // Only new members raise EVENT_ADD; new details for known members change them
            // silently.
            AMSDKUserMsg.ADD_MEMBER, AMSDKUserMsg.CHECK_MEMBER_LIST -> {
                if (addOrUpdateUsers(message)) {
                    notifyListChange(AMSDKClientListEvent.EVENT_ADD)
                }
            }
            AMSDKUserMsg.REMOVE_MEMBER -> removeUsers(message)
            AMSDKUserMsg.KICK -> kickUsers(message)
            AMSDKUserMsg.MAIN_SPEAKER_CHANGE -> changeMainSpeaker(message)
            AMSDKUserMsg.RINGING -> {
                // A notice goes out only when a client's ringing state really changes, and unknown
                // uuids are skipped.
                message.forEach { msg ->
                    val client = getClient(msg.uuid) ?: return@forEach
                    if (client.isRinging() != msg.ringing) {
                        client.setIsRing(msg.ringing)
                        notifyStatus(client, AMSDKStatusEvent.STATUS_RINGING)
                    }
                }
            }
            else -> AMSDKLogger.warn(TAG, "unhandled user msg type $type")
        }
    }

    /**
     * Applies a device message to its member's client. A given stream is attached to the client,
     * or detached when the message is an offline one. needNotify false applies it silently (the
     * snapshot's devices, the publisher's own state).
     */
    fun onDeviceMsg(msg: AMSDKDeviceMsg, stream: AMRTCMediaStream?, needNotify: Boolean = true) {
        val client = getClient(msg.uuid)
        // Messages for uuids with no client are dropped, e.g. a device message that arrives before
        // the member snapshot.
        if (client == null) {
            AMSDKLogger.warn(TAG, "no client for device msg $msg")
            return
        }
        // Without a stream the client's stream stays as it is; with one, an offline message
        // detaches the current stream, and any other message attaches the given one unless it is
        // already the same object.
        if (stream != null) {
            if (msg.deviceMsgType == AMSDKDeviceMsg.TYPE_OFFLINE) {
                if (client.getMediaStream() != null) {
                    client.setMediaStream(null)
                }
            } else if (client.getMediaStream() !== stream) {
                client.setMediaStream(stream)
            }
        }
        // The state is captured before the update so that the changes below can be judged against
        // it.
        val wasOnline = client.isOnline()
        val wasRinging = client.isRinging()
        val quality = client.getNetworkQuality()
        val netStatus = client.getNetworkStatus()
        client.updateDeviceState(msg)
        // Only ONLINE and RINGING messages carry a ringing flag worth applying.
        if (msg.deviceMsgType == AMSDKDeviceMsg.TYPE_ONLINE || msg.deviceMsgType == AMSDKDeviceMsg.TYPE_RINGING) {
            client.setIsRing(msg.ringing)
        }
        val online = client.isOnline()
        if (needNotify) {
            // ONLINE and OFFLINE notify only on a real transition, e.g. an ONLINE message for a
            // member already online raises nothing; mute, video, talking and stream-ready always
            // notify.
            val event = when (msg.deviceMsgType) {
                AMSDKDeviceMsg.TYPE_ONLINE -> if (!wasOnline && online) AMSDKStatusEvent.STATUS_ONLINE else null
                AMSDKDeviceMsg.TYPE_OFFLINE -> if (wasOnline && !online) AMSDKStatusEvent.STATUS_OFFLINE else null
                AMSDKDeviceMsg.TYPE_MUTE -> AMSDKStatusEvent.STATUS_AUDIO
                AMSDKDeviceMsg.TYPE_VMUTE -> AMSDKStatusEvent.STATUS_VIDEO
                AMSDKDeviceMsg.TYPE_TALKING -> AMSDKStatusEvent.STATUS_TALKING
                AMSDKDeviceMsg.TYPE_STREAM_READY -> AMSDKStatusEvent.STATUS_STREAM_READY
                AMSDKDeviceMsg.TYPE_RINGING -> if (wasRinging != client.isRinging()) AMSDKStatusEvent.STATUS_RINGING else null
                // Either a grade change or a status change raises the network notice.
                AMSDKDeviceMsg.TYPE_NETWORK_QUALITY ->
                    if (quality != client.getNetworkQuality() || netStatus != client.getNetworkStatus()) {
                        AMSDKStatusEvent.STATUS_NETWORK_QUALITY
                    } else {
                        null
                    }
                else -> null
            }
            event?.let { notifyStatus(client, it) }
        }
        // The online count is told even when needNotify is false, so the count stays right during
        // the silent snapshot.
        if (wasOnline != online) {
            notifyOnlineCount()
        }
    }

    fun dispatchVideoEvent(videoId: String?) {
        getClient(videoId)?.let { notifyStatus(it, AMSDKStatusEvent.STATUS_VIDEO) }
    }

    /**
     * Notifies unconditionally, even when the client was already ringing.
     */
    fun onStartCallRinging(client: AMSDKInternalMeetingClient) {
        client.setIsRing(true)
        notifyStatus(client, AMSDKStatusEvent.STATUS_RINGING)
    }

    fun cancelRingingStatus(client: AMSDKInternalMeetingClient) {
        if (client.isRinging()) {
            client.setIsRing(false)
            notifyStatus(client, AMSDKStatusEvent.STATUS_RINGING)
        }
    }

    fun onMcuComing(stream: AMRTCMediaStream) {
        onFeedStart(stream, true)
    }

    fun onScreenShareStart(stream: AMRTCMediaStream) {
        onFeedStart(stream, false)
    }

    /**
     * Returns the removed MCU client, or null when no MCU client has that stream id.
     */
    fun onMcuUnSubscribe(stream: AMRTCMediaStream): AMSDKMeetingClientImpl? {
        return onFeedStop(stream, AMSDKClientType.TYPE_MCU)
    }

    fun onScreenShareStop(stream: AMRTCMediaStream) {
        onFeedStop(stream, AMSDKClientType.TYPE_SCREEN_SHARE)
    }

    /**
     * Listeners are dropped too, so nothing is told after release; a later meeting has to register
     * its listeners again.
     */
    fun release() {
        synchronized(clients) {
            clients.clear()
        }
        stateListeners.clear()
        onlineUserChangeListener = null
        selfUuid = null
        masterUserId = null
        masterMemberUuid = null
    }

    private fun onFeedStart(stream: AMRTCMediaStream, isMcu: Boolean) {
        // A stream without an id cannot be keyed and is ignored.
        val id = stream.streamId ?: return
        var added = false
        // Lookup and creation happen under one lock, so two starts of the same feed can't build
        // two clients; added records which of the two happened.
        val client = synchronized(clients) {
            clients[id] ?: AMSDKMeetingClientImpl(stream, false, isMcu, !isMcu).also {
                clients[id] = it
                added = true
            }
        }
        // The same stream object is not set again.
        if (client.getMediaStream() !== stream) {
            client.setMediaStream(stream)
        }
        if (isMcu) {
            // gives the MCU feed its join time
            client.updateDeviceState(AMSDKDeviceMsg(AMSDKDeviceMsg.TYPE_ONLINE, AMSDKMeetingDevice.DEVICE_MCU, uuid = id))
        }
        // A new feed changes the list and the online count; a known feed only reports that its
        // stream is ready.
        if (added) {
            notifyListChange(AMSDKClientListEvent.EVENT_ADD)
            notifyOnlineCount()
        } else {
            notifyStatus(client, AMSDKStatusEvent.STATUS_STREAM_READY)
        }
    }

    private fun onFeedStop(stream: AMRTCMediaStream, type: AMSDKClientType): AMSDKMeetingClientImpl? {
        val id = stream.streamId ?: return null
        val client = synchronized(clients) {
            // The client is removed only if it has the expected type, so stopping a screen share
            // can never remove an MCU client with the same id.
            clients[id]?.takeIf { it.getClientType() == type }?.also { clients.remove(id) }
        } ?: return null
        if (type == AMSDKClientType.TYPE_MCU) {
            client.updateDeviceState(AMSDKDeviceMsg(AMSDKDeviceMsg.TYPE_OFFLINE, AMSDKMeetingDevice.DEVICE_MCU, uuid = id))
        }
        // The stream is detached after the removal and before the listeners are told.
        client.setMediaStream(null)
        notifyListChange(AMSDKClientListEvent.EVENT_REMOVE)
        notifyOnlineCount()
        return client
    }

    /**
     * Returns true when a member was added. A known member gets the new user info and keeps its
     * devices.
     */
    private fun addOrUpdateUsers(message: List<AMSDKUserMsg>): Boolean {
        var added = false
        synchronized(clients) {
            message.forEach { msg ->
                val user = toUser(msg)
                // New uuids get a new client; a known member gets the new user with the old user's
                // devices appended.
                val client = clients[msg.uuid]
                if (client == null) {
                    clients[msg.uuid] = newUserClient(user)
                    added = true
                } else {
                    // A client under this uuid that has no user, a feed, is left untouched.
                    val oldUser = client.getUser() ?: return@forEach
                    user.deviceList.addAll(oldUser.deviceList)
                    client.updateUser(user)
                    // The new user may have another user id, so the master flag is recomputed.
                    updateMaster(client)
                }
            }
        }
        return added
    }

    /**
     * The publisher's own client stays.
     */
    private fun removeUsers(message: List<AMSDKUserMsg>) {
        val removed = synchronized(clients) {
            // Removes inside the filter under the lock; the publisher and user-less feed clients
            // are skipped, and so are uuids with no client.
            message.filter { msg ->
                !isPublisher(msg.uuid) && clients[msg.uuid]?.getUser() != null && clients.remove(msg.uuid) != null
            }
        }
        if (removed.isNotEmpty()) {
            notifyListChange(AMSDKClientListEvent.EVENT_REMOVE)
            notifyOnlineCount()
        }
    }

    /**
     * A kicked member goes offline; a kick of the publisher itself ends its meeting
     * REMOVED_FROM_MEETING.
     */
    private fun kickUsers(message: List<AMSDKUserMsg>) {
        var selfKicked = false
        var onlineChanged = false
        message.forEach { msg ->
            if (isPublisher(msg.uuid)) {
                selfKicked = true
                return@forEach
            }
            val client = getClient(msg.uuid) ?: return@forEach
            val wasOnline = client.isOnline()
            val wasRinging = client.isRinging()
            client.kickFromConference()
            // A client that was online reports OFFLINE; otherwise, if it was ringing, it reports a
            // ringing change; a client that was neither reports nothing.
            if (wasOnline) {
                onlineChanged = true
                notifyStatus(client, AMSDKStatusEvent.STATUS_OFFLINE)
            } else if (wasRinging) {
                notifyStatus(client, AMSDKStatusEvent.STATUS_RINGING)
            }
        }
        if (onlineChanged) {
            notifyOnlineCount()
        }
        // The leave comes after the other members' notices and the online count, and it ends the
        // publisher's own meeting.
        if (selfKicked) {
            AMSDKLogger.warn(TAG, "publisher kicked from meeting")
            AMSDKInstanceHolder.getMeetingManager()?.dispatcherLeaveRoom(InternalLeaveCode.CODE_REMOVED_FROM_MEETING, null, "user has been removed")
        }
    }

    /**
     * newUUID, when given, names the new main speaker; otherwise the message's own uuid does. An
     * empty message leaves the meeting without one.
     */
    private fun changeMainSpeaker(message: List<AMSDKUserMsg>) {
        val speaker = message.firstOrNull()?.let {
            // E.g. uuid "a" with newUUID "b" makes "b" the speaker; an empty newUUID makes "a" the
            // speaker.
            if (TextUtils.isEmpty(it.newUUID)) it.uuid else it.newUUID
        }
        val changed = synchronized(clients) {
            // Picks only clients whose flag is wrong, e.g. when A hands over to B, both A (true to
            // false) and B (false to true) change and are notified.
            clients.values.filter { it.isMainSpeaker() != (it.getUuid() == speaker) }
        }
        changed.forEach {
            it.setMainSpeaker(it.getUuid() == speaker)
            notifyStatus(it, AMSDKStatusEvent.STATUS_MAIN_SPEAKER)
        }
    }

    private fun newUserClient(user: AMSDKUser): AMSDKMeetingClientImpl {
        // The publisher flag and the master flag are both set when the client is built.
        return AMSDKMeetingClientImpl(user, isPublisher(user.uuid)).also { updateMaster(it) }
    }

    private fun updateMaster(client: AMSDKMeetingClientImpl) {
        val user = client.getUser() ?: return
        // A match on either id makes a master, and an empty stored id never matches, e.g.
        // masterUserId "" with user id "" is false.
        client.setIsMaster((!TextUtils.isEmpty(masterMemberUuid) && user.uuid == masterMemberUuid)
                || (!TextUtils.isEmpty(masterUserId) && user.userId == masterUserId))
    }

    private fun toUser(msg: AMSDKUserMsg): AMSDKUser {
        return AMSDKUser(msg.uuid, msg.displayName, msg.empId, msg.memberType, msg.roomType, msg.screenCode,
            msg.roomId, msg.extensionPhone, msg.cellPhone, msg.deptName, msg.deptNameSplit, msg.jobDesc,
            msg.avatarUrl, msg.originalJsonStr, msg.email)
    }

    private fun notifyListChange(event: AMSDKClientListEvent) {
        // The list is copied once and every listener is given the same copy.
        val list = allClients
        stateListeners.forEach { it.onClientListChange(list, event) }
    }

    private fun notifyStatus(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
        stateListeners.forEach { it.onClientStatusChange(client, event) }
    }

    private fun notifyOnlineCount() {
        // The count is of online clients, so it includes the MCU and screen-share feeds when they
        // are online.
        onlineUserChangeListener?.onOnlineUserChanged(onlineClients.size)
    }
}
