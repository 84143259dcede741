/*
 * Converts a raw key-value map into a typed meeting config and supplies the shared steps that
 * concrete initializers chain while a meeting starts. transformConfigs picks one of three config
 * types by member type, fills the common fields through checkCommonConfig, and reports missing
 * required values through InitializeCallBack, or throws in debuggable apps. Subclasses implement
 * startInit and cancel, set initialResult, and then combine the protected Observable steps:
 * listing ICE servers through the action handler, probing them for the best one, fetching client
 * media configs and building the JSON join parameters. Each step logs its progress and warnings to
 * AMSDKMonitor.
 */
package com.obravex.meeting.impl.initialize

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCDetectCompletionHandler
import com.obravex.mediasdk.connection.AMRTCDetectPublicInfo
import com.obravex.mediasdk.connection.AMRTCDetectRelayInfo
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.mediasdk.connection.AMRTCMediaConnectionMode
import com.obravex.mediasdk.connection.AMRTCMediaLocalTurnDetect
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.AMSDKMediaConnectMode
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.InternalDefaultLoggerPrinter
import com.obravex.meeting.impl.status.AMSDKMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * 会议的初始化器
 */
abstract class AMSDKMeetingInitializer {

    /**
     * Result handed to InitializeCallBack.onSuccess. Only meetingConfigs is fixed at construction;
     * the other fields start null and are filled in later, and queryIceServerCandidates reads
     * meetingActionHandler from the instance held in initialResult.
     */
    class InitializeResult(val meetingConfigs: AMSDKInternalMeetingConfigs) {
        var messageChannel: AMSDKMessageChannel? = null
        var bizParams: JSONObject? = null
        var meetingActionHandler: AMSDKMeetingActionHandler? = null
        var mediaConfigs: String? = null
    }

