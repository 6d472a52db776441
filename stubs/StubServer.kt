// A stand-in for the Xiaozhi backend, which can't be reached here: an in-memory server on 127.0.0.1
// that does the work of the endpoints ApiClient calls. Point the app at it with the JVM system
// property xiaozhi.api.base = url.
package com.sollelix.xiaozhi.stubs

import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Each area of the backend is one class that adds its routes with [route] when it is made; a new
 * area is one more val below. A route pattern's "*" segments reach the handler as [StubCall.params].
 * WebSocket streams are routes too: the handler answers MockResponse().withWebSocketUpgrade(listener).
 */
class StubServer {
    private class Route(val method: String, val pattern: List<String>, val handler: (StubCall) -> MockResponse)

    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()

    /** "METHOD /path" of every call, oldest first (the path without /api/v1). */
    val calls = CopyOnWriteArrayList<String>()

    /** Scene id → name, filled by the scenes area; the chat area recommends scenes by name. */
    val sceneNames = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Set by the notifications area: (userId, type, title, body, transactionId) makes and pushes a notification. */
    var notify: (String, String, String, String, String?) -> Unit = { _, _, _, _, _ -> }

    val accounts = StubAccounts()
    val auth = AuthStub(this)
    val contentSafety = ContentSafetyStub(this)
    val chat = ChatStub(this)
    val complaints = ComplaintsStub(this)
    val updates = UpdatesStub(this)
    val notifications = NotificationsStub(this)
    val plans = PlansStub(this)
    val scenes = ScenesStub(this)
    val profile = ProfileStub(this)

    fun route(method: String, pattern: String, handler: (StubCall) -> MockResponse) {
        routes += Route(method, pattern.split('/'), handler)
    }

    fun start(port: Int = 0): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    /** The value for xiaozhi.api.base. */
    val url: String get() = "http://127.0.0.1:${server.port}/api/v1"

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val method = request.method.orEmpty()
        val path = request.requestUrl?.encodedPath.orEmpty().removePrefix("/api/v1")
        calls += "$method $path"
        return try {
            val segments = path.split('/')
            for (route in routes) {
                if (route.method != method || route.pattern.size != segments.size) continue
                if (route.pattern.indices.any { route.pattern[it] != "*" && route.pattern[it] != segments[it] }) continue
                val params = route.pattern.indices.filter { route.pattern[it] == "*" }
                    .map { URLDecoder.decode(segments[it], "UTF-8") }
                return route.handler(StubCall(this, request, params))
            }
            throw StubError(404, "not_found", "接口不存在：$method $path")
        } catch (error: StubError) {
            jsonResponse(JSONObject().put("error", JSONObject().put("code", error.code).put("message", error.message)), error.status)
        } catch (error: Exception) {
            error.printStackTrace()
            jsonResponse(JSONObject().put("error", JSONObject().put("code", "server_error").put("message", "服务暂时不可用")), 500)
        }
    }
}

/** Thrown by a handler; answered as {"error":{"code","message"}} with this status. */
class StubError(val status: Int, val code: String, override val message: String) : Exception(message)

class StubCall(val server: StubServer, val request: RecordedRequest, val params: List<String>) {
    private val text = request.body.clone().readUtf8()
    val body: JSONObject = if (text.isBlank() || request.getHeader("Content-Type").orEmpty().startsWith("multipart/")) JSONObject() else
        runCatching { JSONObject(text) }.getOrElse { throw StubError(400, "invalid_json", "请求格式错误") }
    val cookies: Map<String, String> = request.getHeader("Cookie").orEmpty().split(';')
        .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** A non-blank body string, else a 400 naming the field. */
    fun required(name: String): String =
        body.optString(name).takeIf { it.isNotBlank() && !body.isNull(name) }
            ?: throw StubError(400, "validation_error", "缺少 $name")

    /** The signed-in user, else 401. */
    fun user(): StubUser = server.accounts.user(this)
}

/** A JSONObject or JSONArray as the answer. */
fun jsonResponse(json: Any, status: Int = 200): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(json.toString())
