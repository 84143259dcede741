/*
 * Runs one meeting session for the app. joinMeeting turns a config map into a WebSocket or HTTP
 * initializer, and the init result then builds a client message bridge, an AMRTCMediaConnection
 * and a fresh AMSDKMemberManager. After that, realJoinMeeting starts signaling and arms a 60 s
 * join timeout. The inner ConferenceCallBackHandler receives events from the connection, the
 * bridge, the streams and the member manager, and turns them into member-state messages and status
 * changes. Failures and remote endings go through dispatcherLeaveRoom, and every ending path
 * reaches realLeaveMeeting. After that, mediaConnection is null, so the app-facing media calls do
 * nothing.
 */
package com.obravex.meeting.impl

import android.content.Context
import android.media.AudioManager
import android.os.Environment
import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.JSON
import com.obravex.mediasdk.connection.AMRTCMediaConnection
import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback
import com.obravex.mediasdk.connection.AMRTCMediaStreamController
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent
import com.obravex.mediasdk.connection.AMRTCStatsCallback
import com.obravex.mediasdk.connection.AMRTCStatsGroupListener
import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions
import com.obravex.mediasdk.stream.AMRTCMediaStreamState
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl
import com.obravex.meeting.impl.initialize.AMSDKChannelType
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKWebSocketMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKHttpMeetingInitializer
import com.obravex.meeting.impl.initialize.IAMSDKHTTPMeetingConfig
import com.obravex.meeting.impl.initialize.IAMSDKWSMeetingConfig
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.member.AMSDKMeetingClientImpl
import com.obravex.meeting.impl.member.AMSDKMeetingDevice
import com.obravex.meeting.impl.member.AMSDKMemberManager
import com.obravex.meeting.impl.member.AMSDKUserMsg
import com.obravex.meeting.impl.member.OnlineUserChangeListener
import com.obravex.meeting.impl.status.AMSDKClientMessageBridge
import com.obravex.meeting.impl.status.AMSDKClientMessageObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKInternalClientMessageBridgeImpl
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import com.obravex.meeting.impl.utils.AMSDKSystemUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.Delegates

import org.webrtc.MediaConfigureParamters
import org.webrtc.StatsReport

/**
 * Registers itself in AMSDKInstanceHolder when constructed. When this instance joins, joinMeeting
 * uses that holder to leave the meeting of any other instance registered after it, passing
 * resetManager false.
 */
class AMSDKMeetingManagerImpl : AMSDKMeetingManager(), AMSDKProguardKeep {

    /**
     * One handler instance is the callback for the media connection, the message bridge, the
     * member manager listeners and the local stream, so they all report into the same fields of
     * this manager.
     */
    private val meetingCallbackHandler = ConferenceCallBackHandler()
    /**
     * Created in initMediaConnection and set back to null at the end of realLeaveMeeting. Every
     * use goes through ?., so calls made outside that window do nothing.
     */
    private var mediaConnection: AMRTCMediaConnection? = null
    /**
     * Either taken from the initializer result or built by channel type in initMediaConnection.
     * realLeaveMeeting disconnects it but does not clear it.
     */
    private var clientMessageBridge: AMSDKClientMessageBridge? = null
    /**
     * Replaced by a new instance in initMediaConnection, so this first instance only serves calls
     * that arrive before init, and anything registered on it is lost.
     */
    private var memberManager: AMSDKMemberManager = AMSDKMemberManager()
    /**
     * Holds its own references to the connection and the member manager, which initMediaConnection
     * rebinds after replacing memberManager.
     */
    private var hdManager: AMSDKHDManager = AMSDKHDManager()

    /**
     * The pending join timeout from startJoinRoomTimeoutTask; it is null when no timeout is armed.
     */
    private var joinRoomTask: AMSDKSchedulerUtils.AMSDKTask? = null
    /**
     * Forwards meeting events to the app callback that joinMeeting sets as delegate.
     */
    internal var mainCallback: AMSDKMainThreadCallBack =
        AMSDKMainThreadCallBack()
    // Every change reaches the app's onMeetingStatusChange through mainCallback.
    private var meetingStatus: AMSDKMeetingStatus by MeetingStatusObservable(
        AMSDKMeetingStatus.STATUS_IDLE,
        AMSDKMeetingStatus.STATUS_IDLE, this
    )
    /**
     * Filled during initialization with meeting ids, app context and common config. It is read
     * throughout for switches such as supportVideo, isMcu and the default audio and camera states.
     */
    internal var meetingConfigs: AMSDKInternalMeetingConfigs = AMSDKInternalMeetingConfigs()
    /**
     * Sends call, hang-up and mute requests. initMediaConnection fills it from the bridge only
     * while it is still null and only when the bridge implements AMSDKMeetingActionHandler.
     */
    internal var meetingActionHandler: AMSDKMeetingActionHandler? = null
    /**
     * Set through compareAndSet when switchCamera accepts a switch. While it is set, further
     * switches are refused until 1500 ms have passed.
     */
    internal var isSwitchingCamera: AtomicBoolean = AtomicBoolean(false)
    /**
     * Time of the last accepted camera switch, in epoch milliseconds.
     */
    private var lastSwitchCameraTimeStamp = 0L
    /**
     * The media configs from the init result, stored as delivered.
     */
    private var deviceMediaConfigs: String? = null
    /**
     * Set on a transient audio-focus loss so that the next gain restores the recorded mic state
     * and output device. muteAudio() clears it.
     */
    private var needRestoreAutoAdjustAudioStatus = false
    /**
     * The mic state captured at a transient focus loss, restored on the next gain.
     */
    private var autoAdjustAudioEnableRecord = false
    /**
     * The output device selected at a transient focus loss, reapplied on gain through
     * changeAudioOutput when it is not null.
     */
    private var lastAudioOutputDevice: AMRTCAudioManager.AudioDevice? = null


    /**
     * Registers this instance as the latest manager before any meeting starts; joinMeeting later
     * compares the holder's entry against this.
     */
    init {
        AMSDKLogger.debug(LOG_TAG, "create new meeting manager")
        AMSDKInstanceHolder.setMeetingManager(this)
    }


    /**
     * Both helpers ask the connection to start or stop streaming video for videoId. Without a
     * connection they do nothing.
     */
    internal fun startRemotePlay(videoId: String?) {
        mediaConnection?.streamVideo(videoId, true)
    }

    internal fun stopRemotePlay(videoId: String?) {
        mediaConnection?.streamVideo(videoId, false)
    }

