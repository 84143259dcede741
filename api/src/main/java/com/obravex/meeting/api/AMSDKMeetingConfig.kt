/*
 * Assembles the settings map that is handed over when joining a meeting. Builder setters fill
 * private fields that start at defaults, while addExtraParams writes arbitrary entries straight
 * into a shared map. build() first rejects an empty meeting id or a missing EGL base, then copies
 * each field into that same map under the KEY_ constants, letting an earlier extra entry for the
 * same key win unless it is null. The returned map is the builder's own HashMap, so later calls on
 * the builder change it.
 */
package com.obravex.meeting.api

import android.content.Context
import android.text.TextUtils
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase
import java.util.HashMap

object AMSDKMeetingConfig {

    const val KEY_APP_CONTEXT = "appContext"
    const val KEY_EGL_BASE = "eglBase"
    const val KEY_MEETING_UUID = "meetingUuid"
    const val KEY_MEMBER_UUID = "memberUuid"
    const val KEY_USER_ID = "userId"
    const val KEY_MEETING_TOKEN = "meetingToken"
    const val KEY_MEETING_DOMAIN = "meetingDomain"
    const val KEY_APP_ID = "clientAppId"
    // 默认开启扬声器
    const val KEY_SPEAKER_ENABLED = "speakerEnabled"
    // 默认打开摄像头
    const val KEY_CAMERA_OPEN = "cameraOpen"
    // 默认初始化视频
    const val KEY_SUPPORT_VIDEO = "supportVideo"
    // 默认接收视频
    const val KEY_RECEIVE_VIDEO = "receiveVideo"
    // 是否开启aecDump
    const val KEY_AEC_DUMP_ENABLED = "aecDumpEnabled"
    const val KEY_AEC_DUMP_FILE_LIMITED_SIZE = "aecDumpFileLimitSize"
    const val KEY_AEC_DUMP_FILE_PATH = "aecDumpFilePath"
    const val KEY_LOGGER_PRINTER = "loggerPrinter"

    const val KEY_MUTE_AUDIO = "muteAudio"

    const val KEY_CLIENT_TYPE = "ClientType"

    /**
     * 是否开启安全传输
     */
    const val KEY_SECURE_TRANSPORT = "secureTransport"

    /**
     * 是否开启安全权限检测
     */
    const val KEY_ENABLE_PERMISSION_CHECK = "permissionCheck"

    /**
     * Fixes the context and meeting id at construction; everything else is optional and set
     * through chained setters that each return this builder.
     */
    class Builder(private val appContext: Context, private val meetingId: String) {
        private var defaultSpeakerOpen = true
        private var supportVideo = true // 初始化视频
        private var defaultCameraOpen = true
        private var defaultReceiveVideo = true
        private var defaultMuteAudio = false
        private var clientAppId: String? = null
        private var memberUuid: String? = null
        private var userId: String? = null
        private var eglBase: AMSDKEglBase? = null
        private var enableAecDump = false
        private var meetingToken: String? = null
        private var meetingDomain: String? = null
        /**
         * -1 is what reaches the map when setEnableAecDump is never called.
         */
        private var aecDumpFileLimitSize = -1
        private var aecDumpFilePath: String? = null
        private var loggerPrinter: AMSDKLoggerPrinter? = null
        private var clientType: String? = null
        /**
         * Filled by addExtraParams at any time and by build(), and it is the very object build()
         * returns.
         */
        private val paramsMap = HashMap<String, Any?>()
        /**
         * Unlike the other flags this one defaults to true, so secure transport stays on unless
         * setSecurityTransport(false) is called.
         */
        private var secureTransport: Boolean = true
        fun setMemberUuid(uuid: String): Builder {
            memberUuid = uuid
            return this
        }

        fun setUserId(userId: String): Builder {
            this.userId = userId
            return this
        }

        fun setAppId(appId: String): Builder {
            clientAppId = appId
            return this
        }

        fun setOpenSpeakerDefault(open: Boolean): Builder {
            defaultSpeakerOpen = open
            return this
        }

        fun setOpenCameraDefault(open: Boolean): Builder {
            defaultCameraOpen = open
            return this
        }

        fun setDefaultMuteAudio(mute: Boolean): Builder {
            defaultMuteAudio = mute
            return this
        }

        fun setMeetingToken(
            meetingToken: String
        ): Builder {
            this.meetingToken = meetingToken
            return this
        }

