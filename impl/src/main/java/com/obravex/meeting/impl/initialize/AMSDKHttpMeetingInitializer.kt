/*
 * Checks the config type, prepares a fresh InitializeResult and its network action handler, then
 * runs four asynchronous steps as one RxJava chain, each started only after the previous one
 * emits. Outcomes are delivered on the main thread through DelegateCallBack, which lets only the
 * first one through. An error in any step ends the chain: an InitializeException keeps its own
 * code and message, and anything else becomes CODE_ERROR_UNKNOWN. cancel() disposes the chain and
 * silences the delegate.
 */
package com.obravex.meeting.impl.initialize

import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.actions.AMSDKNetworkMeetingActionHandlerImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Runs meeting initialization through the app's own network client: ICE list, best ICE, meeting
 * info, then device media configs. The member status channel is built from the meeting info's
 * signalling address and left unconnected; the manager's bridge connects it.
 */
class AMSDKHttpMeetingInitializer : AMSDKMeetingInitializer() {
    private val TAG = "AMSDKHttpInitializer"

    /**
     * Both lateinit fields are set in startInit; cancel() checks initCallback first because it may
     * be called before any start.
     */
    private lateinit var meetingConfig: IAMSDKHTTPMeetingConfig
    private lateinit var initCallback: DelegateCallBack
    /**
     * Kept so that cancel() can stop whichever step is in flight.
     */
    private var initDisposable: Disposable? = null

