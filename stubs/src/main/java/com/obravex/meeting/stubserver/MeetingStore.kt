// Stands in for the meeting server: its meetings, their members and the status events it pushes.
package com.obravex.meeting.stubserver

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import okhttp3.WebSocket
import java.util.UUID

/** The source of every member here: all join through the SDK. */
internal const val SDK_MEMBER_SOURCE = "Saturn"

internal class StubError(val code: Int, message: String) : Exception(message)

internal class Meeting(val meetingUuid: String, val appointmentId: Long, val roomId: Int) {
    val members = LinkedHashMap<String, Member>()
    var masterUuid: String? = null
}

internal class Member(
    val uuid: String,
    val userId: String,
    val details: MemberDetails,
    var token: String,
    val memberType: Int
) {
    var online = 0
    var mute = 0
    var vmute = 0
    var talking = 0
    var ringing = 0

    fun callState() = JSONObject().also {
        it["hasVideo"] = if (vmute == 1) 0 else 1
        it["talking"] = talking
        it["mute"] = mute
        it["vmute"] = vmute
        it["online"] = online
        it["ringing"] = ringing
    }

    /**
     * The fields of the client's AMSDKUserState, plus userId.
     */
    fun state() = JSONObject().also {
        it["displayName"] = details.name
        it["empId"] = details.empId
        it["userId"] = userId
        it["extensionPhone"] = details.extensionPhone
        it["cellphone"] = details.cellPhone
        it["callState"] = callState()
        it["memberUUID"] = uuid
        it["memberType"] = memberType
        it["memberSource"] = SDK_MEMBER_SOURCE
        it["deptName"] = details.department?.substringAfterLast('/')
        it["deptNameSplit"] = details.department
        it["userAvatarUrl"] = details.avatar
        it["jobDesc"] = details.job
        it["email"] = details.email
        it["roomId"] = ""
        it["roomName"] = ""
        it["roomType"] = 0
    }
}

/**
 * All state changes happen under this object's lock. Pushes made while answering a request are
 * held back and sent after the answer.
 */
internal class MeetingStore(private val server: StubMeetingServer) {
    private val directory = MemberDirectory.load()
    private val meetings = HashMap<String, Meeting>()
    private val memberMeetings = HashMap<String, Meeting>()
    private val channels = HashMap<String, WebSocket>()
    private val pending = ArrayList<Pair<WebSocket, String>>()
    private var nextAppointmentId = 1001L
    private var nextRoomId = 5001

    @Synchronized
    fun channelOpened(memberUuid: String, socket: WebSocket) {
        channels[memberUuid] = socket
        memberOf(memberUuid)?.let { goOnline(it) }
        flush()
    }

    @Synchronized
    fun channelClosed(memberUuid: String, socket: WebSocket) {
        if (channels[memberUuid] !== socket) {
            return
        }
        channels.remove(memberUuid)
        val member = memberOf(memberUuid) ?: return
        if (member.online == 1) {
            member.online = 0
            push(memberMeetings.getValue(memberUuid), event(2, member), except = memberUuid)
        }
        flush()
    }

    @Synchronized
    fun closeAll() {
        channels.values.toList().forEach { it.close(1001, "server shutdown") }
    }

    @Synchronized
    fun channelRequest(socket: WebSocket, memberUuid: String, token: String?, request: JSONObject) {
        val body = request.getJSONObject("body") ?: JSONObject()
        val answer = try {
            val result = when (request.getString("messageType")) {
                "ping" -> JSONObject()
                "register" -> register(body.getString("token"))
                "meetinginfo" -> meetingInfo(
                    body.getString("meetingUuid"),
                    body.getString("memberUuid") ?: memberUuid,
                    body.getString("userId"),
                    token,
                    null
                )
                "geticeserverlist" -> iceServerList()
                "getclientconfig" -> clientConfig()
                "memberlist" -> memberList(memberUuid, body.getLong("appointmentId"))
                "mute" -> mute(body.getString("memberUuid"), body.getBooleanValue("status"), true)
                "vmute" -> mute(body.getString("memberUuid"), body.getBooleanValue("status"), false)
                "hangup" -> hangUp(body.getString("memberUuid"))
                "hangupall" -> hangUpAll(body.getLong("appointmentId"), memberUuid)
                else -> throw StubError(404, "unknown request ${request.getString("messageType")}")
            }
            MessageChannelSocket.answer(request, 200, "ok", result)
        } catch (e: StubError) {
            MessageChannelSocket.answer(request, e.code, e.message, null)
        }
        socket.send(answer)
        flush()
    }

