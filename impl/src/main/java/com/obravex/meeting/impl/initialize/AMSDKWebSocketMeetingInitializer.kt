/*
 * Drives meeting initialization over a status WebSocket: startInit checks the config and token and
 * opens the channel, and the channel's onConnected callback then runs one Rx chain. That chain
 * registers, resolves ICE servers, loads meeting info and then fetches device media configs, in
 * that order. Each step writes into the shared initialResult and passes control on by emitting, so
 * later steps read what earlier ones stored, such as the appointment id. Every outcome goes
 * through DelegateCallBack, which flags completion and stays silent once cancel() has run.
 * cancel() is only valid after startInit, because it reads the lateinit initCallback that
 * startInit sets.
 */
package com.obravex.meeting.impl.initialize

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.InternalDefaultLoggerPrinter
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKMessageChannel
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class AMSDKWebSocketMeetingInitializer: AMSDKMeetingInitializer(), AMSDKChannelObserver {
    private val TAG = "AMSDKWebSocketInitializer"

    /**
     * isCanceled is checked at each async entry point so that late socket or Rx callbacks arriving
     * after cancel() do nothing; isInitCompleted tells cancel() whether the channel still has to
     * be torn down.
     */
    private var isCanceled = false
    private var isInitCompleted = false
    internal lateinit var meetingConfig: IAMSDKWSMeetingConfig
    internal lateinit var userToken: String

    internal lateinit var initCallback: DelegateCallBack

    /**
     * Kept so that cancel() can dispose the chain while it is still running.
     */
    private var initDisposable: Disposable? = null

    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        AMSDKLogger.debug(TAG, "onReceived type:${type} content:${message.data} from:${from}")
    }

    override fun onConnected() {
        AMSDKLogger.debug(TAG, "onConnected")
        // A connect that lands after cancel() must not start registering.
        if (isCanceled) {
            return
        }
        // startStatusWebSocket sets the channel before connect(); if it is missing, the init fails
        // here instead of building the chain.
        val messageChannel = initialResult.messageChannel ?: run {
            initCallback.onFailed(InternalLeaveCode.CODE_STATUS_WS_ERROR, "message channel is null while start register")
            return
        }
        // The handler must exist before the chain starts, because queryMeetingInfo and the
        // appointment-id update below both go through it.
        initialResult.meetingActionHandler = AMSDKEcologyClientMessageBridgeImpl(messageChannel, 0L, null, userToken)

        initDisposable = Observable.just(messageChannel)
            //发送注册消息
            .flatMap { sendRegisterMsg(it) }
            //解析注册消息响应
            .map(RegisterResultMapper(messageChannel))
            //检测iceServer
            .flatMap { queryIceServerCandidates(meetingConfig.userId) }
            //检测最优的iceServer
            .flatMap { queryBestIceServer(meetingConfig, it) }
            //拉取会议信息
            .flatMap { queryMeetingInfo(meetingConfig, it) }
            .flatMap {
                // Runs after queryMeetingInfo has stored the appointment id; a missing id is sent
                // as 0.
                initialResult.meetingActionHandler?.updateMeetingInfo(initialResult.meetingConfigs.appointmentId?: 0L)
                fetchDeviceMediaConfigs(meetingConfig.userId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The observer is detached before success is reported so that later events on
                    // the channel, which now travels in the result, no longer reach this
                    // initializer.
                    initialResult.messageChannel?.removeChannelObserver(this)
                    initCallback.onSuccess(meetingConfig, initialResult)
                },
                {
                    // Errors from a chain that cancel() has already torn down are dropped, because
                    // cancel() handles the channel itself.
                    if (isCanceled) {
                        return@subscribe
                    }
                    // InitializeException carries a step-specific code; any other throwable maps
                    // to the unknown-error code.
                    if (it is InitializeException) {
                        initCallback.onFailed(it.initErrCode, it.initErrMessage ?: it.localizedMessage)
                    } else {
                        initCallback.onFailed(InitErrorCode.CODE_ERROR_UNKNOWN, it.message?: "init failed ${it.localizedMessage}")
                    }
                    AMSDKLogger.debug(TAG, "on init Failed, ${it.message}")
                    // A failed init releases the socket it opened.
                    initialResult.messageChannel?.disconnect(false)
                }
            )
    }

    /**
     * 发送注册消息
     */
    private fun sendRegisterMsg(messageChannel: AMSDKMessageChannel): Observable<Any> {
        return createWrapObservable(SendRegisterMsgAction(this, messageChannel))
    }

    /**
     * Reads "slsInfo" from the register reply and hands it to the default logger printer. The
     * trailing warning fires when the body is null, when it has no slsInfo, or when the printer is
     * some other type, since each of these makes the chain yield null. A failed update raises the
     * same warning through the inner branch.
     */
    internal fun checkAndUpdateSLSInfo(responseBody: String?) {
        responseBody?.let {
            JSON.parseObject(it).getString("slsInfo")
        }?.let { tokenInfo ->
            (meetingConfig.commonConfig.loggerPrinter as? InternalDefaultLoggerPrinter)?.let {
                if (!it.updateSlsInfo(tokenInfo)) {
                    AMSDKMonitor.event("conference", "initWarn",
                        mapOf("warnCode" to InitErrorCode.CODE_WARN_GET_SLS_INFO_FAILED, "warnMsg" to "get sls token info failed, $responseBody"))
                }
            }
        } ?: AMSDKMonitor.event("conference", "initWarn",
            mapOf("warnCode" to InitErrorCode.CODE_WARN_GET_SLS_INFO_FAILED, "warnMsg" to "get sls token info failed, $responseBody"))
    }

    override fun onDisconnect(errorMsg: String) {
        AMSDKLogger.debug(TAG, "onDisconnect msg:${errorMsg}")
        // Any disconnect is reported as a WebSocket error through DelegateCallBack, which drops it
        // once cancel() has run.
        initCallback.onFailed(InternalLeaveCode.CODE_STATUS_WS_ERROR, errorMsg)
    }

    /**
     * 查询会议信息
     */
    private fun queryMeetingInfo(config: IAMSDKWSMeetingConfig, iceResult: IceDetectResult?): Observable<Any> {
        AMSDKLogger.debug(TAG, "buildBizParamsWithMeetingInfo iceResult:$iceResult ${JSON.toJSONString(iceResult)}")
        //记录拉取会议信息性能开始时间
        AMSDKMonitor.recordProcess("meeting.getMeetingInfo")
        return createWrapObservable<Any> { emitter ->
            val iceStr = if (iceResult == null) null else JSON.toJSONString(json {
                put("iceServer", iceResult)
            })
            val handler = initialResult.meetingActionHandler

            handler?.getMeetingInfo(meetingConfig.commonConfig.meetingId,
                meetingConfig.memberUuid,
                mapOf("iceServers" to (iceStr ?: ""), "userId" to config.userId),
                object : AMSDKResultCallBack<AMSDKMeetingInfo>() {
                    override fun onResult(meetingInfo: AMSDKMeetingInfo?) {
                        if (meetingInfo == null) {
                            // Unlike onError, tryOnError does not raise an undeliverable error if
                            // cancel() has already disposed the chain.
                            emitter.tryOnError(InitializeException(
                                    InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "get empty meeting info"))
                            AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = false)
                            return
                        }
                        AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = true)
                        // A positive mcuAppointmentId marks an MCU meeting; for example, 0 gives
                        // isMcu = false.
                        val isMcu = meetingInfo.mcuAppointmentId > 0
                        val memberUuid = meetingInfo.memberInfo.memberUUID

                        initialResult.meetingConfigs.isMcu = isMcu
                        initialResult.meetingConfigs.roomId = meetingInfo.roomid
                        initialResult.meetingConfigs.appointmentId = meetingInfo.appointmentId
                        initialResult.meetingConfigs.selfUuid = memberUuid
                        initialResult.meetingConfigs.meetingId = meetingConfig.commonConfig.meetingId
                        initialResult.meetingConfigs.masterUserId = meetingInfo.masterUserId
                        initialResult.meetingConfigs.masterMemberUUID = meetingInfo.masterMemberUUID
                        initialResult.bizParams = this@AMSDKWebSocketMeetingInitializer.buildJsonParams(isMcu, memberUuid, meetingInfo, null,
                            config, userToken)

                        // Cleared here so that fetchDeviceMediaConfigs, the next step, fills it
                        // afresh.
                        initialResult.mediaConfigs = null
                        // The emitted value only moves the chain on to the next flatMap.
                        emitter.onNext(1)
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = false)
                        emitter.tryOnError(InitializeException(
                                InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, errMsg ?: "code:$errCode, msg:$errMsg"))
                    }
                }) ?: {
                //兜底，实际不可能触发
                AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = false)
                emitter.onError(InitializeException(
                    InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO,
                    "message channel is null while query meeting info"))
            }
        }
    }

    override fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack) {
        // Only WebSocket configs are handled here; any other config fails with a params error.
        if (config !is IAMSDKWSMeetingConfig) {
            callback.onFailed(
                InitErrorCode.CODE_ERROR_PARAMS, "nonsupport init method")
            return
        }
        if (!prepareInitialize(config, callback)) {
            return
        }
        // When permission checking is on and fails, checkPermission has already reported to the
        // callback.
        if (config.commonConfig.enablePermission && !checkPermission(config.commonConfig, callback)) {
            //不再继续初始化流程，回调在checkpermission方法中执行
            return
        }
        startStatusWebSocket(meetingConfig.meetingToken, meetingConfig.meetingDomain)
    }

    private fun startStatusWebSocket(meetingToken: String, wsServer: String) {
        if (isCanceled) {
            return
        }
        // securityTransport picks https or http; the host comes from meetingDomain and the path is
        // fixed.
        val wsUrl = if (meetingConfig.commonConfig.securityTransport) "https://${wsServer}/aliyunmeeting/websocket/channelwithauth" else "http://${wsServer}/aliyunmeeting/websocket/channelwithauth"
        val messageChannel = AMSDKWebSocketMessageChannel(initialResult.meetingConfigs.okHttpClient,wsUrl, meetingConfig.memberUuid, meetingToken)
        // userToken is stored before connect() because onConnected reads it to build the message
        // bridge.
        userToken = meetingToken
        initialResult.meetingConfigs.wsUserToken = userToken
        initialResult.messageChannel = messageChannel
        // The observer is attached before connect() so that onConnected cannot be missed.
        messageChannel.addChannelObserver(this)
        messageChannel.connect()
    }


    /**
     * Wraps the caller's callback so that results are dropped after cancel(); onCancel() also
     * nulls the delegate, so a call that races past the flag reaches nothing.
     */
    internal inner class DelegateCallBack(private var delegate: InitializeCallBack?) : InitializeCallBack {
        override fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: InitializeResult) {
            // Completion is flagged before the cancel check so that cancel() knows the outcome was
            // already produced and does not disconnect.
            isInitCompleted = true
            if (isCanceled) {
                return
            }
            delegate?.onSuccess(initConfig, result)
        }

        override fun onFailed(errCode: String, msg: String) {
            isInitCompleted = true
            if (isCanceled) {
                return
            }
            delegate?.onFailed(errCode, msg)
        }

        fun onCancel() {
            delegate = null
        }
    }

    /**
     * Order matters: the flag and onCancel() silence callbacks first, then the chain is disposed,
     * and only an unfinished init disconnects the channel.
     */
    override fun cancel() {
        isCanceled = true
        initCallback.onCancel()
        initDisposable?.dispose()
        if (!isInitCompleted) {
            // 初始化未完成, 断开已创建的资源
            initialResult.messageChannel?.disconnect(false)
        }

        initialResult.messageChannel = null
    }

    /**
     * Each call resets the flags and builds a fresh InitializeResult, so the initializer can be
     * reused. An empty meetingToken or meetingDomain fails with a params error and returns false.
     */
    private fun prepareInitialize(config: IAMSDKWSMeetingConfig, callback: InitializeCallBack): Boolean {
        isCanceled = false
        isInitCompleted = false
        initCallback = DelegateCallBack(callback)
        initialResult = InitializeResult(AMSDKInternalMeetingConfigs().also {
            it.commonConfig = config.commonConfig
            it.isWebSocketMeetingController = true
        })
        meetingConfig = config
        if (isCanceled) {
            return false
        }
        if (TextUtils.isEmpty(meetingConfig.meetingToken) || TextUtils.isEmpty(meetingConfig.meetingDomain)) {
            initCallback.onFailed(
                    InitErrorCode.CODE_ERROR_PARAMS, "meetingToken or meetingDomain should not be empty")
            return false
        }
        return true
    }


}