    override fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack) {
        // Any other config kind fails at once with CODE_ERROR_PARAMS, before any field is set.
        if (config !is IAMSDKHTTPMeetingConfig) {
            callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "nonsupport init method")
            return
        }
        initCallback = DelegateCallBack(callback)
        meetingConfig = config
        // A new result is made on each start, so nothing from an earlier attempt carries over.
        initialResult = InitializeResult(AMSDKInternalMeetingConfigs().also {
            it.commonConfig = config.commonConfig
        })
        // When permission checking is on and checkPermission returns false, init stops here; the
        // check is handed the one-shot delegate, not the raw callback.
        if (config.commonConfig.enablePermission && !checkPermission(config.commonConfig, initCallback)) {
            return
        }
        val handler = AMSDKNetworkMeetingActionHandlerImpl(config.networkClient)
        // Stored on the result so that later steps, such as FetchDeviceMediaConfigsAction, can
        // find the handler through the initializer.
        initialResult.meetingActionHandler = handler
        // Room configs carry no user id, so they send an empty one.
        val userId = (config as? AMSDKUserMeetingConfig)?.userId ?: ""

        // The ICE list feeds the best-ICE query, whose result feeds the meeting info request; the
        // values emitted after that are only signals that the previous step finished.
        initDisposable = queryIceServerCandidates(userId)
            .flatMap { queryBestIceServer(config, it) }
            .flatMap { queryMeetingInfo(handler, it) }
            .flatMap {
                // Runs after the meeting info step has filled appointmentId, so the handler gets
                // the server's value, or 0 when there is none.
                handler.updateMeetingInfo(initialResult.meetingConfigs.appointmentId ?: 0L)
                fetchDeviceMediaConfigs(userId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    initCallback.onSuccess(config, initialResult)
                },
                {
                    // Errors from the steps arrive as InitializeException with their own code; any
                    // other throwable is reported as unknown.
                    if (it is InitializeException) {
                        initCallback.onFailed(it.initErrCode, it.initErrMessage)
                    } else {
                        initCallback.onFailed(InitErrorCode.CODE_ERROR_UNKNOWN, it.message ?: "init failed ${it.localizedMessage}")
                    }
                    AMSDKLogger.debug(TAG, "on init Failed, ${it.message}")
                }
            )
    }

    /**
     * Fills the result from the meeting info and builds the unconnected status channel.
     */
    private fun queryMeetingInfo(handler: AMSDKMeetingActionHandler, iceResult: IceDetectResult?): Observable<Any> {
        AMSDKMonitor.recordProcess(PROGRESS_MEETING_INFO)
        return createWrapObservable<Any> { emitter ->
            val roomConfig = meetingConfig as? AMSDKRoomMeetingConfig
            val userConfig = meetingConfig as? AMSDKUserMeetingConfig
            // A room config uses its room uuid, otherwise a String "memberUuid" from the original
            // configs is used, otherwise "".
            val memberUuid = roomConfig?.roomUuid
                ?: meetingConfig.commonConfig.originalConfigs["memberUuid"] as? String ?: ""
            val params = HashMap<String, String>()
            // The app's own business parameters go along with the request.
            meetingConfig.bizInfo?.forEach { (key, value) ->
                if (value != null) {
                    // Entries with null values are dropped and the rest are sent as their
                    // toString() text.
                    params[key] = value.toString()
                }
            }
            // The fixed keys are written after the business info, so they replace any business key
            // of the same name.
            params["meetingClientType"] = "android"
            params["clientVersion"] = AMSDKMeetingManagerImpl.sdkVersion
            userConfig?.userId?.let { params["userId"] = it }
            roomConfig?.let { params["appointmentId"] = it.appointmentId.toString() }
            iceResult?.let {
                // The ICE result is wrapped as {"iceServer": result} and sent as one JSON string.
                params["iceServers"] = JSON.toJSONString(json { put("iceServer", it) })
            }

            handler.getMeetingInfo(meetingConfig.commonConfig.meetingId, memberUuid, params,
                object : AMSDKResultCallBack<AMSDKMeetingInfo>() {
                    override fun onResult(result: AMSDKMeetingInfo?) {
                        // A null result counts as a failure, just as an error answer does;
                        // tryOnError does not throw if the chain has already been disposed.
                        if (result == null) {
                            AMSDKMonitor.recordProcess(PROGRESS_MEETING_INFO, success = false)
                            emitter.tryOnError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "get empty meeting info"))
                            return
                        }
                        AMSDKMonitor.recordProcess(PROGRESS_MEETING_INFO, success = true)
                        // Either source marks MCU, e.g. mcuAppointmentId 0 with a room config
                        // whose isMcu is true still gives true.
                        val isMcu = result.mcuAppointmentId > 0 || roomConfig?.isMcu == true
                        // The server's member uuid wins; without one the uuid sent with the
                        // request is used.
                        val selfUuid = result.memberInfo?.memberUUID ?: memberUuid

                        initialResult.meetingConfigs.isMcu = isMcu
                        initialResult.meetingConfigs.roomId = result.roomid
                        initialResult.meetingConfigs.appointmentId = result.appointmentId
                        initialResult.meetingConfigs.selfUuid = selfUuid
                        initialResult.meetingConfigs.meetingId = meetingConfig.commonConfig.meetingId
                        initialResult.meetingConfigs.masterUserId = result.masterUserId
                        initialResult.meetingConfigs.masterMemberUUID = result.masterMemberUUID
                        initialResult.meetingConfigs.wsUserToken = result.token
                        initialResult.bizParams = buildJsonParams(isMcu, selfUuid, result, null, meetingConfig)
                        // A missing signalling address becomes "", and the channel is built but
                        // not connected here.
                        initialResult.messageChannel = AMSDKWebSocketMessageChannel(
                            initialResult.meetingConfigs.okHttpClient,
                            result.signallingServerUrl ?: "",
                            selfUuid,
                            result.token
                        )
                        initialResult.mediaConfigs = null
                        // The emitted 1 is only a signal; the next step ignores the value.
                        emitter.onNext(1)
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordProcess(PROGRESS_MEETING_INFO, success = false)
                        // Uses the server's message, or a text that carries the code when the
                        // message is null.
                        emitter.tryOnError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, errMsg ?: "code:$errCode, msg:$errMsg"))
                    }
                })
        }
    }

    /**
     * Stops the steps in flight; the caller hears nothing more. A finished result is left to its
     * receiver.
     */
    override fun cancel() {
        // Disposing stops any step still running; the delegate is silenced after that, so even an
        // outcome already on its way to the main thread is dropped.
        initDisposable?.dispose()
        if (::initCallback.isInitialized) {
            initCallback.onCancel()
        }
    }

    /**
     * Passes on the first outcome only, and none after cancel().
     */
    private class DelegateCallBack(private var delegate: InitializeCallBack?) : InitializeCallBack {
        override fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: InitializeResult) {
            // The delegate is cleared before it is called, so a second outcome, even one raised
            // from inside the first, is dropped.
            val callBack = delegate ?: return
            delegate = null
            callBack.onSuccess(initConfig, result)
        }

        override fun onFailed(errCode: String, msg: String) {
            val callBack = delegate ?: return
            delegate = null
            callBack.onFailed(errCode, msg)
        }

        fun onCancel() {
            // Clears without telling the delegate anything, so a cancelled caller hears nothing at
            // all.
            delegate = null
        }
    }
}
