/*
 * Implements each meeting action as one call on the injected network client, passing an endpoint
 * path and a parameter map. The appointment id from updateMeetingInfo is shared state read by the
 * member and hang-up actions, so it should be set first. Every method first checks that a network
 * client exists; if there is none, it reports failure to its callback and returns. Responses go
 * through delegate callbacks that log API errors to the monitor before passing them on.
 */
package com.obravex.meeting.impl.actions

import android.os.Build
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKMonitor
import com.obravex.meeting.impl.utils.json
import java.lang.reflect.Type

internal class AMSDKNetworkMeetingActionHandlerImpl(private val networkCallClient: AMSDKNetworkCallClient?) : AMSDKMeetingActionHandler {

    private val TAG = "AMSDKNetworkMeetingAction"

    /**
     * Stays null until updateMeetingInfo runs; until then requests carry a null appointment id.
     */
    var appointmentId: Long? = null
    override fun updateMeetingInfo(appointmentId: Long) {
        this.appointmentId = appointmentId
    }

    /**
     * Returns the client, or reports failure through onFailed and returns null, so callers can
     * exit with "?: return".
     */
    private fun checkValidateNetwork(callBack: AMSDKActionCallBack?): AMSDKNetworkCallClient? {
        return (networkCallClient ?: run {
            callBack?.onFailed("no validate network client")
            null
        })
    }

    /**
     * Overload for result callbacks; a missing client is reported through onError with an empty
     * error code.
     */
    private fun checkValidateNetwork(callBack: AMSDKResultCallBack<*>?): AMSDKNetworkCallClient? {
        return (networkCallClient ?: run {
            callBack?.onError("", "no validate network client")
            null
        })
    }

    /**
     * Sends the mute flag as "true" or "false". Because toString is called on the nullable Long,
     * an unset appointmentId is sent as the text "null" rather than a null value.
     */
    override fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/muteMeetingMember"