    /**
     * Only STATUS_IDLE starts a join. JOINING, JOINED and REJOINING fail at once on the given
     * callback. Any other status, such as FINISHED or ERROR, falls into the empty branch, and the
     * callback hears nothing.
     */
    override fun joinMeeting(configs: Map<String, Any?>, callback: AMSDKMeetingCallBack) {
        when (meetingStatus) {
            AMSDKMeetingStatus.STATUS_IDLE -> {
                (configs["loggerPrinter"] as? AMSDKLoggerPrinter)?.let {
                    // A printer in the raw map lets logging start before the config is parsed.
                    // Debug mode follows whether the app context is debuggable, and initMeeting
                    // repeats this from the parsed config.
                    val appContext = configs["appContext"] as? Context
                    AMSDKLogger.init(it, AMSDKSystemUtils.isDebuggable(appContext))
                }
                // Monitor recording is on for the join phase only; onJoinedMeeting switches it off
                // again.
                AMSDKMonitor.enableRecord(true)
                // A different manager held as the latest is left with resetManager false before
                // this join begins.
                if (AMSDKInstanceHolder.getLastMeetingManager() != this) {
                    AMSDKInstanceHolder.getLastMeetingManager()?.leaveMeeting(false)
                }
                // The delegate is set before initMeeting, so an initialization failure can already
                // reach the app through mainCallback.
                mainCallback.delegate = callback
                meetingStatus = AMSDKMeetingStatus.STATUS_JOINING
                initMeeting(configs, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                        // JOINING is set again before signaling starts. The flag tests
                        // meetingActionHandler, which initMediaConnection fills from the bridge
                        // when it was null; with an ecology bridge realJoinMeeting starts the
                        // status event stream, and with any other bridge it calls connect().
                        meetingStatus = AMSDKMeetingStatus.STATUS_JOINING
                        realJoinMeeting(meetingActionHandler is AMSDKEcologyClientMessageBridgeImpl)
                    }

                    override fun onFailed(errorMsg: String?) {
                        // Initialization failures go straight to the app as INITIALIZE_FAILED and
                        // bypass dispatcherLeaveRoom, so no leaveRoom report or teardown runs from
                        // here.
                        meetingStatus = AMSDKMeetingStatus.STATUS_ERROR
                        mainCallback.onError(AMSDKErrorCode.INITIALIZE_FAILED, errorMsg)
                    }
                })
            }
            AMSDKMeetingStatus.STATUS_JOINING -> {
                callback.onError(AMSDKErrorCode.INVALID_INVOCATION, "joining meeting, please wait")
            }
            AMSDKMeetingStatus.STATUS_JOINED, AMSDKMeetingStatus.STATUS_REJOINING -> {
                callback.onError(AMSDKErrorCode.INVALID_INVOCATION, "meeting started already")
            }
            else -> {
            }
        }
    }

    override fun leaveMeeting() {
        leaveMeeting(true)
    }


    /**
     * Both the public leave and a leave forced by another manager's join go through
     * dispatcherLeaveRoom. CODE_QUIT_CONFERENCE has no branch of its own there, so unless it
     * equals one of the listed codes it ends as NORMAL_QUIT with the message normal quit.
     */
    private fun leaveMeeting(resetManager: Boolean) {
        dispatcherLeaveRoom(InternalLeaveCode.CODE_QUIT_CONFERENCE, null, null, resetManager)
        mainCallback.stopMeetingCallBack()
    }

    //实际hang up 方法
    internal fun hangUp(client: AMSDKMeetingClient, callBack: AMSDKActionCallBack?) {
        // Only internal clients can be hung up. Any other client fails at once, with its runtime
        // class in the message.
        if (client !is AMSDKInternalMeetingClient) {
            callBack?.onFailed("client illegal with type ${client.javaClass}")
            return
        }
        // For a client that is not online, the ringing mark set by call() is cleared locally
        // before anything else happens.
        if (!client.isOnline()) {
            memberManager.cancelRingingStatus(client)
        }
        // Hanging up the publisher ends the whole meeting through realLeaveMeeting directly. No
        // leave code is dispatched, the app gets no finish callback and callBack is not called;
        // teardown itself sets the status to FINISHED.
        if (client.isPublisher()) {
            // leave by itself
            realLeaveMeeting(true)
        } else {
            AMSDKMonitor.action(
                "conference",
                "hangupInConference",
                mapOf("callee" to client.getName(), "level" to "info")
            )
            // Any other client is hung up through meetingActionHandler. With no handler, nothing
            // is sent and callBack is not called.
            meetingActionHandler?.hangUp(client, callBack)
        }
    }

    // 实际call的方法
    internal fun call(client: AMSDKMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        // Like hangUp, rejects any client that is not an AMSDKInternalMeetingClient.
        if (client !is AMSDKInternalMeetingClient) {
            callBack?.onFailed("client illegal with type ${client.javaClass}")
            return
        }
        // The client is marked as ringing before the request goes out. The mark is removed again
        // only if the request fails.
        memberManager.onStartCallRinging(client)
        AMSDKMonitor.action(
            "conference",
            "callInConference",
            mapOf("callee" to client.getUuid(), "level" to "info")
        )
        // The wrapper reports the result to the caller first, and on failure it then clears the
        // ringing state.
        meetingActionHandler?.call(client, type, object : AMSDKActionCallBack {
            override fun onSuccess() {
                callBack?.onSuccess()
            }

            override fun onFailed(errorMsg: String?) {
                callBack?.onFailed(errorMsg)
                memberManager.cancelRingingStatus(client)
            }
        })
    }

    /**
     * Hangs up every member through the action handler, using the publisher's user id or an empty
     * id when there is none. It does not wait for that request before tearing down locally, and
     * this path gives the app no onMeetingFinish.
     */
    override fun finishMeeting() {
        getPublisherClient()?.let { self ->
            meetingActionHandler?.hangUpAll(self.getUserId() ?: "", null)
        }
        realLeaveMeeting(true)
        // Set after realLeaveMeeting, so FINISHED wins even if teardown found the status at ERROR.
        meetingStatus = AMSDKMeetingStatus.STATUS_FINISHED
        mainCallback.stopMeetingCallBack()
    }

    override fun getStatus(): AMSDKMeetingStatus {
        return meetingStatus
    }

    /**
     * Only meetingId is exposed; every other key returns null.
     */
    override fun getAttribute(key: String): Any? {
        return when (key) {
            "meetingId" -> meetingConfigs.meetingId
            else -> null
        }
    }

    override fun isMCU(): Boolean {
        return meetingConfigs.isMcu
    }

    override fun getClient(uuid: String?): AMSDKMeetingClient? {
        return memberManager.getClient(uuid)
    }

    override fun getPublisherClient(): AMSDKMeetingClient? {
        return memberManager.getPublisherClient()
    }

    override fun getAllClients(): List<AMSDKMeetingClient> {
        return memberManager.allClients
    }

    override fun getOnlineClients(): List<AMSDKMeetingClient> {
        return memberManager.onlineClients
    }


    override fun startShareScreen() {
    }

    override fun stopShareScreen() {
    }

    /**
     * Hands the client's uuid to hdManager, which records it for stats tagging and passes it to
     * the connection's enableHDVideo.
     */
    override fun enableHDVideo(
        client: AMSDKMeetingClient, enable: Boolean
    ) {
        hdManager.enableHDVideo(client.getUuid(), enable)
    }

    override fun getSDKVersion(): String {
        return sdkVersion
    }

    /**
     * Ignored in meetings without video. Otherwise the connection streams or stops videoId, and
     * memberManager then dispatches a video event for that id.
     */
    internal fun enableVideo(videoId: String, enable: Boolean) {
        if (!meetingConfigs.commonConfig.supportVideo) {
            return
        }
        mediaConnection?.streamVideo(videoId, enable)
        memberManager.dispatchVideoEvent(videoId)
    }


    /**
     * A publisher mute is applied to the local mic at once. For every client the request is then
     * sent through meetingActionHandler; the monitor event names are mute and umute.
     */
    internal fun muteAudio(
        client: AMSDKMeetingClient,
        mute: Boolean,
        callBack: AMSDKActionCallBack?, syncPublish: Boolean = true
    ) {
        val uuid = client.getUuid()
        AMSDKLogger.debug(LOG_TAG, "muteAudio " + client.getName() + ' ' + mute)
        if (mute) {
            AMSDKMonitor.event(
                "conference",
                "mute",
                mapOf("to" to client.getName(), "topic" to "action", "level" to "info")
            )
        } else {
            AMSDKMonitor.event(
                "conference",
                "umute",
                mapOf("to" to client.getName(), "topic" to "action", "level" to "info")
            )
        }
        if (client.isPublisher()) {
            // The mic is switched before the server is told, so the change takes effect locally at
            // once.
            mediaConnection?.setAudioEnable(!mute)
            // 即时同步，本端开启了视频采集 这里要同步一下状态 对方才能立即要到麦克风
            if (syncPublish) {
                // With syncPublish set, a TYPE_MUTE device message goes into memberManager so the
                // member state updates without waiting for the server. The device type is that of
                // the first device in the user's list, or DEVICE_UNKNOWN when the list is null or
                // empty; the cast requires the publisher to be an AMSDKInternalMeetingClient.
                val type = (client as AMSDKInternalMeetingClient).getUser()?.deviceList?.takeIf { it.isNotEmpty() }
                    ?.get(0)?.deviceType ?: AMSDKMeetingDevice.DEVICE_UNKNOWN
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_MUTE,
                        type,
                        false,
                        null,
                        client.getUuid(),
                        false,
                        mute,
                        false,
                        false
                    ), null
                )
            }
        }
        // Sent for every client, the publisher included, whatever the value of syncPublish.
        meetingActionHandler?.muteAudio(uuid, mute, callBack)
    }

    internal fun muteVideo(
        client: AMSDKMeetingClient, mute: Boolean, callBack: AMSDKActionCallBack?, syncPublish: Boolean = true
    ) {
        // Without video support this returns before the server is told, and callBack is never
        // called.
        if (!meetingConfigs.commonConfig.supportVideo) {
            AMSDKLogger.debug(LOG_TAG, "skip muteVideo, not support video")
            return
        }
        AMSDKLogger.debug(LOG_TAG, "muteVideo " + client.getName() + ' ' + mute)
        val uuid = client.getUuid()
        // For any client, muting stops remote play of its uuid and unmuting starts it; this
        // happens before the publisher-only steps below.
        if (mute) {
            AMSDKMonitor.event(
                "conference",
                "muteVideo",
                mapOf("to" to client.getName(), "level" to "info")
            )
            if (!mute && !client.isVideoOn()) {
                enableVideo(client.getUuid(), true)
            }
            stopRemotePlay(uuid)
        } else {
            AMSDKMonitor.event(
                "conference",
                "unmuteVideo",
                mapOf("to" to client.getName(), "level" to "info")
            )
            startRemotePlay(uuid)
        }
        // Publisher status here comes from memberManager.isPublisher(uuid), not from
        // client.isPublisher. Only the publisher's own camera capture is started or stopped.
        if (memberManager.isPublisher(uuid)) {
            if (syncPublish) {
                // The same synchronous device message as in muteAudio, but as TYPE_VMUTE, with
                // mute in the sixth argument instead of the seventh.
                val type = (client as AMSDKInternalMeetingClient).getUser()?.deviceList?.takeIf { it.isNotEmpty() }
                    ?.get(0)?.deviceType ?: AMSDKMeetingDevice.DEVICE_UNKNOWN
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_VMUTE,
                        type,
                        false,
                        null,
                        client.getUuid(),
                        mute,
                        false,
                        false,
                        false
                    ),
                    null
                )
            }
            // The device message is fed before capture changes, so the member state shows the new
            // mute first. No second supportVideo check is needed, since the early return already
            // covers it.
            if (mute) {
                mediaConnection?.stopCameraCapture()
            } else {
                mediaConnection?.startCameraCapture()
            }
        }
        // As with audio, the request goes through the action handler for every client, after the
        // local steps.
        meetingActionHandler?.muteVideo(uuid, mute, callBack)
    }


    /**
     * Starts initialization and returns without waiting. The typed config picks a WebSocket or
     * HTTP initializer, which reports later through initCallback. The initializer is kept in
     * meetingConfigs so that realLeaveMeeting can cancel it.
     */
    private fun initMeeting(initParams: Map<String, Any?>, callBack: AMSDKActionCallBack) {
        // It stores the result in this manager, then builds the media connection from it.
        val initCallback = MeetingInitCallBack(this, callBack)
        // An unrecognized config reaches the else branch, which fails with the params
        // serialized as JSON.
        val baseConfig = AMSDKMeetingInitializer.transformConfigs(initParams, initCallback)
        // 配置
        AMSDKMonitor.preUpdateMeetingInfo(baseConfig?.commonConfig?.meetingId)
        // A printer in the parsed config replaces the one set in joinMeeting, and debug mode is
        // taken from the config's own context.
        baseConfig?.commonConfig?.loggerPrinter?.let {
            AMSDKLogger.init(it, AMSDKSystemUtils.isDebuggable(baseConfig.commonConfig.context))
        }
        // 初始化
        when (baseConfig) {
            is IAMSDKWSMeetingConfig -> {
                // WebSocket configs take the member uuid from the typed config. The HTTP branch
                // below reads it from the raw map's memberUuid entry instead.
                AMSDKMonitor.updateMeetingInfo(
                    null,
                    baseConfig.commonConfig.meetingId,
                    baseConfig.memberUuid,
                    false
                )
                // apply runs startInit on the new object before the assignment, so
                // meetingInitializer is set only once startInit has returned.
                meetingConfigs.meetingInitializer =
                    AMSDKWebSocketMeetingInitializer().apply {
                        startInit(baseConfig, initCallback)
                    }
            }
            is IAMSDKHTTPMeetingConfig -> {
                AMSDKMonitor.updateMeetingInfo(
                    null,
                    baseConfig.commonConfig.meetingId,
                    initParams["memberUuid"] as? String,
                    false
                )
                meetingConfigs.meetingInitializer =
                    AMSDKHttpMeetingInitializer().apply {
                        startInit(baseConfig, initCallback)
                    }
            }
            // transformConfigs has already reported why there is no config.
            null -> {
            }
            else -> {
                callBack.onFailed("nonsupport meeting config data:${JSON.toJSONString(initParams)}")
            }
        }
    }

    /**
     * Runs on a successful init result. It sets up the bridge and the media connection, wires
     * device audio events, builds a fresh memberManager and HD binding, then reports success to
     * callBack.
     */
    internal fun initMediaConnection(
        initResult: AMSDKMeetingInitializer.InitializeResult,
        callBack: AMSDKActionCallBack?
    ) {
        deviceMediaConfigs = initResult.mediaConfigs
        // 初始化sdk
        AMRTCLogger.debug(LOG_TAG, "initMediaConnection")
        // If the user left during initialization, the status here is FINISHED or ERROR. The result
        // is then discarded through dispatcherLeaveRoom as UNEXPECTED_STATUS with the text meeting
        // already init, and callBack is never called.
        if (meetingStatus != AMSDKMeetingStatus.STATUS_JOINING) {
            dispatcherLeaveRoom(InitErrorCode.CODE_ERROR_STATUS, null, "meeting already init ")
            return
        }
        // 呼叫实现类
        clientMessageBridge =
            initResult.meetingActionHandler as? AMSDKClientMessageBridge
                ?: if (meetingConfigs.commonConfig.channelType == AMSDKChannelType.TYPE_WSS) {
                // A bridge delivered by the init result is reused as is. Otherwise TYPE_WSS builds
                // the ecology bridge, which also takes the WebSocket user token, and any other
                // channel type builds the internal bridge. On both of these paths messageChannel
                // and appointmentId must be non-null, or !! throws.
                AMSDKEcologyClientMessageBridgeImpl(
                    initResult.messageChannel!!,
                    meetingConfigs.appointmentId!!,
                    meetingCallbackHandler,
                    meetingConfigs.wsUserToken
                )
            } else {
                AMSDKInternalClientMessageBridgeImpl(
                    initResult.messageChannel!!,
                    meetingConfigs.appointmentId!!,
                    meetingCallbackHandler
                )
            }
        // The observer is set again so that a bridge taken from the init result also reports into
        // meetingCallbackHandler. The connection built next uses the same handler for events and
        // enables the data channel by default only for non-MCU meetings, unless
        // commonConfig.dataChannel says otherwise. Bandwidth estimation is on only for non-MCU
        // meetings. The handler is passed as stream controller only when video is unsupported, the
        // only case where shouldDisableVideo can return true.
        clientMessageBridge?.updateMessageObserver(meetingCallbackHandler)
        // 创建底层实现
        mediaConnection =
            AMRTCMediaConnection(
                meetingCallbackHandler,
                initResult.bizParams,
                AMRTCMediaConnectionConfig.Builder()
                    .mediaConnectionMode(meetingConfigs.commonConfig.connectionMode)
                    .captureToTexture(true)
                    .context(meetingConfigs.appContext)
                    .okHttpClient(meetingConfigs.okHttpClient)
                    .eglBase(meetingConfigs.commonConfig.eglBase.rtcEglBase)
                    .mediaConfigs(initResult.mediaConfigs)
                    .dataChannelFlag(meetingConfigs.commonConfig.dataChannel ?: !meetingConfigs.isMcu)
                    .enableVideoHwAcceleration(false)
                    .useSimulcast(true)
                    .clientType(meetingConfigs.commonConfig.clientType)
                    .enableLogger(AMSDKSystemUtils.isDebuggable(meetingConfigs.appContext))
                    .enableBWE(!meetingConfigs.isMcu)
                    .enableAudioProximity(false)
                    // 用户配置是否扬声器优先
                    .useSpeakerLouder(meetingConfigs.commonConfig.defaultSpeakerOpen).build(),
                null,
                if (meetingConfigs.commonConfig.supportVideo) null else meetingCallbackHandler
            )
        // 注册音量变化事件
        (AMSDKDeviceManager.getManager(meetingConfigs.commonConfig.context) as? AMSDKDeviceManagerImpl)?.let {
            // Device audio events are attached to the connection's audio manager and removed again
            // in realLeaveMeeting. Both possible gaps, no audio manager or no
            // AMSDKDeviceManagerImpl, are reported as initWarn with the same message.
            mediaConnection?.audioManager?.apply {
                addAudioManagerEvents(it.audioEvents)
            } ?: AMSDKMonitor.event(
                "conference",
                "initWarn",
                mapOf("warnCode" to InitErrorCode.CODE_WARN_INTERNAL_STATUS_NOT_CORRECT, "warnMsg" to "audio events not registered, deviceManager is null")
            )
        } ?: AMSDKMonitor.event(
            "conference",
            "initWarn",
            mapOf("warnCode" to InitErrorCode.CODE_WARN_INTERNAL_STATUS_NOT_CORRECT, "warnMsg" to "audio events not registered, deviceManager is null")
        )
        // The AEC dump starts as soon as the connection exists. realLeaveMeeting stops it before
        // the connection disconnects.
        checkAndStartAecDump()
        // A handler that is already set is kept. Otherwise the bridge becomes the handler when it
        // also implements AMSDKMeetingActionHandler, and joinMeeting's success path tests this
        // field to choose how signaling starts.
        if (meetingActionHandler == null) {
            meetingActionHandler = clientMessageBridge as? AMSDKMeetingActionHandler
        }
        // Each init replaces memberManager with a fresh instance, and hdManager is rebound to it
        // and to the new connection.
        memberManager = AMSDKMemberManager()
        // The member manager reports online-count changes back to the handler, which passes them
        // to the media connection.
        memberManager.setOnlineUserChangeListener(meetingCallbackHandler)
        // The master and self ids come from meetingConfigs, so isPublisher and getPublisherClient
        // depend on those ids being filled before this point.
        memberManager.setMasterMemberUuid(meetingConfigs.masterUserId, meetingConfigs.masterMemberUUID)
        memberManager.setMyId(meetingConfigs.selfUuid)
        hdManager.init(mediaConnection, memberManager)
        // This is a hard cast, unlike the audio-event code above, so the device manager must be an
        // AMSDKDeviceManagerImpl whenever this option is on. realLeaveMeeting stops the handling
        // with the same cast.
        if (meetingConfigs.monitorScreenStatusForCamera) {
            (AMSDKDeviceManager.getManager(meetingConfigs.appContext) as AMSDKDeviceManagerImpl)
                .startAutoCameraStatusHandle()
        }
        checkAutoAdjustAudioChange()
        // Success is reported last, after memberManager has been replaced, so anything registered
        // on memberManager after this call goes onto the new instance.
        callBack?.onSuccess()
    }

    /**
     * Does nothing unless enableAecDump is set. The size limit goes to the connection unchanged.
     */
    private fun checkAndStartAecDump() {
        if (!meetingConfigs.commonConfig.enableAecDump) {
            return
        }
        val aecDumpFile = initAecDumpFile()
        mediaConnection?.startAECDump(aecDumpFile.absolutePath, meetingConfigs.commonConfig.aecDumpFileLimitSize)
    }


    /**
     * Without a configured path, a file named after the current local time is made under
     * Download/AecDump on external storage, and any file of the same name is replaced so the dump
     * starts empty. A configured path keeps an existing file. Errors are printed, not thrown, so
     * the returned File may not exist.
     */
    private fun initAecDumpFile(): File {
        var file: File
        if (TextUtils.isEmpty(meetingConfigs.commonConfig.aecDumpFilePath)) {
            // Locale.ENGLISH keeps the digits in the file name ASCII whatever the device locale
            // is.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val dir = File(Environment.getExternalStorageDirectory(), "Download/AecDump")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            file = File(dir, "audio_${simpleDateFormat.format(System.currentTimeMillis())}.aecdump")
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    file.delete()
                    file.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // A configured path with no parent directory makes parentFile null. The resulting
            // exception is caught by the outer try, and the File is returned anyway.
            file = File(meetingConfigs.commonConfig.aecDumpFilePath)
            try {
                val parentFile = file.parentFile
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                if (!file.exists()) {
                    try {
                        file.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return file
    }

    /**
     * Starts the signaling side after a successful init. The ecology bridge only needs its status
     * event stream started, while other bridges connect. The join timeout is armed next, and media
     * stats start flowing to the monitor.
     */
    private fun realJoinMeeting(fromEcologyMsgBridge: Boolean) {
        // The listener goes onto the memberManager created in initMediaConnection, not the one
        // built with this manager.
        memberManager.addStateChangeListener(meetingCallbackHandler)
        if (fromEcologyMsgBridge) {
            (clientMessageBridge as? AMSDKEcologyClientMessageBridgeImpl)?.startStatusEvent()
        } else {
            clientMessageBridge?.connect()
        }
        // Armed after the bridge starts. onJoinedMeeting or realLeaveMeeting cancels it.
        startJoinRoomTimeoutTask()

        // Each stats group is logged and sent as a mediaStatus event. When an HD uuid is set, the
        // event also names its member.
        mediaConnection?.startGetStats(object :
            AMRTCStatsGroupListener {
            override fun onGetStatsGroup(mediaStats: String?) {
                AMSDKLogger.debug(LOG_TAG, "amrtc stats $mediaStats")
                val map = hashMapOf<String, String?>()
                var module = "conference"
                map["mediaStatus"] = mediaStats
                map["level"] = "info"
                // Share streams are looked up as share users and get a screen- prefix, so a share
                // user named N shows as screen-N. A uuid with no client or no user moves the event
                // to the projector module, with the uuid itself as the name.
                hdManager.hdUuid?.let { uuid ->
                    val client = if (AMSDKMeetingDevice.isSharingScreen(uuid)) {
                        memberManager.getShareUser(uuid)
                    } else {
                        memberManager.getClient(uuid)
                    }
                    map["memberUserName"] = if (client?.user != null) {
                        if (AMSDKMeetingDevice.isSharingScreen(uuid)) {
                            "screen-" + client.user?.name
                        } else {
                            client.user?.name ?: ""
                        }
                    } else {
                        module = "projector"
                        uuid
                    }
                }
                AMSDKMonitor.event(module, "mediaStatus", map)
            }
        })
    }

    override fun getMediaStats(callback: AMSDKMediaStatusCallBack) {
        // With no media connection there is nothing to report: onFailed.
        mediaConnection?.getInstantStatusForMedia(MediaStatsCallback(this, callback))
            ?: MediaStatsCallback(this, callback).onCompleted(false, null)
    }

    /**
     * Installs a focus listener only when autoAdjustAudioFocus is set. Only transient loss and
     * gain are handled; a permanent loss or a ducking loss leaves the audio untouched.
     */
    private fun checkAutoAdjustAudioChange() {
        if (meetingConfigs.commonConfig.autoAdjustAudioFocus) {
            AMSDKMonitor.event(
                "conference",
                "enableAutoAudioAdjust",
                null
            )
            AMSDKLogger.debug(LOG_TAG, "set audio auto change listener")
            mediaConnection?.audioManager?.setAudioFocusChangeListener(object :
                AudioManager.OnAudioFocusChangeListener {
                override fun onAudioFocusChange(focusChange: Int) {
                    when (focusChange) {
                        // 可重试的焦点丢失。
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            // 暂停播放等
                            needRestoreAutoAdjustAudioStatus = true
                            // Recorded before muting so that the gain can restore it. With no
                            // connection the mic counts as on.
                            autoAdjustAudioEnableRecord = mediaConnection?.audioEnableState ?: true
                            lastAudioOutputDevice = mediaConnection?.audioManager?.selectedAudioDevice
                            // Both capture and playback are cut for as long as the loss lasts.
                            mediaConnection?.setAudioEnable(false)
                            mediaConnection?.enableAudioOutput(false)
                        }
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            // 重新获得焦点
                            mediaConnection?.enableAudioOutput(true)
                            // Output always comes back on gain. The mic state and output device
                            // are restored only after a recorded transient loss; for example, if
                            // the app calls muteAudio() during the loss, the flag is cleared and
                            // the mic stays off. The flag is not reset by a gain.
                            if (needRestoreAutoAdjustAudioStatus) {
                                mediaConnection?.setAudioEnable(autoAdjustAudioEnableRecord)
                                if (lastAudioOutputDevice != null) {
                                    changeAudioOutput(lastAudioOutputDevice)
                                }
                            }
                        }
                    }
                }
            })
        } else {
            AMSDKMonitor.event(
                "conference",
                "disableAutoAudioAdjust",
                null
            )
            AMSDKLogger.debug(LOG_TAG, "user set not auto adjust audio")
        }
    }

    //stats，构造上报！
    internal fun convertStatsValuesToMap(values: Array<StatsReport.Value>?, json: JSONObject) {
        // Copies each stat's name and value into json. A later value with the same name overwrites
        // an earlier one, and null or empty input leaves json unchanged.
        if (values != null && values.isNotEmpty()) {
            for (v in values) {
                json[v.name] = v.value
            }
        }
    }

    /**
     * Called on every media negotiation success but acts only on the first one of a join. Once the
     * status is JOINED or REJOINING, renegotiation changes nothing, and leaving REJOINING is up to
     * the signaling channel handling.
     */
    private fun onJoinedMeeting() {
        val joined = isMeetingJoined
        AMSDKLogger.debug(LOG_TAG, "onJoinedMeeting " + joined)
        if (!joined) {
            AMSDKMonitor.checkAndPrintJoinProcess()
            // Ends the monitor recording switched on in joinMeeting, right after the join process
            // is printed.
            AMSDKMonitor.enableRecord(false)
            meetingStatus = AMSDKMeetingStatus.STATUS_JOINED
            mainCallback.onMeetingJoined()
            //清除进房定时器
            stopJoinRoomTimeoutTask()
            reportJoinRoomSuccessToMonitor()
        }
    }

    /**
     * isMaster is sent as the text true or false, or empty when there is no publisher.
     */
    private fun reportJoinRoomSuccessToMonitor() {
        val self = getPublisherClient()
        Log.d(LOG_TAG, "reportJoinRoomSuccessToMonitor sdkVersion:$sdkVersion buildId:$buildId")
        val map = hashMapOf<String, String?>()
        map["level"] = "info"
        map["buildId"] = buildId
        map["isMaster"] = self?.isMaster()?.toString() ?: ""
        AMSDKMonitor.action("conference", "enterRoom", map)
    }


    /**
     * Streams flagged by isCiscoDevice get DEVICE_FREE_SWITCH; every other stream, unknown ones
     * included, gets DEVICE_SATURN.
     */
    private fun getDeviceType(stream: AMRTCMediaStream): Int {
        return if (memberManager.isCiscoDevice(stream.streamId)) {
            AMSDKMeetingDevice.DEVICE_FREE_SWITCH
        } else {
            AMSDKMeetingDevice.DEVICE_SATURN
        }
    }

    /**
     * Only MCU and share streams are handled on unsubscribe. For any other stream this just logs,
     * and its offline state comes from the stream-removed event instead.
     */
    private fun handleUnSubscribe(stream: AMRTCMediaStream) {

        var client = memberManager.getClient(stream.streamId)
        AMSDKLogger.debug(LOG_TAG, "handleSubscribe client:${client?.uuid} stream")
        if (AMSDKMeetingDevice.isMcuStream(stream.streamId)) {
            client = memberManager.onMcuUnSubscribe(stream)
        } else if (AMSDKMeetingDevice.isSharingScreen(stream.streamId)) {
            memberManager.onScreenShareStop(stream)
            reportShareInConference(memberManager.getShareId(stream.streamId), false)
        }
    }

    /**
     * The stream is attached to its client first, when one exists, and then routed by its id. MCU
     * and share streams go to their memberManager handlers, and any other stream is marked ready
     * through a device message; the app gets onStreamStatusChange only in that last case.
     */
    private fun handleSubscribe(stream: AMRTCMediaStream) {
        val client = memberManager.getClient(stream.streamId)
        AMSDKLogger.debug(
            LOG_TAG, "handleSubscribe client:${client?.uuid} stream:${stream.streamId}"
        )
        client?.setMediaStream(stream)
        if (AMSDKMeetingDevice.isMcuStream(stream.streamId)) {
            memberManager.onMcuComing(stream)

        } else if (AMSDKMeetingDevice.isSharingScreen(stream.streamId)) {
            memberManager.onScreenShareStart(stream)
            reportShareInConference(memberManager.getShareId(stream.streamId), true)
        } else {
            val streamMsg =
                AMSDKDeviceMsg(
                    AMSDKDeviceMsg.TYPE_STREAM_READY,
                    getDeviceType(stream),
                    false,
                    null,
                    stream.streamId,
                    streamReady = true
                )
            memberManager.onDeviceMsg(streamMsg, stream)
            client?.let {
                mainCallback.onStreamStatusChange(it, true)
            }
        }
    }

    /**
     * Skips the monitor event when the share id belongs to a meeting member, so projectLoaded is
     * sent only for shares from outside the member list.
     */
    private fun reportShareInConference(projectId: String?, isJoin: Boolean) {
        if (memberManager.hasMember(projectId)) {
            AMSDKLogger.debug(LOG_TAG, "share with conference module not projector directly")
            return
        }
        val params = hashMapOf<String, String?>()
        params["level"] = "info"
        params["projectId"] = projectId
        AMSDKMonitor.event("conference", "projectLoaded", params)
    }

    /**
     * The single place that turns an internal leave code into either an app error (status ERROR)
     * or a finish (status FINISHED); both paths then tear down through realLeaveMeeting. For the
     * internal-failure and status-WS codes, the choice depends on whether the meeting counts as
     * joined at the time of the call. The monitor report follows the teardown.
     */
    internal fun dispatcherLeaveRoom(
        internalLeaveCode: String,
        originalErrCode: String?,
        errMsg: String?, resetManager: Boolean = true
    ) {
        AMSDKLogger.debug(
            LOG_TAG,
            "dispatch leave room, internalLeaveCode:$internalLeaveCode originalErrCode:$originalErrCode errMsg:$errMsg"
        )
        when (internalLeaveCode) {
            InternalLeaveCode.CODE_JOIN_TIMEOUT -> onErrorEndMeeting(
                AMSDKErrorCode.JOIN_MEETING_TIMEOUT,
                errMsg ?: "join meeting time out",
                resetManager
            )
            InternalLeaveCode.CODE_HANGUP_BY_MASTER ->    // server hang up
                onFinishMeeting(AMSDKFinishCode.HANGUP_BY_SERVER, errMsg, resetManager)
            InternalLeaveCode.CODE_HANGUP_BY_SELF ->   // self hang up
                onFinishMeeting(AMSDKFinishCode.HANGUP_BY_SELF, errMsg, resetManager)
            InternalLeaveCode.CODE_STATUS_REGISTER_ERROR ->   // join meeting params error
                onErrorEndMeeting(AMSDKErrorCode.ILLEGAL_PARAMETERS, errMsg, resetManager)

            InternalLeaveCode.CODE_ROOM_LOCKED -> onErrorEndMeeting(AMSDKErrorCode.MEDIA_ROOM_LOCKED, errMsg ?: "room locked", resetManager)
            InternalLeaveCode.CODE_FULL_ROOM -> onErrorEndMeeting(AMSDKErrorCode.MEDIA_ROOM_FULL, errMsg ?: "room full", resetManager)
            InternalLeaveCode.CODE_ROOM_NOT_EXIST -> onErrorEndMeeting(AMSDKErrorCode.MEDIA_ROOM_NOT_EXIST, errMsg ?: "room not exist", resetManager)

            // Example: a signal error 450 before join arrives here with originalErrCode 450 and
            // becomes MEDIA_NEGOTIATION_FAILED, with the message code:450 msg: followed by the
            // server's text. The same code after join finishes as SIGNALING_ERROR instead.
            InternalLeaveCode.CODE_JOIN_ROOM_FAILED_BY_INTERNAL -> {  // 信令交互错误
                if (isMeetingJoined) {
                    onFinishMeeting(AMSDKFinishCode.SIGNALING_ERROR, "code:$originalErrCode msg:$errMsg", resetManager)
                } else {
                    onErrorEndMeeting(
                        AMSDKErrorCode.MEDIA_NEGOTIATION_FAILED,
                        "code:$originalErrCode msg:$errMsg", resetManager
                    )
                }
            }
            // Both codes finish the meeting rather than raise an error, even before join. onHangUp
            // sends every pre-join hang-up here as CODE_MEDIA_CONNECT_FAILED.
            InternalLeaveCode.CODE_MEDIA_CONNECT_FAILED, InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED -> onFinishMeeting(AMSDKFinishCode.SIGNALING_CONNECT_FAILED, errMsg, resetManager)
            InternalLeaveCode.CODE_STATUS_WS_ERROR -> {  // 信令通道断开,如果是进房成功的话 ，就是会议中断；否则就是连接失败
                if (isMeetingJoined) {
                    onFinishMeeting(AMSDKFinishCode.SIGNALING_ERROR, errMsg, resetManager)
                } else {
                    onErrorEndMeeting(AMSDKErrorCode.MEDIA_SERVER_CONNECT_FAILED, errMsg, resetManager)
                }
            }
            InternalLeaveCode.CODE_ICE_CHECKING_FAILED, InternalLeaveCode.CODE_ICE_DTLS_FAILED, InternalLeaveCode.CODE_ICE_MEDIA_TIMEOUT ->  // p2p 通道错误
                onFinishMeeting(AMSDKFinishCode.ICE_CONNECT_FAILED, errMsg, resetManager)
            // These finishes use fixed messages and ignore errMsg.
            InternalLeaveCode.CODE_ROOM_DESTROYED ->   // meeting quit,
                onFinishMeeting(AMSDKFinishCode.MEETING_CANCELLED, "meeting room destroyed", resetManager)
            InternalLeaveCode.CODE_REMOVED_FROM_MEETING ->   // user has been removed
                onFinishMeeting(AMSDKFinishCode.REMOVED_FROM_MEETING, "user has been removed", resetManager)
            InitErrorCode.CODE_ERROR_STATUS ->   // unexpected meeting status
                onErrorEndMeeting(AMSDKErrorCode.UNEXPECTED_STATUS, errMsg ?: "error status", resetManager)
            else -> {
                // Any code without a branch, including the app's own leave, ends as NORMAL_QUIT
                // and drops errMsg.
                onFinishMeeting(AMSDKFinishCode.NORMAL_QUIT, "normal quit", resetManager)
            }
        }
        // Runs after the status change and teardown, with the codes and message as received.
        reportLeaveRoomToMonitor(internalLeaveCode, originalErrCode, errMsg)
    }

    private fun reportLeaveRoomToMonitor(code: String, originalCode: String?, errMsg: String?) {
        AMSDKMonitor.action(
            "conference",
            "leaveRoom",
            mapOf("causeCode" to code, "originalCode" to originalCode, "errMsg" to errMsg)
        )
    }

    /**
     * The status is set before the app hears of the error, so getStatus() called from the callback
     * already returns ERROR. Teardown comes last.
     */
    private fun onErrorEndMeeting(errorCode: AMSDKErrorCode, errorMsg: String? = null, resetManager: Boolean) {
        meetingStatus = AMSDKMeetingStatus.STATUS_ERROR
        mainCallback.onError(errorCode, errorMsg)
        mainCallback.stopMeetingCallBack()
        realLeaveMeeting(resetManager)
    }

    /**
     * The same order as onErrorEndMeeting, but with FINISHED and onMeetingFinish.
     */
    private fun onFinishMeeting(finishedCode: AMSDKFinishCode, msg: String?, resetManager: Boolean) {
        meetingStatus = AMSDKMeetingStatus.STATUS_FINISHED
        mainCallback.onMeetingFinish(finishedCode, msg)
        mainCallback.stopMeetingCallBack()
        realLeaveMeeting(resetManager)
    }


    /**
     * Teardown order matters. Audio events are removed while mediaConnection still exists, the
     * initializer and the timeout are cancelled before the bridge and the connection go, and the
     * AEC dump stops before disconnect. Afterwards mediaConnection is null, so every ?. call on it
     * does nothing.
     */
    private fun realLeaveMeeting(resetManager: Boolean) {
        AMSDKMonitor.checkAndPrintJoinProcess()// 查漏补缺
        if (meetingConfigs.monitorScreenStatusForCamera) {
            (AMSDKDeviceManager.getManager(meetingConfigs.appContext) as AMSDKDeviceManagerImpl)
                .stopAutoCameraStatusHandle()
        }
        (AMSDKDeviceManager.getManager(meetingConfigs.appContext) as? AMSDKDeviceManagerImpl)?.let { d ->
            mediaConnection?.audioManager?.apply {
                removeAudioManagerEvents(d.audioEvents)
            }
        }
        // An ERROR set by onErrorEndMeeting is kept. Any other status, JOINING included, becomes
        // FINISHED.
        if (meetingStatus != AMSDKMeetingStatus.STATUS_FINISHED && meetingStatus != AMSDKMeetingStatus.STATUS_ERROR) {
            meetingStatus = AMSDKMeetingStatus.STATUS_FINISHED
        }
        // Stops an initialization still in progress. If its result arrives anyway,
        // initMediaConnection rejects it, because the status is no longer JOINING.
        meetingConfigs.meetingInitializer?.cancel()
        //timer
        stopJoinRoomTimeoutTask()
        clientMessageBridge?.disconnect()
        //释放memberManager数据
        memberManager.release()
        //dump重置
        mediaConnection?.stopAECDump()
        //释放mediaConnection
        mediaConnection?.disconnect()
        mediaConnection = null
        // Only the HD manager's connection reference is dropped; hdUuid keeps its value.
        hdManager.release()
    }

    //计时器等待60s，如果超时会通知.
    private fun startJoinRoomTimeoutTask() {
        // 1 * 60 * 1000L is 60000 ms. The check runs on the IO scheduler, so a timeout dispatches
        // the leave from a background thread. If the status is JOINED or REJOINING by then,
        // nothing happens.
        joinRoomTask = AMSDKSchedulerUtils.scheduleIo({
            if (!isMeetingJoined) {
                dispatcherLeaveRoom(InternalLeaveCode.CODE_JOIN_TIMEOUT, null, "join meeting timeout")
                // Runs after dispatcherLeaveRoom has set the status to ERROR, so isEnteringMeeting
                // in this report is always 0.
                reportTimeOutError()
            }
        }, 1 * 60 * 1000L)
    }

    //构造上报错误数据
    private fun reportTimeOutError() {
        //1.需要err
        val map = hashMapOf<String, String?>()
        setBaseConferenceInfoForError(map)
        map["errMsg"] = "timeout"

        //2.上报
        AMSDKMonitor.error("conference", "signalError", map)
    }

    //公用的设置
    private fun setBaseConferenceInfoForError(map: MutableMap<String, String?>) {
        // isEnteringMeeting is 1 while the status is JOINED or REJOINING and 0 otherwise. Callers
        // may overwrite level afterwards, as onDisconnect does.
        map["level"] = "error"
        map["module"] = "conference"
        map["isEnteringMeeting"] = if (isMeetingJoined) "1" else "0"
    }

    /**
     * Works with no task or with an already cancelled one; the field is cleared either way.
     */
    private fun stopJoinRoomTimeoutTask() {
        joinRoomTask?.let {
            if (!it.isCanceled) {
                it.cancel()
            }
        }
        joinRoomTask = null
    }


    // 是否会议开始状态
    internal val isMeetingJoined: Boolean
        get() = meetingStatus == AMSDKMeetingStatus.STATUS_JOINED || meetingStatus == AMSDKMeetingStatus.STATUS_REJOINING


    /**
     * Turns off only the local mic, not the member state or the server. Clearing
     * needRestoreAutoAdjustAudioStatus keeps a later audio-focus gain from turning the mic back
     * on.
     */
    fun muteAudio() {
        needRestoreAutoAdjustAudioStatus = false
        mediaConnection?.setAudioEnable(false)
    }

    /**
     * Unlike muteAudio(), leaves the focus-restore flag as it is.
     */
    fun unmuteAudio() {
        mediaConnection?.setAudioEnable(true)
    }

    /**
     * Starts capture only in meetings with video; stopCamera has no such check.
     */
    fun startCamera(){
        if (meetingConfigs.commonConfig.supportVideo) {
            mediaConnection?.startCameraCapture()
        }
    }


    fun stopCamera() {
        mediaConnection?.stopCameraCapture()
    }

    /**
     * The connection's output change always runs on the main thread, posted there when called from
     * elsewhere. The focus listener relies on this.
     */
    fun changeAudioOutput(audioDevice: AMRTCAudioManager.AudioDevice?) {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            mediaConnection?.changeAudioOutputDevice(audioDevice)
        } else {
            AMSDKSchedulerUtils.scheduleMain { mediaConnection?.changeAudioOutputDevice(audioDevice) }
        }
    }

    /**
     * False when there is no connection.
     */
    fun isSpeakerEnabled(): Boolean {
        return mediaConnection?.isSpeakerEnabled ?: false
    }

    internal fun switchCamera(index: Int, callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        // Without video support it fails at once with index -1.
        if (!meetingConfigs.commonConfig.supportVideo) {
            callBack?.onDeviceSwitchCompleted(false, -1, "video not support for current meeting")
            return
        }
        // A switch proceeds when isSwitchingCamera was clear, and compareAndSet then sets it, or
        // when at least 1500 ms have passed since the last accepted switch. Otherwise it fails at
        // once with index -1. The flag is cleared in SwitchCameraCallBack.
        val currentTimeMillis = System.currentTimeMillis()
        if (isSwitchingCamera.compareAndSet(false, true)
            || currentTimeMillis - lastSwitchCameraTimeStamp >= 1500) {
            // The timestamp moves only when a switch is accepted. Example: a switch is accepted at
            // 10000 ms and the flag is still set; a call at 11200 ms is refused because 1200 <
            // 1500, while one at 11600 ms proceeds and moves the timestamp to 11600.
            lastSwitchCameraTimeStamp = currentTimeMillis
            mediaConnection?.changeVideoInputDevice(index, SwitchCameraCallBack(this, callBack))
        } else {
            callBack?.onDeviceSwitchCompleted(false, -1, "camera is switching")
        }
    }

    internal fun switchCamera(callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        switchCamera(-1, callBack)
    }

    fun isCameraOpen(): Boolean {
        return mediaConnection?.isCameraOpen ?: false
    }

    /**
     * -1 when there is no connection.
     */
    fun getCurrentInputCameraIndex(): Int {
        return mediaConnection?.currentVideoInputIndex ?: -1
    }

    internal fun isSupportVideo(): Boolean {
        return meetingConfigs.commonConfig.supportVideo
    }

    internal fun startPlayAudio(filePath: String) {
        mediaConnection?.startPlayAudio(filePath)
    }

    /**
     * Tracks which client's video was last requested in HD. The stats listener in realJoinMeeting
     * reads hdUuid to name that member in its reports.
     */
    private inner class AMSDKHDManager {
        private var mediaConnection: AMRTCMediaConnection? = null
        private var memberManager: AMSDKMemberManager? = null
        var hdUuid: String? = null
            private set
        fun init(mediaConnection: AMRTCMediaConnection?, memberManager: AMSDKMemberManager) {
            this.mediaConnection = mediaConnection
            this.memberManager = memberManager
        }

        /**
         * Turning HD off for any client clears hdUuid and passes memberManager's own id, set from
         * selfUuid, to the connection, so HD goes back to this device's id rather than to none.
         */
        fun enableHDVideo(uuid: String?, hd: Boolean) {
            if (hd) {
                hdUuid = uuid
                mediaConnection?.enableHDVideo(uuid)
            } else {
                hdUuid = null
                val tag = memberManager?.myId
                mediaConnection?.enableHDVideo(tag)
            }
        }

        /**
         * Drops only the connection. The member manager reference and hdUuid stay until the next
         * init or call.
         */
        fun release() {
            mediaConnection = null
        }
    }

    /**
     * A single object implements six callback interfaces, so the media connection, the bridge, the
     * streams and the member manager all report here. Every handler works on the outer manager's
     * current fields, which change whenever a join initializes.
     */
    private inner class ConferenceCallBackHandler :
        AMRTCMediaConnectionEventCallback, AMSDKClientMessageObserver,
        AMRTCMediaStreamEventCallback, AMSDKClientStatusChangeListener,
        AMRTCMediaStreamController, OnlineUserChangeListener {
        /**
         * True only when the meeting has no video, isNotValidateUser is false for the uuid and
         * isCiscoDevice is true for it. With supportVideo on, the result is false for every uuid.
         */
        override fun shouldDisableVideo(uuid: String?): Boolean {
            val flag = !meetingConfigs.commonConfig.supportVideo &&
                    !AMSDKMeetingDevice.isNotValidateUser(uuid)
                    && memberManager.isCiscoDevice(uuid)
            AMSDKLogger.debug(LOG_TAG, "shouldDisableVideo $uuid $flag")
            return flag
        }


        /**
         * List and status changes go straight to the app through mainCallback.
         */
        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
            mainCallback.onClientListChange(clients, event)
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, status: AMSDKStatusEvent) {
            mainCallback.onClientStatusChange(client, status)
        }

        /**
         * Passes user lists to memberManager. It also receives the ADD_MEMBER messages that
         * onStreamEvent synthesizes for unannounced streams.
         */
        override fun onUserMsg(type: Int, message: List<AMSDKUserMsg>) {
            try {
                memberManager.onUsersMsg(type, message)
                if (type == AMSDKUserMsg.INIT) {
                    AMSDKMonitor.recordProcess("meeting.memberList")
                    checkSelfOnlineAndSendFakeMessage(null)
                    // After the INIT list the publisher is marked online if needed; the online
                    // count is then read on the main thread and passed to the connection.
                    AMSDKSchedulerUtils.scheduleMain { onOnlineUserChanged(getOnlineClients().size) }
                }
            } catch (e: Exception) {
                AMSDKLogger.error(LOG_TAG, "onUserMsg " + AMSDKUserMsg.msgToString(type) + " error!", e)
            }
        }

        //这个onDeviceMsg在meetingManager
        override fun onDeviceMsg(message: AMSDKDeviceMsg, isInit: Boolean) {
            // Device messages act on local media before the member state. For DEVICE_SATURN
            // messages about the publisher, TYPE_MUTE drives the local mic, and TYPE_VMUTE drives
            // the own video stream and raises STATUS_VIDEO. isInit is inverted into
            // memberManager's third argument.
            try {
                AMSDKLogger.debug(LOG_TAG, "onDeviceMsg $message")
                val isPublisher: Boolean = memberManager.isPublisher(message.uuid)
                if (message.deviceType == AMSDKMeetingDevice.DEVICE_SATURN) {
                    if (message.deviceMsgType == AMSDKDeviceMsg.TYPE_MUTE && isPublisher) {
                        mediaConnection?.setAudioEnable(!message.mute)
                    } else if (message.deviceMsgType == AMSDKDeviceMsg.TYPE_VMUTE && isPublisher) {
                        // 需要根据本地视频开启状态 设置视频
                        val client: AMSDKMeetingClient = memberManager.getClient(message.uuid) ?: return
                        // Reached only when the publisher's client exists. Otherwise the return
                        // above leaves onDeviceMsg before memberManager sees the message.
                        if (meetingConfigs.commonConfig.supportVideo) {
                            mediaConnection?.streamVideo(client.getUuid(), !message.vmute)
                        }
                        // 变更视频状态回调
                        mainCallback.onClientStatusChange(client, AMSDKStatusEvent.STATUS_VIDEO)
                    }
                    memberManager.onDeviceMsg(message, null, !isInit)
                } else {
                    memberManager.onDeviceMsg(message, null, !isInit)
                }
                // When the publisher comes online, the configured defaults apply: audio is muted
                // if defaultMuteAudio is set, and video is muted unless defaultCameraOpen is set.
                // syncPublish is false, so these calls feed no further device message into
                // memberManager, but they still reach the server through meetingActionHandler.
                if (isPublisher && message.deviceMsgType == AMSDKDeviceMsg.TYPE_ONLINE) {
                    getPublisherClient()?.apply {
                        if (meetingConfigs.commonConfig.defaultMuteAudio) {
                            muteAudio(this, true, null, false)
                        }
                        if (!meetingConfigs.commonConfig.defaultCameraOpen) {
                            muteVideo(this, true, null, false)
                        }
                    } ?: AMSDKLogger.debug(LOG_TAG, "check default audio/video status failed")
                }
            } catch (e: Exception) {
                // A null exception message is reported as the text null.
                AMSDKMonitor.event("conference", "DeviceMsgWarn", mapOf("data" to e.localizedMessage.toString()))
                AMSDKLogger.error(LOG_TAG, "onDeviceMsg error!", e)
            }
        }

        /**
         * A room destroyed by the server finishes the meeting as MEETING_CANCELLED.
         */
        override fun onQuit() {
            dispatcherLeaveRoom(InternalLeaveCode.CODE_ROOM_DESTROYED, null, "meeting room destroyed")
        }

        /**
         * Status-channel connects and reconnects only produce monitor events, and only after join;
         * they do not change the meeting status.
         */
        override fun onBridgeConnected() {
            notifyStatusChannelStatus(false)
        }

        override fun onReconnecting() {
            notifyStatusChannelStatus(true)
        }

        /*
         * 只通知变化，初始不通知
         *
         */
        private fun notifyStatusChannelStatus(connecting: Boolean) {
            if (!isMeetingJoined) {
                return
            }
            AMSDKMonitor.event(
                "conference",
                "statusChannelStatus",
                mapOf("connecting" to connecting.toString())
            )
        }

        /**
         * Debounces signaling drops after join. A close schedules one main-thread task that
         * switches to REJOINING if the channel is still down 2000 ms later. An open cancels that
         * task and sets JOINED, as long as the status channel is not marked connecting. Example: a
         * close at t=0 and an open at t=1500 keep the status JOINED throughout; an open at t=3000
         * shows REJOINING from 2000 to 3000. Before join, both are ignored.
         */
        private fun notifySignalingChannelStatus(connecting: Boolean) {
            if (!isMeetingJoined) return
            signalChannelConnecting = connecting
            if (connecting) {
                // A task that is already pending is kept, so repeated closes do not push the 2000
                // ms deadline back.
                if (connectingDelayTask == null || connectingDelayTask!!.isCanceled) {
                    connectingDelayTask =
                        AMSDKSchedulerUtils.scheduleMain(
                            {
                                if (signalChannelConnecting == true) {
                                    meetingStatus = AMSDKMeetingStatus.STATUS_REJOINING
                                }
                            },
                            2000
                        )
                }
            } else {
                if (statusChannelConnecting != true) {
                    connectingDelayTask?.cancel()
                    connectingDelayTask = null
                    meetingStatus = AMSDKMeetingStatus.STATUS_JOINED
                }
            }
        }

        /**
         * The pending REJOINING switch. The two connecting flags start as null and are compared
         * with true, so null counts as not connecting.
         */
        private var connectingDelayTask: AMSDKSchedulerUtils.AMSDKTask? = null
        private var statusChannelConnecting: Boolean? = null
        private var signalChannelConnecting: Boolean? = null

        /**
         * After join, the drop is also reported as a signalError warning. In every case the
         * meeting then ends through STATUS_WS_ERROR: as SIGNALING_ERROR when joined, or as
         * MEDIA_SERVER_CONNECT_FAILED before that.
         */
        override fun onDisconnect(errorMsg: String) {
            if (isMeetingJoined) {
                val map = hashMapOf<String, String?>()
                setBaseConferenceInfoForError(map)
                map["level"] = "warn"
                map["mtype"] = "main"
                map["errMsg"] = "wss断连"
                map["errCode"] = "307"

                //2.上报
                AMSDKMonitor.error("conference", "signalError", map)
            }
            // 122 是确保协议里面没有的码号来用来适配信令通道断连进房成功后的场景
            dispatcherLeaveRoom(InternalLeaveCode.CODE_STATUS_WS_ERROR, null, errorMsg)
        }


        override fun onRTCConnectionEvent(event: AMRTCMediaConnectionEvent) {
            AMSDKLogger.debug(LOG_TAG, "onRTCConnectionEvent $event")
            when (event) {
                // Once connected, the local stream is created with audio, with video only when
                // supported, with the publisher's uuid as id and with the configured size and
                // frame rate. Its CreateSuccess in onMediaStreamChange then publishes it.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected -> AMRTCMediaStream(
                    AMRTCMediaStreamOptions.Builder().audio(true)
                        .video(meetingConfigs.commonConfig.supportVideo).id(getPublisherClient()?.getUuid())
                        .vHeight(MediaConfigureParamters.getConfigVideoHeight())
                        .vWidth(MediaConfigureParamters.getConfigVideoWidth())
                        .vFps(MediaConfigureParamters.getConfigVideoFps()).local(true).build(), this
                ).initStream(mediaConnection)

                // Marks the publisher online if needed and records the session id, then completes
                // the join.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess -> {
                    checkSelfOnlineAndSendFakeMessage(null)
                    mediaConnection?.apply {
                        sessionId?.let {
                            AMSDKMonitor.updateSessionId(it)
                        }
                    }

                    onJoinedMeeting()
                }

                // A failed negotiation is answered with an ICE restart rather than by ending the
                // meeting.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed -> {
                    mediaConnection?.connectIceRestart()
                }
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed -> {

                    // A data-channel failure restarts ICE only in joined non-MCU meetings;
                    // otherwise it is ignored.
                    if (!isMCU() && isMeetingJoined) {
                        mediaConnection?.connectIceRestart()
                    }
                }
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen -> {
                    AMSDKMonitor.recordProcess("meeting.iceConnect")
                    notifySignalingChannelStatus(false)
                }
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose -> {
                    notifySignalingChannelStatus(true)
                }
                else -> {
                }
            }
        }

        /*
         * 用于检测自己是否已上线，如果没有，发送假数据上线
         *
         */
        private fun checkSelfOnlineAndSendFakeMessage(mediaStream: AMRTCMediaStream?) {
            (getPublisherClient() as? AMSDKMeetingClientImpl)?.let {
                // Applies only when the publisher is an AMSDKMeetingClientImpl that is not yet
                // online. It then builds a TYPE_ONLINE message from defaultCameraOpen, so the
                // publisher appears online before its own presence message arrives. It is called
                // after the INIT user list, after negotiation success and when the local stream is
                // created.
                if (it.isOnline()) {
                    AMSDKLogger.debug(LOG_TAG, "check offline status success, publisher online")
                    return
                }
                // With no device yet, type 3 as the snapshot and the local stream's messages
                // give the publisher, so that they update this one device.
                val type = it.user?.deviceList?.takeIf { l -> l.isNotEmpty() }?.get(0)?.deviceType
                    ?: AMSDKMeetingDevice.DEVICE_UNKNOWN
                // open goes into the third and eighth arguments, and !open into the sixth.
                val open = meetingConfigs.commonConfig.defaultCameraOpen
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        AMSDKDeviceMsg.TYPE_ONLINE,
                        type,
                        open,
                        null,
                        it.uuid,
                        !open,
                        false,
                        open,
                        false,
                        updateOtherState = false
                    ),
                    mediaStream, false
                )
            } ?: AMSDKLogger.warn(LOG_TAG, "check offline status failed, no publisher")
        }

        /**
         * Only CreateSuccess is acted on. The stream is published, the publisher is marked online
         * if needed, and a STREAM_READY message carries the camera flags.
         */
        override fun onMediaStreamChange(stream: AMRTCMediaStream, event: AMRTCMediaStreamState) {
            AMSDKLogger.debug(
                LOG_TAG, "onMediaStreamChange " + event + "  streamId:" + stream.streamId
            )
            when (event) {
                AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess -> {
                    mediaConnection?.publishStream(stream)
                    checkSelfOnlineAndSendFakeMessage(stream)
                    val c = memberManager.getClient(stream.streamId)
                    // open is false only when the stream's client is the publisher and
                    // defaultCameraOpen is false; an unknown client counts as open. Example: a
                    // publisher with defaultCameraOpen false gives open false, and true in the
                    // sixth argument.
                    val open = !(c != null && c.isPublisher()) || meetingConfigs.commonConfig.defaultCameraOpen
                    // The message targets memberManager.myId, not stream.streamId.
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_STREAM_READY,
                            AMSDKMeetingDevice.DEVICE_UNKNOWN,
                            false,
                            null,
                            memberManager.myId,
                            !open,
                            false,
                            open,
                            false
                        ),
                        stream, false
                    )

                }
                else -> {
                }
            }
        }

        /**
         * Only CameraError is reported, as an OpenLocalCameraWarn monitor event.
         */
        override fun onCameraEvent(event: AMRTCMediaStreamEventCallback.CameraEvent?) {
            when (event) {
                AMRTCMediaStreamEventCallback.CameraEvent.CameraError -> {
                    AMSDKMonitor.event("conference", "OpenLocalCameraWarn", null)
                }
                else -> {
                }
            }
        }


        //stream
        override fun onStreamEvent(event: AMRTCMediaStreamEvent, stream: AMRTCMediaStream) {
            when (event) {
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed -> {
                    handleSubscribe(stream)
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed -> {
                    handleUnSubscribe(stream)
                }
                // Every added remote stream is subscribed. A plain member stream with no known
                // client in a WebSocket-controlled meeting gets a synthesized ADD_MEMBER with the
                // stream id as uuid, so it has a member to show on. Streams flagged by
                // isCiscoDevice, null ids and ids containing freeswitch get no such member.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded -> {
                    AMSDKLogger.debug(
                        LOG_TAG, "on remote stream add " + stream.streamId
                    )
                    mediaConnection?.subscribeStream(stream)
                    //自己进房的时候还会收到自己发送通知。
                    if (!AMSDKMeetingDevice.isMcuStream(stream.streamId) && !AMSDKMeetingDevice.isSharingScreen(stream.streamId)) {
                        val rClient = memberManager.getClient(stream.streamId)
                        // 通过streamId作为uuid，来模拟用户信息，对于没有发通知的设备做模拟显示
                        if (rClient == null
                            && meetingConfigs.isWebSocketMeetingController
                            && !AMSDKMeetingDevice.isMcuStream(stream.streamId)
                            && !AMSDKMeetingDevice.isSharingScreen(stream.streamId)
                            && !memberManager.isCiscoDevice(stream.streamId)// 组合硬件不创建user
                            && stream.streamId != null && !stream.streamId.contains(
                                "freeswitch"
                            ) // FR不创建user
                        ) {
                            // 模拟一条用户变更数据
                            meetingCallbackHandler.onUserMsg(
                                AMSDKUserMsg.ADD_MEMBER,
                                listOf(
                                    AMSDKUserMsg(
                                        stream.streamId,
                                        null,
                                        AMSDKMemberType.MEMBER_INNER,
                                        "normal"
                                    )
                                )
                            )
                        }
                    }
                }
                // Remote play is stopped and the stream unsubscribed first. MCU and share clients
                // then go to their own stop handlers, and any other stream, known or not, is
                // reported offline with a TYPE_OFFLINE device message.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved -> {
                    AMSDKLogger.debug(
                        LOG_TAG, "on remote stream remove " + stream.streamId
                    )
                    stopRemotePlay(stream.streamId)
                    mediaConnection?.unsubscribeStream(stream)
                    val c = memberManager.getClient(stream.streamId)
                    c?.let {
                        when (it.getClientType()) {
                            AMSDKClientType.TYPE_MCU -> {
                                memberManager.onMcuUnSubscribe(stream)
                            }
                            AMSDKClientType.TYPE_SCREEN_SHARE -> {
                                memberManager.onScreenShareStop(stream)
                            }
                            else -> {
                                val sMsg = AMSDKDeviceMsg(
                                    AMSDKDeviceMsg.TYPE_OFFLINE,
                                    getDeviceType(stream),
                                    false,
                                    null,
                                    stream.streamId,
                                    false
                                )
                                memberManager.onDeviceMsg(sMsg, stream)
                            }
                        }
                    } ?: run {
                        val sMsg = AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_OFFLINE,
                            getDeviceType(stream),
                            false,
                            null,
                            stream.streamId,
                            false
                        )
                        memberManager.onDeviceMsg(sMsg, stream)
                    }
                }
                // Acts only after join. For remote clients, the stream is marked not ready and the
                // receive flag is cleared, with the client's online state passed on. The app is
                // told for every known client, the publisher included.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive -> {
                    if (!isMeetingJoined) return
                    // 不能区分远端视频流到底是已经不存在了，本地还以为存在，而导致的问题，而且还很具有迷惑性
                    memberManager.getClient(stream.streamId)?.let {
                        if (!it.isPublisher()) {
                            val streamMsg =
                                AMSDKDeviceMsg(
                                    AMSDKDeviceMsg.TYPE_STREAM_READY,
                                    getDeviceType(stream),
                                    false,
                                    null,
                                    stream.streamId,
                                    streamReady = false
                                )
                            memberManager.onDeviceMsg(streamMsg, stream, it.isOnline())
                            it.updateReceiveRemoteStream(false)
                        }
                        mainCallback.onStreamStatusChange(it, false)
                    }
                }
                // The mirror of the not-received case, with streamReady and the receive flag set
                // to true.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive -> {
                    if (!isMeetingJoined) return
                    memberManager.getClient(stream.streamId)?.apply {
                        if (!this.isPublisher()) {
                            val streamMsg =
                                AMSDKDeviceMsg(
                                    AMSDKDeviceMsg.TYPE_STREAM_READY,
                                    getDeviceType(stream),
                                    false,
                                    null,
                                    stream.streamId,
                                    streamReady = true
                                )
                            memberManager.onDeviceMsg(streamMsg, stream, this.isOnline())
                            this.updateReceiveRemoteStream(true)
                        }
                        mainCallback.onStreamStatusChange(this, true)
                    }
                }
                // Weak-network events combine the status string and the grade through
                // checkNetWorkQuality. Grade events use the grade alone and keep the client's
                // current network status, or NORMAL when the client is unknown.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak -> {
                    val status = convertNetStatus(stream.netStatus)
                    val quality = checkNetWorkQuality(stream.netGrade, status)
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_NETWORK_QUALITY,
                            getDeviceType(stream),
                            false,
                            null,
                            stream.streamId,
                            false,
                            networkQuality = quality,
                            netStatus = status
                        ), stream
                    )
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade -> {
                    val rClient = memberManager.getClient(stream.streamId)
                    val quality = convertNetQuality(stream.netGrade)
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            AMSDKDeviceMsg.TYPE_NETWORK_QUALITY,
                            getDeviceType(stream),
                            false,
                            null,
                            stream.streamId,
                            false,
                            networkQuality = quality,
                            netStatus = rClient?.getNetworkStatus() ?: AMSDKNetworkStatus.NORMAL
                        ), stream
                    )
                }
                else -> {
                }
            }
        }

        /**
         * DISCONNECT always gives GRADE_ZERO. NORMAL raises a grade below DEFAULT_NETWORK_QUALITY
         * to that default, and any other status caps a grade at or above the default to GRADE_TWO.
         * The comparisons use enum ordinals, so they follow the declaration order of
         * AMSDKNetworkQuality.
         */
        private fun checkNetWorkQuality(netGrade: Int, status: AMSDKNetworkStatus): AMSDKNetworkQuality {
            return if (status == AMSDKNetworkStatus.DISCONNECT) {
                AMSDKNetworkQuality.GRADE_ZERO
            } else if (AMSDKNetworkStatus.NORMAL === status) {
                val quality: AMSDKNetworkQuality = convertNetQuality(netGrade)
                if (quality.ordinal < AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY.ordinal) {
                    AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY
                } else {
                    quality
                }
            } else {
                val quality = convertNetQuality(netGrade)
                if (quality.ordinal >= AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY.ordinal) {
                    AMSDKNetworkQuality.GRADE_TWO
                } else {
                    quality
                }
            }
        }

        /**
         * Matches the exact uppercase strings WEAK and DISCONNECTED. Null and anything else, such
         * as lowercase weak, give NORMAL.
         */
        private fun convertNetStatus(netStatus: String?): AMSDKNetworkStatus {
            var ns: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL
            if (netStatus != null) {
                when (netStatus) {
                    "WEAK" -> {
                        ns = AMSDKNetworkStatus.WEAK
                    }
                    "DISCONNECTED" -> {
                        ns = AMSDKNetworkStatus.DISCONNECT
                    }
                    else ->
                        ns = AMSDKNetworkStatus.NORMAL
                }
            }
            return ns
        }

        /**
         * Grades 0 to 5 map to their GRADE values. Anything outside that range, such as -1 or 6,
         * gives DEFAULT_NETWORK_QUALITY.
         */
        private fun convertNetQuality(netGrade: Int): AMSDKNetworkQuality {
            return when (netGrade) {
                0 -> AMSDKNetworkQuality.GRADE_ZERO
                1 -> AMSDKNetworkQuality.GRADE_ONE
                2 -> AMSDKNetworkQuality.GRADE_TWO
                3 -> AMSDKNetworkQuality.GRADE_THREE
                4 -> AMSDKNetworkQuality.GRADE_FOUR
                5 -> AMSDKNetworkQuality.GRADE_FIVE
                else -> AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY
            }
        }

        //data
        override fun onData(data: String?) {
            AMSDKLogger.debug(LOG_TAG, "on data $data")
        }

        override fun onRing(ringBack: Boolean) {
        }

        /**
         * Every hang-up is reported to the monitor. Before join, any code ends the meeting as
         * CODE_MEDIA_CONNECT_FAILED. After join, only the listed codes end it, and any other code
         * leaves the meeting running.
         */
        override fun onHangUp(code: Int, reason: String?) {
            AMSDKLogger.error(LOG_TAG, "onhangup $code and $reason")
            val map = hashMapOf<String, String?>()
            map["level"] = "info"
            map["isEnteringMeeting"] = if (isMeetingJoined) "1" else "0"
            map["code"] = code.toString()
            map["reason"] = reason ?: ""
            AMSDKMonitor.event("conference", "hangup", map)
            if (!isMeetingJoined) {
                dispatcherLeaveRoom(InternalLeaveCode.CODE_MEDIA_CONNECT_FAILED, code.toString(), reason)
                return
            }
            when (code) {
                //俺方挂断
                606 -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_HANGUP_BY_SELF, code.toString(), reason)
                }
                //对方挂断
                200 -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_HANGUP_BY_MASTER, code.toString(), reason)
                }
                //ice 断开
                603 -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_ICE_MEDIA_TIMEOUT, code.toString(), reason)
                }
                // 601 and 602 map to the ICE checking and DTLS leave codes, which
                // dispatcherLeaveRoom finishes as ICE_CONNECT_FAILED, the same as 603.
                601 -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_ICE_CHECKING_FAILED, code.toString(), reason)
                }
                602 -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_ICE_DTLS_FAILED, code.toString(), reason)
                }
                // 10001 and 10002 finish the meeting as SIGNALING_CONNECT_FAILED.
                10001, 10002 -> dispatcherLeaveRoom(InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED, code.toString(), reason)
                else -> {
                }
            }
        }

        /**
         * Signal errors end the meeting whether or not it was joined. 431, 432 and 434 map to the
         * locked, full and missing room errors with fixed messages; any other code goes through
         * CODE_JOIN_ROOM_FAILED_BY_INTERNAL with the server's msg.
         */
        override fun onSignalError(code: Int, msg: String?) {
            AMSDKLogger.error(LOG_TAG, "onSignalError $code")
            val map = hashMapOf<String, String?>()
            map["level"] = "error"
            map["isEnteringMeeting"] = if (isMeetingJoined) "1" else "0"
            map["errCode"] = code.toString()
            AMSDKMonitor.event("conference", "signalError", map)
            when (code) {
                431 -> // room lockdown
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_ROOM_LOCKED, code.toString(), "入会失败，会议房间被锁定")
                432 -> //room full
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_FULL_ROOM, code.toString(), "入会失败，会议房间已满")
                434 -> dispatcherLeaveRoom(InternalLeaveCode.CODE_ROOM_NOT_EXIST, code.toString(), "入会失败，会议房间不存在")
                else -> {
                    dispatcherLeaveRoom(InternalLeaveCode.CODE_JOIN_ROOM_FAILED_BY_INTERNAL, code.toString(), msg)
                }
            }
        }

        /**
         * Only code 2 is acted on, and the app callback it triggers carries no payload.
         */
        override fun onWebRtcMsg(code: Int) {
            when (code) {
                // 啸叫
                2 -> {
                    mainCallback.onWhistlingNoiseStatusChange()
                }
                else -> {
                }
            }
        }

        /**
         * Passes the online count to the connection; without a connection nothing happens.
         */
        override fun onOnlineUserChanged(onlineUserSize: Int) {
            mediaConnection?.updateOnlineUsers(onlineUserSize)
        }
    }

    /**
     * getSDKVersion returns sdkVersion, and both constants go into the enterRoom monitor report
     * and its log line.
     */
    companion object {
        private const val LOG_TAG = "AMSDKMeetingManager"
        const val sdkVersion = "1.0.0.6"
        const val buildId = "12711407"
    }

}
