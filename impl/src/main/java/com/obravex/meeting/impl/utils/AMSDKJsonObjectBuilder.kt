/*
 * Small builder for fastjson objects: json creates a builder, runs the block with it as receiver
 * and returns the JSONObject that the block filled.
 */
package com.obravex.meeting.impl.utils

import com.alibaba.fastjson.JSONObject

/**
 * Receiver of the json { } blocks: to and put both set one key of the object being built.
 */
class AMSDKJsonObjectBuilder {
    internal val jsonObject = JSONObject()

    fun to(key: String, value: Any?) {
        // Setting a key again replaces its earlier value.
        jsonObject[key] = value
    }

    fun put(key: String, value: Any?) {
        jsonObject[key] = value
    }
}

/**
 * Builds a fastjson object, e.g. json { to("memberUuid", uuid) }. A block object such as
 * RtcWsRegInfo, typed (AMSDKJsonObjectBuilder) -> Unit, can be passed as it is.
 */
fun json(block: AMSDKJsonObjectBuilder.() -> Unit): JSONObject {
    return AMSDKJsonObjectBuilder().apply(block).jsonObject
}
