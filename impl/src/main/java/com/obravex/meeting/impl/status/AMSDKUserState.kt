/*
 * Describes one participant or room in a status update: identity, contact and department details,
 * call state, room fields and the raw JSON it came from. roomId and roomName default to empty
 * strings rather than null, and the two numeric types default to 0.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.utils.AMSDKProguardKeep

import java.io.Serializable

class AMSDKUserState(
        var displayName:String?=null,
        var empId: String?=null,
        var extensionPhone: String?=null,
        var cellphone : String ?=null,
        var callState: AMSDKCallState? = null,
        var memberUUID: String? = null,
        var memberType: Int = 0,
        var memberSource: String? = null,
        var deptNameSplit: String? = null,
        var deptName: String? = null,
        var userAvatarUrl: String? = null,
        var jobDesc: String? = null,
        var roomId: String = "",
        var roomName: String = "",
        var screenCode: String? = null,
        var roomType: Int = 0,
        var email: String? = null,
        var originalJsonStr : String? = null // 原始用户状态 json 数据
): Serializable, AMSDKProguardKeep {

    /**
     * Serializes every property with fastjson, including originalJsonStr, so the log line repeats
     * the raw JSON.
     */
    override fun toString(): String {
        return "AMSDKUserState:" + JSON.toJSONString(this)
    }
}