    /**
     * api is the request path without its leading slashes.
     */
    @Synchronized
    fun httpRequest(api: String, params: JSONObject): Any {
        try {
            return when (api) {
                "conference/api/meetingInfo" -> meetingInfo(
                    params.getString("meetingUuid") ?: params.getString("meetingId"),
                    params.getString("memberUuid") ?: params.getString("member_uuid"),
                    params.getString("userId") ?: params.getString("sysUserId"),
                    params.getString("token"),
                    (params.getString("appointmentId") ?: params.getString("appointment_id"))?.toLongOrNull()
                )
                "conference/gbc/getIceServerList" -> iceServerList()
                "conference/api/getClientConfig" -> clientConfig()
                "conference/api/muteMeetingMember" ->
                    mute(params.getString("member_uuid"), params.getBooleanValue("status"), true)
                "conference/api/vmuteMeetingMember" ->
                    mute(params.getString("member_uuid"), params.getBooleanValue("status"), false)
                "conference/api/hangUpMeetingMember" -> hangUp(params.getString("member_uuid"))
                "conference/api/v2/hangUpAll" ->
                    hangUpAll(params.getString("appointmentId")?.toLongOrNull(), null)
                "conference/api/callMeetingMember" -> call(params.getString("member_uuid"))
                else -> throw StubError(404, "unknown api /$api")
            }
        } finally {
            flush()
        }
    }

    private fun register(token: String?): JSONObject {
        if (token.isNullOrEmpty()) {
            throw StubError(401, "token is empty")
        }
        val sls = server.slsInfo()
        return JSONObject().also {
            it["slsInfo"] = JSONObject().also { info ->
                info["project"] = sls.project
                info["logServiceEndpoint"] = sls.logServiceEndpoint
                info["logstore"] = sls.logstore
            }.toJSONString()
        }
    }

    /**
     * The meeting is found by meetingUuid (made when new) or else by appointmentId; the member
     * joins it when new, and goes online once its channel is open.
     */
    private fun meetingInfo(
        meetingUuid: String?,
        memberUuid: String?,
        userId: String?,
        token: String?,
        appointmentId: Long?
    ): JSONObject {
        val meeting = when {
            !meetingUuid.isNullOrEmpty() -> meetings.getOrPut(meetingUuid) {
                Meeting(meetingUuid, nextAppointmentId++, nextRoomId++)
            }
            appointmentId != null -> meetings.values.firstOrNull { it.appointmentId == appointmentId }
                ?: throw StubError(404, "no meeting with appointmentId $appointmentId")
            else -> throw StubError(400, "meetingUuid is empty")
        }
        val uuid = if (memberUuid.isNullOrEmpty()) UUID.randomUUID().toString() else memberUuid
        var member = meeting.members[uuid]
        if (member == null) {
            val memberUserId = userId ?: ""
            member = Member(
                uuid,
                memberUserId,
                directory.find(memberUserId.ifEmpty { uuid }),
                if (token.isNullOrEmpty()) UUID.randomUUID().toString() else token,
                if (directory.knows(memberUserId)) 1 else 3
            )
            memberMeetings[uuid]?.takeIf { it !== meeting }?.members?.remove(uuid)
            meeting.members[uuid] = member
            memberMeetings[uuid] = meeting
            if (meeting.masterUuid == null) {
                meeting.masterUuid = uuid
            }
            if (channels.containsKey(uuid)) {
                member.online = 1
            }
            push(meeting, event(20, member).also { it["memberList"] = listOf(member.state().toJSONString()) }, except = uuid)
            if (member.online == 1) {
                push(meeting, event(1, member), except = uuid)
            }
        } else {
            goOnline(member)
        }
        val master = meeting.members[meeting.masterUuid]
        return JSONObject().also {
            it["apiBaseUrl"] = server.baseUrl("http")
            it["signallingServerUrl"] = "${server.baseUrl("http")}/${StubMeetingServer.CHANNEL_PATH}"
            it["appointmentId"] = meeting.appointmentId
            it["mcuAppointmentId"] = 0
            it["token"] = member.token
            it["roomid"] = meeting.roomId
            it["masterUserId"] = master?.userId
            it["masterMemberUUID"] = meeting.masterUuid
            it["rtcZone"] = "local"
            it["rtcserverWsUrl"] = server.settings.rtcServerWsUrl ?: "${server.baseUrl("ws")}/rtc"
            it["iceServers"] = iceServers()
            it["memberInfo"] = JSONObject().also { info ->
                info["displayName"] = member.details.name
                info["empId"] = member.details.empId ?: ""
                member.userId.toLongOrNull()?.let { id -> info["userId"] = id }
                info["memberUUID"] = member.uuid
                info["cellPhone"] = member.details.cellPhone
                info["extensionPhone"] = member.details.extensionPhone
            }
        }
    }

