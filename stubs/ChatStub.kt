// A stand-in for the Xiaozhi backend's assistant chat: each user's conversations in memory, and instead of a
// language model a reply built from the user's own text, streamed in parts over the conversation's WebSocket.
package com.sollelix.xiaozhi.stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class ChatStub(private val server: StubServer) {
    class StoredFile(val id: String, val name: String, val bytes: ByteArray, val purpose: String)

    class Conversation(val id: String, val userId: String, @Volatile var title: String) {
        val messages = CopyOnWriteArrayList<JSONObject>()
        val files = CopyOnWriteArrayList<StoredFile>()
        val sockets = CopyOnWriteArrayList<WebSocket>()
        @Volatile var updatedAt: String = Instant.now().toString()
        @Volatile var replying: BooleanArray? = null

        fun json(): JSONObject = JSONObject().put("id", id).put("title", title)
            .put("summary", messages.lastOrNull()?.optString("content")?.take(60).orEmpty())
            .put("messages", JSONArray(messages)).put("updated_at", updatedAt)
    }

    /** Conversation id -> conversation, of every user. */
    val conversations = ConcurrentHashMap<String, Conversation>()
    /** Pause between two streamed events. */
    @Volatile var stepMillis = 120L

    init {
        server.route("GET", "/conversations") { call ->
            val user = call.user()
            jsonResponse(JSONArray(conversations.values.filter { it.userId == user.id }.sortedByDescending { it.updatedAt }.map { it.json() }))
        }
        server.route("POST", "/conversations") { call ->
            val conversation = Conversation("conv-${UUID.randomUUID()}", call.user().id, title(call.body.optString("title").ifBlank { NEW_TITLE }))
            conversations[conversation.id] = conversation
            jsonResponse(conversation.json(), 201)
        }
        server.route("GET", "/conversations/*") { call -> jsonResponse(own(call).json()) }
        server.route("PATCH", "/conversations/*") { call ->
            val conversation = own(call)
            conversation.title = title(call.required("title"))
            jsonResponse(conversation.json())
        }
        server.route("DELETE", "/conversations/*") { call ->
            val conversation = own(call)
            conversation.replying?.set(0, true)
            conversation.sockets.forEach { it.close(1000, null) }
            conversations.remove(conversation.id)
            jsonResponse(JSONObject())
        }
        server.route("POST", "/conversations/*/messages") { call ->
            val conversation = own(call)
            val content = call.required("content").trim()
            if (content.length > 4000) throw StubError(422, "validation_error", "消息不能超过 4000 个字符")
            if (!server.contentSafety.allowed(content)) throw StubError(422, "content_policy_violation", "输入内容包含不符合平台规范的词语，请修改后重试")
            val message = message("user", content, emptyList())
            conversation.messages += message
            if (conversation.title == NEW_TITLE) conversation.title = title(content, checked = false)
            conversation.updatedAt = Instant.now().toString()
            reply(conversation, content)
            jsonResponse(message, 201)
        }
        server.route("GET", "/conversations/*/stream") { call ->
            MockResponse().withWebSocketUpgrade(streamListener(own(call)))
        }
        server.route("POST", "/files") { call -> upload(call) }
    }

    private fun own(call: StubCall): Conversation {
        val user = call.user()
        return conversations[call.params[0]]?.takeIf { it.userId == user.id }
            ?: throw StubError(404, "conversation_not_found", "对话不存在")
    }

    private fun title(text: String, checked: Boolean = true): String {
        val title = text.trim().replace(Regex("\\s+"), " ")
        if (checked && (title.isEmpty() || title.length > 50)) throw StubError(422, "validation_error", "标题需为 1 至 50 个字符")
        return title.take(16)
    }

    private fun message(role: String, content: String, sceneIds: List<String>): JSONObject = JSONObject()
        .put("id", "msg-${UUID.randomUUID()}").put("role", role).put("content", content)
        .put("created_at", Instant.now().toString()).put("recommended_scene_ids", JSONArray(sceneIds))

    /** Connected sockets get every event of the conversation; a {"type":"stop"} ends the reply being streamed. */
    private fun streamListener(conversation: Conversation) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { conversation.sockets += webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (runCatching { JSONObject(text).optString("type") }.getOrNull() == "stop") conversation.replying?.set(0, true)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            conversation.sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conversation.sockets -= webSocket }
    }

    /**
     * The reply names the user's words and the scenes whose names they mention: thinking, the text in
     * parts, then the stored message and the conversation. A new message or a stop ends the one before.
     */
    private fun reply(conversation: Conversation, text: String) {
        val scenes = server.sceneNames.filterValues { it.isNotBlank() && text.contains(it, ignoreCase = true) }
        val reply = "关于「${text.take(40)}」，" + if (scenes.isEmpty()) {
            "我记下了。说说具体想办理的事项，我来帮你找合适的办事场景。"
        } else {
            "可以通过${scenes.values.joinToString("、") { "「$it」" }}办理，点下方的场景即可开始。"
        }
        val stopped = BooleanArray(1)
        conversation.replying?.set(0, true)
        conversation.replying = stopped
        fun send(type: String, steps: Int = 1, fill: JSONObject.() -> Unit = {}) {
            Thread.sleep(stepMillis * steps)
            val event = JSONObject().put("type", type).apply(fill).toString()
            conversation.sockets.forEach { it.send(event) }
        }
        thread(isDaemon = true, name = "chat-stub-reply") {
            // A conversation opened just now may not have its socket yet: give it a moment.
            repeat(60) { if (conversation.sockets.isEmpty()) Thread.sleep(50) }
            send("thinking")
            // Thinking takes a while before the first part.
            for ((index, part) in reply.chunked(6).withIndex()) {
                if (stopped[0]) return@thread send("done")
                send("delta", if (index == 0) 3 else 1) { put("text", part) }
            }
            if (stopped[0]) return@thread send("done")
            val message = message("assistant", reply, scenes.keys.sorted())
            conversation.messages += message
            conversation.updatedAt = Instant.now().toString()
            send("message") { put("message", message) }
            send("conversation") { put("conversation", conversation.json()) }
            send("done")
        }
    }

    /** A multipart upload as ApiClient.uploadAttachment sends it: kept with its conversation or transaction. */
    private fun upload(call: StubCall): MockResponse {
        val user = call.user()
        val boundary = call.request.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw StubError(400, "invalid_upload", "请求格式错误")
        val fields = mutableMapOf<String, String>()
        var file: Pair<String, ByteArray>? = null
        MultipartReader(call.request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (fileName != null) {
                    file = fileName to part.body.readByteArray()
                } else {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val (fileName, bytes) = file ?: throw StubError(422, "validation_error", "缺少 file")
        if (bytes.isEmpty()) throw StubError(422, "validation_error", "文件为空")
        if (bytes.size > 20 * 1024 * 1024) throw StubError(413, "file_too_large", "文件超过允许大小")
        val conversation = fields["conversation_id"]?.let { id ->
            conversations[id]?.takeIf { it.userId == user.id } ?: throw StubError(404, "conversation_not_found", "对话不存在")
        }
        val purpose = fields["purpose"].orEmpty()
        if (purpose == "chat_attachment" && conversation == null) throw StubError(422, "validation_error", "缺少 conversation_id")
        val stored = StoredFile("file-${UUID.randomUUID()}", fileName.ifBlank { "attachment" }, bytes, purpose)
        conversation?.files?.add(stored)
        fields["transaction_id"]?.let { server.scenes.attachMaterial(user.id, it, JSONObject().put("id", stored.id).put("file_name", stored.name)) }
        return jsonResponse(JSONObject().put("id", stored.id).put("file_name", stored.name).put("size", bytes.size), 201)
    }

    companion object {
        const val NEW_TITLE = "新对话"
    }
}