    /**
     * transformConfigs and checkPermission call onFailed with an InitErrorCode value and a
     * readable message, then return null or false in the same step so the caller stops.
     */
    interface InitializeCallBack {
        fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: InitializeResult)
        fun onFailed(errCode: String, msg: String)
    }

    companion object {

        private val TAG = "AMSDKMeetingInitializer"

        /**
         * Step keys for AMSDKMonitor.recordProcess, recorded once when a step starts and again
         * with success true or false when it ends. queryIceServerCandidates and
         * fetchDeviceMediaConfigs write these values as literal strings, so changing a constant's
         * value means changing those literals too.
         */
        const val PROGRESS_MEMBER_LIST = "meeting.memberList"
        const val PROGRESS_MEETING_INFO = "meeting.getMeetingInfo"
        const val PROGRESS_STATUS_CHANNEL = "meeting.meetingSignaling"
        const val PROGRESS_ICE_SERVER_GET_ICE_SERVER_LIST = "meeting.detectIceServer.getIceServerList"
        const val PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT = "meeting.detectIceServer.localTurnDetect"
        const val PROGRESS_ICE_CONNECT = "meeting.iceConnect"
        const val PROGRESS_FETCH_MEDIA_CONFIGS = "meeting.getClientConfig"

        /**
         * Returns null whenever a required key is missing, after onFailed has been called. Every
         * read uses a safe cast, so a value of the wrong type counts as missing: appointmentId
         * passed as the Int 5 instead of 5L is reported as not set. A missing or mistyped
         * memberType selects MEMBER_OUTER.
         */
        @JvmStatic
        fun transformConfigs(configs: Map<String, Any?>, callback: InitializeCallBack): IAMSDKBaseMeetingConfig? {

            val memberType = configs["memberType"] as? AMSDKMemberType
                    ?: AMSDKMemberType.MEMBER_OUTER
            // postParamsIllegal needs a Context to test for a debuggable app, so a missing
            // appContext is always reported through onFailed, even in debuggable builds.
            val appContext = configs["appContext"] as? Context ?: run {
                callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "you should set appContext first")
                return null
            }

            val loggerPrinter = configs["loggerPrinter"] as? AMSDKLoggerPrinter

            when (memberType) {
                // Outer members always use the TYPE_WSS channel and get their printer wrapped in
                // InternalDefaultLoggerPrinter tagged with clientAppId. The other two branches
                // pass the caller's printer, possibly null, straight through.
                AMSDKMemberType.MEMBER_OUTER -> {
                    val userId = configs["userId"] as? String ?: return postParamsIllegal(appContext, "userId", callback) as? IAMSDKBaseMeetingConfig
                    val memberUuid = configs["memberUuid"] as? String ?: return postParamsIllegal(appContext, "memberUuid", callback) as? IAMSDKBaseMeetingConfig
                    val meetingToken = configs["meetingToken"] as? String ?: return postParamsIllegal(appContext, "meetingToken", callback) as? IAMSDKBaseMeetingConfig
                    val meetingDomain = configs["meetingDomain"] as? String
                            ?: return postParamsIllegal(appContext, "meetingDomain", callback) as? IAMSDKBaseMeetingConfig
                    val clientAppId = configs["clientAppId"] as? String ?: return postParamsIllegal(appContext, "clientAppId", callback) as? IAMSDKBaseMeetingConfig
                    val internalLoggerPrinter = InternalDefaultLoggerPrinter(AMSDKSystemUtils.isDebuggable(appContext), loggerPrinter, appContext)
                    internalLoggerPrinter.updateClientAppId(clientAppId)
                    val commonConfig = checkCommonConfig(appContext, configs, AMSDKChannelType.TYPE_WSS, internalLoggerPrinter, callback)
                            ?: return null
                    return AMSDKMemberMeetingConfig(commonConfig, userId, memberUuid, meetingToken, meetingDomain, clientAppId)
                }
                // Meeting-room members always use TYPE_HTTP; isMcu defaults to false, and
                // bizParams and networkClient may be null.
                AMSDKMemberType.MEMBER_MEETING_ROOM -> {
                    val memberUuid = configs["memberUuid"] as? String ?: return postParamsIllegal(appContext, "memberUuid", callback) as? IAMSDKBaseMeetingConfig
                    val bizParams = configs["bizParams"] as? JSONObject
                    val appointmentId = configs["appointmentId"] as? Long ?: return postParamsIllegal(appContext, "appointmentId", callback) as? IAMSDKBaseMeetingConfig
                    val isMcu = configs["isMcu"] as? Boolean ?: false
                    val networkCaller = configs["networkClient"] as? AMSDKNetworkCallClient

                    val commonConfig = checkCommonConfig(appContext, configs, AMSDKChannelType.TYPE_HTTP, loggerPrinter, callback)
                            ?: return null
                    return AMSDKRoomMeetingConfig(commonConfig, memberUuid, appointmentId, isMcu, networkCaller, bizParams)
                }
                else -> {
                    val userId = configs["userId"] as? String ?: return postParamsIllegal(appContext, "userId", callback) as? IAMSDKBaseMeetingConfig
                    val bizParams = configs["bizParams"] as? JSONObject
                    val networkCaller = configs["networkClient"] as? AMSDKNetworkCallClient
                    val channelType = configs["channelType"] as? Int
                    val commonConfig = checkCommonConfig(appContext, configs, checkValidateChannel(channelType), loggerPrinter, callback)
                            ?: return null
                    return AMSDKUserMeetingConfig(commonConfig, userId, networkCaller, bizParams)
                }
            }
        }

        /**
         * Only meetingUuid and eglBase are required. Every other key falls back to a fixed default
         * when absent or mistyped, for example speakerEnabled true, aecDumpFileLimitSize -1 and
         * ClientType "Android_mediaSDK", while dataChannelEnabled, videoBitrate and
         * aecDumpFilePath stay null. The whole raw map is passed into the result as well.
         */
        private fun checkCommonConfig(
                appContext: Context,
                rawConfig: Map<String, Any?>,
                validateChannelType: Int,
                loggerWriter: AMSDKLoggerPrinter?,
                callback: InitializeCallBack
        ): AMSDKCommonMeetingConfig? {
            val meetingUuid = rawConfig["meetingUuid"] as? String
                    ?: return postParamsIllegal(appContext, "meetingId", callback) as? AMSDKCommonMeetingConfig
            val eglBase = rawConfig["eglBase"] as? AMSDKEglBase
                    ?: return postParamsIllegal(appContext, "elgBase", callback) as? AMSDKCommonMeetingConfig
            val speakerEnabled = rawConfig["speakerEnabled"] as? Boolean ?: true
            val aecDumpEnabled = rawConfig["aecDumpEnabled"] as? Boolean ?: false
            val aecDumpFileLimitSize = rawConfig["aecDumpFileLimitSize"] as? Int ?: -1
            val aecDumpFilePath = rawConfig["aecDumpFilePath"] as? String

            // A missing connectionMode means CLIENT. The when below has no else branch, so every
            // AMSDKMediaConnectMode value needs a matching branch for this to compile.
            val innerMediaConnectMode = rawConfig["connectionMode"] as? AMSDKMediaConnectMode
                    ?: AMSDKMediaConnectMode.CLIENT
            val mediaConnectMode = when (innerMediaConnectMode) {
                AMSDKMediaConnectMode.SERVER -> AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer
                AMSDKMediaConnectMode.CLIENT -> AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient
            }
            val supportVideo = rawConfig["supportVideo"] as? Boolean ?: true
            val cameraOpen = rawConfig["cameraOpen"] as? Boolean ?: true
            val needPreCreate = rawConfig["usePre"] as? Boolean ?: false
            val autoAdjustAudioFocus = rawConfig["autoAdjustAudioFocus"] as? Boolean ?: true
            val useDataChannel = rawConfig["dataChannelEnabled"] as? Boolean
            val muteAudio = rawConfig["muteAudio"] as? Boolean ?: false
            val clientType = rawConfig["ClientType"] as? String ?: "Android_mediaSDK"
            val videoBitrate = rawConfig["videoBitrate"] as? Int
            val secureTransport = rawConfig["secureTransport"] as? Boolean ?: true
            val permissionCheck = rawConfig["permissionCheck"] as? Boolean ?: true

            return AMSDKCommonMeetingConfig(
                    appContext,
                    meetingUuid,
                    eglBase,
                    speakerEnabled,
                    supportVideo,
                    cameraOpen,
                    aecDumpEnabled,
                    useDataChannel,
                    aecDumpFileLimitSize,
                    aecDumpFilePath,
                    validateChannelType,
                    rawConfig,
                    mediaConnectMode,
                    loggerWriter,
                    needPreCreate,
                    autoAdjustAudioFocus,
                    muteAudio,
                    clientType,
                    videoBitrate,
                    secureTransport,
                    permissionCheck
            )
        }

        /**
         * The null return is typed Any? so each caller can cast it to its own return type inside
         * an elvis-return. In a debuggable app it throws IllegalArgumentException before onFailed
         * runs, so the callback is not reached there.
         */
        private fun postParamsIllegal(context: Context, paramsName: String, callback: InitializeCallBack): Any? {
            val errMessage = "you should set $paramsName first"
            if (AMSDKSystemUtils.isDebuggable(context)) {
                throw IllegalArgumentException(errMessage)
            }
            callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, errMessage)
            return null
        }

        // only channel type 1 is kept, anything else falls back to 2
        private fun checkValidateChannel(channelType: Int?): Int {
            return when (channelType) {
                AMSDKChannelType.TYPE_WSS -> AMSDKChannelType.TYPE_WSS
                else -> AMSDKChannelType.TYPE_HTTP
            }
        }


    }

    /**
     * Must be assigned before an Observable from queryIceServerCandidates is subscribed, because
     * that body reads it; reading it unset throws UninitializedPropertyAccessException.
     */
    internal lateinit var initialResult: InitializeResult

    abstract fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack)
    abstract fun cancel()


    /**
     * Camera permission matters only when config.supportVideo is true, while RECORD_AUDIO is
     * always required. The camera check runs first, so with both missing and video on, only the
     * camera failure is reported.
     */
    fun checkPermission(config: AMSDKCommonMeetingConfig, callback: InitializeCallBack): Boolean {
        val cameraGranted = ContextCompat.checkSelfPermission(config.context, Manifest.permission.CAMERA) == PERMISSION_GRANTED
        val audioGranted = ContextCompat.checkSelfPermission(config.context, Manifest.permission.RECORD_AUDIO) == PERMISSION_GRANTED
        if ((!cameraGranted && config.supportVideo)) {
            callback.onFailed(InitErrorCode.CODE_PERMISSION_NOT_GRANTED, "camera permission not granted")
            return false
        }
        if (!audioGranted) {
            callback.onFailed(InitErrorCode.CODE_PERMISSION_NOT_GRANTED, "audio permission not granted")
            return false
        }
        return true
    }


    /**
     * 查询 ice
     */
    protected fun queryIceServerCandidates(userId: String): Observable<List<AMRTCIceServer>> {
        // The shown callbacks call only onNext, never onComplete: a failed request or an
        // unparsable list yields an empty list, so the chain continues without ICE servers.
        // Because createWrapObservable uses Observable.create, the request runs again on each
        // subscription.
        return createWrapObservable<List<AMRTCIceServer>> { emitter ->
            AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList")
            val handler = initialResult.meetingActionHandler
            val mapParams = mapOf(
                "sdkVersion" to AMSDKMeetingManagerImpl.sdkVersion,
                "sysUserId" to userId
            )
            handler?.getIceServerList(mapParams, object : AMSDKResultCallBack<String>() {
                override fun onResult(result: String?) {
                    val json = JSON.parseObject(result)
                    // The iceServerList field holds its own JSON text, so it is parsed a second
                    // time; a null array takes the empty-list branch.
                    val serverList = JSON.parseArray(json.getString("iceServerList"))
                    if (serverList == null) {
                        AMSDKMonitor.event("conference", "initWarn",
                            mapOf("warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED, "warnMsg" to "get ice server list parse empty:$result"))
                        AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = false)
                        emitter.onNext(emptyList())
                        return
                    }
                    AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = true)
                    val list = ArrayList<AMRTCIceServer>()
                    // Non-object entries and entries lacking username, credential or url are
                    // skipped, so three servers where one has an empty credential yield two
                    // AMRTCIceServer values.
                    for (iceServer in serverList) {
                        if (iceServer !is JSONObject) {
                            continue
                        }
                        val username = iceServer.getString("username")
                        val credential = iceServer.getString("credential")
                        val url = iceServer.getString("url")
                        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(credential) && !TextUtils.isEmpty(url)) {
                            list.add(AMRTCIceServer(url, username, credential))
                        }
                    }
                    emitter.onNext(list)
                }

                override fun onError(errCode: String, errMsg: String?) {
                    AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = false)
                    AMSDKMonitor.event("conference", "initWarn",
                        mapOf("warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED, "warnMsg" to "code:$errCode, msg:$errMsg"))
                    emitter.onNext(emptyList())
                }
            }) ?: {
                //should not reach
                AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = false)
                AMSDKMonitor.event("conference", "initWarn",
                    mapOf("warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED, "warnMsg" to "message channel is null while query ice server list"))
                emitter.onNext(emptyList())
            }
        }
    }

    /**
     * recordProcess runs when this method is called, not when the returned Observable is
     * subscribed. FetchDeviceMediaConfigsAction receives this initializer and runs on
     * subscription.
     */
    protected fun fetchDeviceMediaConfigs(userId: String): Observable<Any> {
        AMSDKMonitor.recordProcess("meeting.getClientConfig")
        return createWrapObservable(FetchDeviceMediaConfigsAction(this, userId))
    }

    /**
     * An empty server list skips detection and emits one all-null IceDetectResult through
     * Observable.just, which then completes. An exception while creating or starting the detector
     * is logged and also yields an all-null result rather than an error.
     */
    protected fun queryBestIceServer(config: IAMSDKBaseMeetingConfig, iceServers: List<AMRTCIceServer>): Observable<IceDetectResult> {
        AMSDKMonitor.recordProcess(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT)
        if (iceServers.isEmpty()) {
            AMSDKMonitor.recordProcess(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT, success = false)
            return Observable.just(IceDetectResult(null, null, null))
        }
        return createWrapObservable {
            AMSDKLogger.debug(TAG, "queryBestIceServer iceServers:${JSON.toJSONString(iceServers)}")
            try {
                val mediaLocalTurnDetect = AMRTCMediaLocalTurnDetect(config.commonConfig.context, OnceTimeDetectCompletionHandler(it))
                mediaLocalTurnDetect.detectLocalTurnServerWithIceServices(iceServers)
            } catch (e: Exception) {
                AMSDKMonitor.event("conference", "initWarn", mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_ICE_DETECTED_FAILED,
                    "warnMsg" to e.localizedMessage
                ))
                AMSDKLogger.warn(TAG, "detectLocalTurnServerWithIceServices failed:$e")
                AMSDKMonitor.recordProcess(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT, success = false)
                it.onNext(IceDetectResult(null, null, null))
            }
        }

    }

    /**
     * Turns the detector callback into a single emission: the isComplete flag drops every later
     * onDetectComplete call, still answering true. Each list is cut to its first three entries, so
     * five public infos give three; a null list stays null.
     */
    private class OnceTimeDetectCompletionHandler(val emitter: ObservableEmitter<IceDetectResult>) : AMRTCDetectCompletionHandler {

        private var isComplete = false
        override fun onDetectComplete(publicInfos: MutableList<AMRTCDetectPublicInfo>?, relayInfos: MutableList<AMRTCDetectRelayInfo>?, localIp: String?): Boolean {
            if (isComplete) {
                return true
            }
            AMSDKMonitor.recordProcess(PROGRESS_ICE_SERVER_LOCAL_TURN_DETECT, success = true)
            isComplete = true
            AMSDKLogger.debug(TAG, "queryBestIceServer onDetectComplete:${JSON.toJSONString(publicInfos)}")
            val ips = if (publicInfos != null && publicInfos.size >= 3) {
                publicInfos.subList(0, 3)
            } else {
                publicInfos
            }
            val iceStates = if (relayInfos != null && relayInfos.size >= 3) {
                relayInfos.subList(0, 3)
            } else {
                relayInfos
            }
            // The best ICE reported to the monitor is the first public IP, falling back to localIp
            // when there are no public infos or the first has a null ip.
            if (ips != null && ips.isNotEmpty()) {
                AMSDKMonitor.updateBestIce(publicInfos?.get(0)?.ip ?: localIp)
            } else {
                AMSDKMonitor.updateBestIce(localIp)
            }
            emitter.onNext(IceDetectResult(ips, iceStates, localIp))
            return true
        }

    }

    /**
     * Holds up to three public and relay infos plus the local IP, or all three null when there
     * were no servers or detection failed to start.
     */
    protected class IceDetectResult(
        val publicIp: List<AMRTCDetectPublicInfo>?,
        val iceRtt: List<AMRTCDetectRelayInfo>?,
        val localIp: String?
    ) : AMSDKProguardKeep

    /**
     * bizInfo describes the member and media session, rtcWsRegInfo holds the registration URL and
     * the fields written by RtcWsRegInfo, and iceServices lists meetingInfo.iceServers.
     */
    protected fun buildJsonParams(
        isMcu: Boolean,
        selfUuid: String,
        meetingInfo: AMSDKMeetingInfo,
        sessionId: String?,
        configs: IAMSDKBaseMeetingConfig?,
        userToken: String? = null
    ): JSONObject {
        // ws/wss address turned into its http/https form
        val httpUrl = meetingInfo.rtcserverWsUrl?.let {
            when {
                TextUtils.isEmpty(it) -> {
                    it
                }
                it.startsWith("wss", true) -> {
                    it.replaceFirst("wss", "https", true)
                }
                it.startsWith("ws", true) -> {
                    it.replaceFirst("ws", "http", true)
                }
                else -> {
                    it
                }
            }
        }

        if (sessionId != null) {
            AMSDKMonitor.updateSessionId(sessionId)
        }

        val meetingMemberInfo = meetingInfo.memberInfo
        // MCU joins use bizType "mcu" and version 1, dial mcuAppointmentId as the destination, and
        // use extensionPhone as the number, falling back to memberUUID when it is null. Other
        // joins use bizType "conference", version 2 and the room id.
        val bizInfoJsonObj = if (isMcu) {
            JSONObject().apply {

                put("bizType", "mcu")
                put("display", meetingInfo.memberInfo?.displayName)
                put("userId", meetingMemberInfo?.empId)
                put("destinationNumber", meetingInfo.mcuAppointmentId.toString())

                put("number", meetingMemberInfo?.extensionPhone ?: meetingMemberInfo?.memberUUID)
                put("participant", meetingMemberInfo?.memberUUID)
                put("password", meetingInfo.passWord)
                put("version", 1)
                put("mediaSid", sessionId)

            }
        } else {
            JSONObject().apply {

                put("bizType", "conference")
                put("display", meetingMemberInfo?.displayName)
                put("userId", meetingMemberInfo?.empId)
                put("joinReason", "normalPublisherStreamJoin")
                put("mtype", "main")

                put("participant", meetingMemberInfo?.memberUUID)
                put("ptype", "mux-pubsub")
                put("recvVideoDefault", false)

                put("room", meetingInfo.roomid)
                put("mediaSid", sessionId)
                put("version", 2)

            }

        }

        // Added to bizInfo in either branch, only when the common config sets a bitrate.
        configs?.commonConfig?.videoBitrate?.let{bitrate ->
            bizInfoJsonObj.put("videoBitrate",bitrate)
        }

        val bizParams = json {

            to("bizInfo", bizInfoJsonObj)

            to("rtcWsRegInfo", json {
                to("url", httpUrl)
                to("params", json(
                    RtcWsRegInfo(
                        meetingInfo, selfUuid, userToken
                    )
                ))
            })

            // Each ICE server is written as its own JSON object through IceServerBlock; no list
            // gives an empty array.
            to("iceServices", JSONArray(meetingInfo.iceServers.orEmpty().map {
                json(IceServerBlock(
                    it
                ))
            }))

        }
        AMSDKLogger.debug(TAG, "build biz params:$bizParams")
        return bizParams
    }

    /**
     * Observable.create runs f once per subscriber, so each subscription repeats the work. f's
     * return value is discarded, which lets callers pass any lambda.
     */
    protected fun <T> createWrapObservable(f: (ObservableEmitter<T>) -> Any): Observable<T> {
        return Observable.create<T> {
            f(it)
        }
    }

    /**
     * Carries an init error code and message; the message also becomes the Exception message.
     */
    internal class InitializeException(val initErrCode: String, val initErrMessage: String) : Exception(initErrMessage)

}