    private fun iceServers() = JSONArray(server.iceServers().map {
        JSONObject().also { ice ->
            ice["url"] = it.url
            ice["username"] = it.username
            ice["credential"] = it.credential
        }
    })

    private fun iceServerList() = JSONObject().also { it["iceServerList"] = iceServers().toJSONString() }

    private fun clientConfig() = JSONObject().also { it["mediaSDKConfig"] = server.settings.mediaConfig }

    /**
     * Pushes the snapshot (event 22) to the asker alone.
     */
    private fun memberList(asker: String, appointmentId: Long?): JSONObject {
        val meeting = meetingOf(asker, appointmentId)
        val snapshot = JSONObject().also {
            it["eventId"] = 22
            it["memberList"] = meeting.members.values.map { member -> member.state().toJSONString() }
        }
        channels[asker]?.let { pending.add(it to MessageChannelSocket.push(snapshot)) }
        return JSONObject()
    }

    private fun mute(memberUuid: String?, mute: Boolean, audio: Boolean): JSONObject {
        val member = memberOf(memberUuid) ?: throw StubError(404, "no member $memberUuid")
        val flag = if (mute) 1 else 0
        val eventId = if (audio) {
            member.mute = flag
            if (mute) 3 else 4
        } else {
            member.vmute = flag
            if (mute) 8 else 9
        }
        push(memberMeetings.getValue(member.uuid), event(eventId, member))
        return JSONObject()
    }

    /**
     * Kick (10) goes to every member including the one removed, offline (2) to the others.
     */
    private fun hangUp(memberUuid: String?): JSONObject {
        val member = memberOf(memberUuid) ?: throw StubError(404, "no member $memberUuid")
        val meeting = memberMeetings.getValue(member.uuid)
        member.online = 0
        push(meeting, event(10, member))
        push(meeting, event(2, member), except = member.uuid)
        meeting.members.remove(member.uuid)
        memberMeetings.remove(member.uuid)
        return JSONObject()
    }

    private fun hangUpAll(appointmentId: Long?, asker: String?): JSONObject {
        val meeting = meetingOf(asker, appointmentId)
        push(meeting, JSONObject().also { it["eventId"] = 25 })
        meetings.remove(meeting.meetingUuid)
        meeting.members.keys.forEach { memberMeetings.remove(it) }
        return JSONObject()
    }

    private fun call(memberUuid: String?): JSONObject {
        val member = memberOf(memberUuid) ?: throw StubError(404, "no member $memberUuid")
        member.ringing = 1
        push(memberMeetings.getValue(member.uuid), event(0, member))
        return JSONObject()
    }

    private fun memberOf(memberUuid: String?): Member? =
        memberUuid?.let { memberMeetings[it]?.members?.get(it) }

    private fun meetingOf(memberUuid: String?, appointmentId: Long?): Meeting =
        appointmentId?.let { id -> meetings.values.firstOrNull { it.appointmentId == id } }
            ?: memberUuid?.let { memberMeetings[it] }
            ?: throw StubError(404, "no meeting for appointmentId $appointmentId")

    private fun goOnline(member: Member) {
        if (member.online == 0 && channels.containsKey(member.uuid)) {
            member.online = 1
            member.ringing = 0
            push(memberMeetings.getValue(member.uuid), event(1, member), except = member.uuid)
        }
    }

    private fun event(eventId: Int, member: Member) = JSONObject().also {
        it["eventId"] = eventId
        it["memberUUID"] = member.uuid
        it["callState"] = member.callState()
        it["callNumber"] = member.details.extensionPhone
        it["memberSource"] = SDK_MEMBER_SOURCE
    }

    private fun push(meeting: Meeting, event: JSONObject, except: String? = null) {
        val frame = MessageChannelSocket.push(event)
        for (uuid in meeting.members.keys) {
            if (uuid != except) {
                channels[uuid]?.let { pending.add(it to frame) }
            }
        }
    }

    private fun flush() {
        pending.forEach { (socket, frame) -> socket.send(frame) }
        pending.clear()
    }
}
