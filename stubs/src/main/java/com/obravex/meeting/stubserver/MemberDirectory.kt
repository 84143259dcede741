// Stands in for the meeting server: its member details, read from members.json beside this class.
package com.obravex.meeting.stubserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

internal class MemberDetails(
    val name: String,
    val empId: String? = null,
    val extensionPhone: String? = null,
    val cellPhone: String? = null,
    val department: String? = null,
    val avatar: String? = null,
    val job: String? = null,
    val email: String? = null
)

/**
 * Keyed by user id; an unknown user is named by its user id and has no other details.
 */
internal class MemberDirectory(private val entries: JSONObject) {

    fun knows(userId: String) = entries.containsKey(userId)

    fun find(userId: String): MemberDetails {
        val entry = entries.getJSONObject(userId) ?: return MemberDetails(userId)
        val phones = entry.getJSONObject("phones") ?: JSONObject()
        return MemberDetails(
            entry.getString("name") ?: userId,
            entry.getString("empId"),
            phones.getString("extension"),
            phones.getString("cell"),
            entry.getString("department"),
            entry.getString("avatar"),
            entry.getString("job"),
            entry.getString("email")
        )
    }

    companion object {
        fun load(): MemberDirectory {
            val text = MemberDirectory::class.java.getResourceAsStream("members.json")
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: throw IllegalStateException("members.json is missing")
            return MemberDirectory(JSON.parseObject(text))
        }
    }
}
