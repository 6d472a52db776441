// A stand-in for the Xiaozhi backend's complaints and reports: each user's complaints in memory,
// newest first. Nobody handles them here, so they stay "submitted" without a reply.
package com.sollelix.xiaozhi.stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ComplaintsStub(private val server: StubServer) {
    /** User id -> that user's complaints as answered, newest first. */
    val byUser = ConcurrentHashMap<String, MutableList<JSONObject>>()

    init {
        server.route("GET", "/complaints") { call ->
            val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val offset = call.query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            jsonResponse(JSONArray(list(call.user()).drop(offset).take(limit)))
        }
        server.route("GET", "/complaints/*") { call ->
            jsonResponse(list(call.user()).firstOrNull { it.optString("id") == call.params[0] }
                ?: throw StubError(404, "complaint_not_found", "投诉不存在"))
        }
        server.route("POST", "/complaints") { call ->
            val user = call.user()
            val body = call.body
            val type = body.optString("report_type")
            if (type !in TYPES) throw StubError(422, "validation_error", "投诉类型不正确")
            val content = body.optString("content").trim()
            if (content.length !in 5..2000) throw StubError(422, "complaint_content_invalid", "投诉内容需为 5 至 2000 个字符")
            val contact = body.optString("contact_preference")
            if (contact !in CONTACTS) throw StubError(422, "validation_error", "联系方式不正确")
            val now = Instant.now().toString()
            val complaint = JSONObject().put("id", "c-${UUID.randomUUID()}").put("report_type", type)
                .put("content", content).put("contact_preference", contact)
            for (field in listOf("transaction_id", "conversation_id")) {
                val id = body.opt(field)?.takeIf { it != JSONObject.NULL }?.toString()
                if (id != null && !ownsReference(user, field, id)) {
                    throw StubError(422, "complaint_reference_invalid", "关联内容不存在或不属于当前账号")
                }
                complaint.put(field, id ?: JSONObject.NULL)
            }
            complaint.put("status", "submitted").put("handling_note", JSONObject.NULL).put("handled_at", JSONObject.NULL)
                .put("created_at", now).put("updated_at", now)
            list(user).add(0, complaint)
            jsonResponse(complaint, 201)
        }
    }

    private fun list(user: StubUser) = byUser.getOrPut(user.id) { mutableListOf() }

    /** Whether the linked transaction_id / conversation_id is the user's, asked of the scenes and chat areas. */
    private fun ownsReference(user: StubUser, field: String, id: String): Boolean =
        if (field == "transaction_id") server.scenes.owns(user.id, id) else server.chat.conversations[id]?.userId == user.id

    companion object {
        val TYPES = setOf("service", "payment", "content", "privacy", "security", "other")
        val CONTACTS = setOf("in_app", "phone", "email")
    }
}
