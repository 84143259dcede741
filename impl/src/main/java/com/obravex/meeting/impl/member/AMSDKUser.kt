/*
 * Holds one meeting member's profile fields together with the devices that member uses in a
 * meeting. Identity comes only from uuid, memberType and roomType, so two instances with different
 * names or devices still compare equal. Extra attributes are read on demand from originalJsonStr,
 * which is parsed once and then cached.
 */
package com.obravex.meeting.impl.member

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import java.util.concurrent.CopyOnWriteArrayList

open class AMSDKUser(
    val uuid: String,
    val name: String?,
    val userId: String?,
    val memberType: AMSDKMemberType,
    val roomType: String,
    val screenCode: String?,
    val roomId: String?,
    val extensionPhone: String,
    val cellPhone: String,
    val deptName: String?,
    val deptNameSplit: String?,
    val jobDesc: String?,
    val avatarUrl: String?,
    val originalJsonStr: String?,
    val email: String?
) {
    private var jsonObj: JSONObject? = null
    private val LOG_TAG = "AMSDKUser"

    /**
     * Copy-on-write list, so iterating it sees a snapshot even while another thread adds or
     * removes devices.
     */
    internal val deviceList: CopyOnWriteArrayList<AMSDKMeetingDevice> = CopyOnWriteArrayList()

    /**
     * An exact type match wins. Otherwise the first DEVICE_UNKNOWN entry is relabelled in place to
     * deviceType, so the next lookup for that type finds it directly. phoneNum is not read.
     */
    internal fun getDeviceByType(deviceType: Int, phoneNum: String?): AMSDKMeetingDevice? {
        var device = deviceList.firstOrNull {
            it.deviceType == deviceType
        }
        if (device == null) {
            device = deviceList.firstOrNull {
                // 找不到时退而使用类型 3 的设备，并改为所需类型
                it.deviceType == AMSDKMeetingDevice.DEVICE_UNKNOWN
            }
            device?.deviceType = deviceType
            return device
        }
        return device
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AMSDKUser) return false

        if (memberType != other.memberType) return false
        if (roomType != other.roomType) return false

        return uuid == other.uuid
    }

    /**
     * Combines the same three fields that equals compares, so equal users hash alike.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + memberType.ordinal
        result = 31 * result + roomType.hashCode()
        return result
    }

    override fun toString(): String {
        return "User(uuid='$uuid', displayName=$name, deviceList=$deviceList)"
    }

    /**
     * Returns null when originalJsonStr is null or the key is absent.
     */
    fun getAttribute(key: String): String? {
        if (jsonObj == null && originalJsonStr != null) {
            AMSDKLogger.debug(LOG_TAG, "getAttribute originalJsonStr:$originalJsonStr")
            jsonObj = JSON.parseObject(originalJsonStr)
        }
        return jsonObj?.getString(key)
    }

}
