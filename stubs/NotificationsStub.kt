// A stand-in for the Xiaozhi backend's notification center: each user's notifications in memory, newest
// first, made by the server's own events through StubServer.notify and pushed to the user's open
// notification sockets as {"type":"notification","notification":{...}}.
package com.sollelix.xiaozhi.stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class NotificationsStub(server: StubServer) {
    /** User id -> that user's notifications, newest first. */
    val byUser = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** User id -> the user's open notification sockets. */
    val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    init {
        server.notify = { userId, type, title, body, transactionId -> add(userId, type, title, body, transactionId) }
        server.route("GET", "/notifications") { call -> jsonResponse(synchronized(this) { JSONArray(list(call.user().id)) }) }
        server.route("GET", "/notifications/unread-count") { call ->
            jsonResponse(JSONObject().put("count", synchronized(this) { list(call.user().id).count { it.isNull("read_at") } }))
        }
        server.route("POST", "/notifications/*/read") { call ->
            val item = synchronized(this) {
                list(call.user().id).firstOrNull { it.optString("id") == call.params[0] }?.also(::markRead)
            } ?: throw StubError(404, "notification_not_found", "通知不存在")
            jsonResponse(item)
        }
        server.route("POST", "/notifications/read-all") { call ->
            jsonResponse(JSONObject().put("count", synchronized(this) { list(call.user().id).count(::markRead) }))
        }
        server.route("GET", "/notifications/stream") { call ->
            val open = sockets.getOrPut(call.user().id) { CopyOnWriteArraySet() }
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { open += webSocket }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    open -= webSocket
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { open -= webSocket }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open -= webSocket }
            })
        }
    }

    /** Makes a notification for the user and pushes it to their open sockets; also a test hook. */
    fun add(userId: String, type: String, title: String, body: String, transactionId: String? = null): JSONObject {
        val item = JSONObject().put("id", "n-${UUID.randomUUID()}").put("type", type).put("title", title).put("body", body)
            .put("read_at", JSONObject.NULL).put("created_at", Instant.now().toString()).put("transaction_id", transactionId ?: JSONObject.NULL)
        synchronized(this) { list(userId).add(0, item) }
        val event = JSONObject().put("type", "notification").put("notification", item).toString()
        sockets[userId]?.forEach { it.send(event) }
        return item
    }

    /** Test hook: the server closes the user's open sockets with this code (4401: the session is no longer valid). */
    fun disconnect(userId: String, code: Int) {
        sockets[userId]?.forEach { it.close(code, null) }
    }

    private fun list(userId: String) = byUser.getOrPut(userId) { mutableListOf() }

    private fun markRead(item: JSONObject): Boolean =
        item.isNull("read_at").also { if (it) item.put("read_at", Instant.now().toString()) }
}