        fun setClientType(clientType: String): Builder {
            this.clientType = clientType
            return this
        }

        fun setMeetingDomain(meetingDomain: String): Builder {
            this.meetingDomain = meetingDomain
            return this
        }

        fun setReceiveVideoDefault(receive: Boolean): Builder {
            this.defaultReceiveVideo = receive
            return this
        }

        fun setLoggerPrinter(loggerPrinter: AMSDKLoggerPrinter): Builder {
            this.loggerPrinter = loggerPrinter
            return this
        }
        fun setSupportVideo(support: Boolean): Builder {
            supportVideo = support
            return this
        }

        fun setEglBase(eglBase: AMSDKEglBase): Builder {
            this.eglBase = eglBase
            return this
        }

        /**
         * Replaces any earlier extra for the same key; if key equals a KEY_ constant, a non-null
         * value here overrides the typed setter when build() runs.
         */
        fun addExtraParams(key: String, property: Any?): Builder {
            paramsMap[key] = property
            return this
        }

        fun setSecurityTransport(enable: Boolean): Builder {
            this.secureTransport = enable
            return this
        }

        /**
         * 开启音频相关的aecDump
         */
        fun setEnableAecDump(enable: Boolean, limitFileSize: Int, filePath: String? = null): Builder {
            // All three values are replaced together, so a later call that omits filePath resets
            // the path to null.
            enableAecDump = enable
            aecDumpFileLimitSize = limitFileSize
            aecDumpFilePath = filePath
            return this
        }

        fun build(): Map<String, *> {
            // meetingId is non-null by type, so this only rejects a zero-length id.
            if (TextUtils.isEmpty(meetingId)) {
                throw  IllegalArgumentException("meetingUuid is empty, you should set your meetingId first")
            }
            // The EGL base is required even though its setter is optional; the exception comes
            // before any typed setting is written.
            if (eglBase == null) {
                throw IllegalArgumentException("you should set your elgBase first")
            }
            // Each field goes through checkAndPutData rather than a plain put so that extras added
            // earlier are respected.
            checkAndPutData(KEY_APP_CONTEXT, appContext)
            checkAndPutData(KEY_USER_ID, userId)
            checkAndPutData(KEY_EGL_BASE, eglBase)
            checkAndPutData(KEY_MEETING_UUID, meetingId)
            checkAndPutData(KEY_MEMBER_UUID, memberUuid)
            checkAndPutData(KEY_MEETING_TOKEN, meetingToken)
            checkAndPutData(KEY_MEETING_DOMAIN, meetingDomain)
            checkAndPutData(KEY_SPEAKER_ENABLED, defaultSpeakerOpen)
            checkAndPutData(KEY_CAMERA_OPEN, defaultCameraOpen)
            checkAndPutData(KEY_SUPPORT_VIDEO, supportVideo)
            checkAndPutData(KEY_RECEIVE_VIDEO, defaultReceiveVideo)
            checkAndPutData(KEY_AEC_DUMP_ENABLED, enableAecDump)
            checkAndPutData(KEY_AEC_DUMP_FILE_LIMITED_SIZE, aecDumpFileLimitSize)
            checkAndPutData(KEY_AEC_DUMP_FILE_PATH, aecDumpFilePath)
            checkAndPutData(KEY_APP_ID, clientAppId)
            checkAndPutData(KEY_LOGGER_PRINTER, loggerPrinter)
            checkAndPutData(KEY_MUTE_AUDIO, defaultMuteAudio)
            checkAndPutData(KEY_CLIENT_TYPE, clientType)

            checkAndPutData(KEY_SECURE_TRANSPORT, secureTransport)
            // Returns the live HashMap, not a copy; a second build() leaves non-null entries from
            // the first one untouched even if a setter changed meanwhile.
            return paramsMap
        }

        /**
         * Writes value only when key is absent, or holds null while value is non-null. Example:
         * addExtraParams(KEY_MUTE_AUDIO, true) then build() keeps true although defaultMuteAudio
         * is false; with null instead of true the entry ends as false, since the Boolean field is
         * never null.
         */
        private fun checkAndPutData(key: String, value: Any?) {
            if (!paramsMap.containsKey(key)) {
                paramsMap[key] = value
            } else {
                if (value != null && paramsMap[key] == null) {
                    paramsMap[key] = value
                }
            }
        }
    }
}