        val client = checkValidateNetwork(callBack) ?: return
        client.networkCall(api, mapOf("member_uuid" to uuid, "appointment_id" to appointmentId.toString(),
            "status" to isMute.toString()), DelegateMonitorActionCallBack(api, callBack))
    }

    /**
     * Same request shape as muteAudio, but sent to the video mute endpoint.
     */
    override fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/vmuteMeetingMember"

        val client = checkValidateNetwork(callBack) ?: return
        client.networkCall(api, mapOf("member_uuid" to uuid, "appointment_id" to appointmentId.toString(),
            "status" to isMute.toString()), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/hangUpMeetingMember"

        // With no meeting manager this falls back to false, so the non-MCU list
        // "Saturn,FreeSWITCH" is sent.
        val isMCU = AMSDKInstanceHolder.getMeetingManager()?.isMCU() ?: false
        val hangupType = if (isMCU) "ALL" else "Saturn,FreeSWITCH"

        val networkClient = checkValidateNetwork(callBack) ?: return
        networkClient.networkCall(api, mapOf("member_id" to  client.getUser()?.userId, "appointment_id" to appointmentId?.toString(), "member_uuid" to client.getUuid(), "type" to hangupType)
                , DelegateMonitorActionCallBack(api, callBack))
    }

    /**
     * Uses camelCase keys (appointmentId, ownerId), unlike the member endpoints, and always sends
     * the fixed type "3".
     */
    override fun hangUpAll(ownerUserId: String, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/v2/hangUpAll"

        val client = checkValidateNetwork(callBack) ?: return
        client.networkCall(api, mapOf("appointmentId" to appointmentId?.toString(),
            "ownerId" to ownerUserId, "type" to "3"), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        // EXTENSION_PHONE dials extensionPhone with type "extension"; every other call type dials
        // cellPhone with type "cellphone". Both branches overwrite the initial calltype.
        var phoneNum: String?
        var calltype = "extension"
        if (type == AMSDKCallType.EXTENSION_PHONE) {
            phoneNum = client.getUser()?.extensionPhone
            calltype = "extension"
        } else {
            phoneNum = client.getUser()?.cellPhone
            calltype = "cellphone"
        }
        val api = "/conference/api/callMeetingMember"

        val networkClient = checkValidateNetwork(callBack) ?: return
        networkClient.networkCall(api, mapOf("member_id" to client.getUser()?.userId, "callnumber" to phoneNum, "appointment_id" to appointmentId?.toString(), "member_uuid" to client.getUuid(), "type" to calltype)
                , DelegateMonitorActionCallBack(api, callBack))
    }

    override fun getMeetingInfo(meetingId: String, memberUuid: String, params: Map<String, String>?, callBack: AMSDKResultCallBack<AMSDKMeetingInfo>) {
        val api = "/conference/api/meetingInfo"

        val client = checkValidateNetwork(callBack) ?: return
        // The caller's params are added after the fixed keys, so a params entry named meetingUuid
        // or memberUuid overrides the argument.
        client.networkCall(api, mapOf("meetingUuid" to meetingId, "memberUuid" to memberUuid) + (params ?: emptyMap()),
            DelegateMonitorCallBack(api, callBack))
    }

    override fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<String>?) {
        // Lowercases the value and turns spaces and hyphens into underscores. For example, "Pixel
        // 7-Pro" becomes "pixel_7_pro", which gives a key like android/brand/pixel_7_pro.
        val brand = Build.BRAND.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        val model = Build.MODEL.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        val api = "/conference/api/getClientConfig"
        val client = checkValidateNetwork(callBack) ?: return
        // Unlike the other result methods, this one unwraps the response and passes on only the
        // mediaSDKConfig field.
        client.networkCall(api, mapOf("model" to "android/${brand}/${model}", "version" to AMSDKMeetingManagerImpl.sdkVersion), object : AMSDKResultCallBack<String>() {
            override fun onResult(result: String?) {
                // A parse failure or a missing field yields an empty string, so the callback never
                // receives null.
                val mediaConfigs = try {
                    JSON.parseObject(result).getString("mediaSDKConfig")
                } catch (e: Exception) {
                    ""
                }

                callBack?.onResult(mediaConfigs ?: "")
            }

            override fun onError(errCode: String, errMsg: String?) {
                AMSDKMonitor.error("conference", "apiError", mapOf("errCode" to errCode, "errMsg" to errMsg, "url" to api))
                callBack?.onError(errCode, errMsg)
            }
        })
    }

    override fun getIceServerList(params: Map<String, String>?, callBack: AMSDKResultCallBack<String>) {
        val api = "/conference/gbc/getIceServerList"
        val client = checkValidateNetwork(callBack) ?: return
        // Passes params through unchanged; they may be null.
        client.networkCall(api, params, DelegateMonitorCallBack(api, callBack))
    }

    /**
     * Adapts a result callback to an action callback. The response body is typed as Any and
     * discarded, and any result maps to onSuccess.
     */
    private class DelegateMonitorActionCallBack(private val api: String, private val delegate: AMSDKActionCallBack?) :
        AMSDKResultCallBack<Any>() {

        override fun getType(): Class<Any> {
            return Any::class.java
        }

        override fun onResult(result: Any?) {
            delegate?.onSuccess()
        }

        override fun onError(errCode: String, errMsg: String?) {
            AMSDKMonitor.error("conference", "apiError", mapOf("errCode" to errCode, "errMsg" to errMsg, "url" to api))
            // Packs the code and message into one JSON string, such as
            // {"errCode":"500","errMsg":"timeout"}, because onFailed takes a single string.
            val errorMsg = json {
                put("errCode", errCode)
                put("errMsg", errMsg)
            }.toJSONString()
            delegate?.onFailed(errorMsg)
        }
    }


    /**
     * Passes results straight through and only adds monitoring on errors.
     */
    private class DelegateMonitorCallBack<T>(private val api: String, private val delegate: AMSDKResultCallBack<T>?) :
        AMSDKResultCallBack<T>() {
        override fun getType(): Type {
            // Reports the delegate's declared result type as its own, falling back to Any when
            // there is no delegate.
            return delegate?.getType() ?: Any::class.java
        }

        override fun onResult(result: T?) {
            delegate?.onResult(result)
        }

        override fun onError(errCode: String, errMsg: String?) {
            AMSDKMonitor.error("conference", "apiError", mapOf("errCode" to errCode, "errMsg" to errMsg, "url" to api))
            delegate?.onError(errCode, errMsg)
        }
    }
}
