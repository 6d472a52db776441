// A stand-in for the Xiaozhi backend's accounts: users and cookie sessions, held in memory.
package com.sollelix.xiaozhi.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class StubUser(val id: String, var displayName: String, var email: String?, var password: String?, var phone: String?) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("display_name", displayName)
        .put("email", email ?: JSONObject.NULL)
        .put("phone_masked", phone?.let { it.take(3) + "****" + it.takeLast(4) } ?: JSONObject.NULL)
        .put("password_configured", password != null)
        .put("avatar_url", JSONObject.NULL)
}

/**
 * A sign-in sets two cookies: xz_session (access, valid for accessLifetimeMillis) and xz_refresh,
 * which POST /auth/refresh exchanges for a new access cookie.
 */
class StubAccounts {
    private class Session(val userId: String, var expiresAt: Long)

    val users = ConcurrentHashMap<String, StubUser>()
    private val access = ConcurrentHashMap<String, Session>()
    private val refresh = ConcurrentHashMap<String, Session>()
    var accessLifetimeMillis = 15 * 60_000L
    var refreshLifetimeMillis = 30 * 24 * 3_600_000L

    fun addUser(displayName: String, email: String? = null, password: String? = null, phone: String? = null): StubUser =
        StubUser("u-${UUID.randomUUID()}", displayName, email, password, phone).also { users[it.id] = it }

    fun byEmail(email: String): StubUser? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun byPhone(phone: String): StubUser? = users.values.firstOrNull { it.phone == phone }

    /** Test hook: access cookies expire now (refresh still works), or with includingRefresh every session ends. */
    fun expireSessions(includingRefresh: Boolean = false) {
        access.values.forEach { it.expiresAt = 0 }
        if (includingRefresh) refresh.clear()
    }

    fun user(call: StubCall): StubUser {
        val token = call.cookies[ACCESS] ?: throw StubError(401, "not_authenticated", "请先登录")
        val session = access[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw StubError(401, "session_expired", "登录已过期，请重新登录")
        return users[session.userId] ?: throw StubError(401, "not_authenticated", "当前账号不存在")
    }

    /** Sets both cookies and answers body, by default the user. */
    fun signIn(user: StubUser, body: JSONObject = user.json()): MockResponse {
        val refreshToken = UUID.randomUUID().toString()
        refresh[refreshToken] = Session(user.id, System.currentTimeMillis() + refreshLifetimeMillis)
        return jsonResponse(body)
            .addHeader("Set-Cookie", cookie(REFRESH, refreshToken, refreshLifetimeMillis))
            .addHeader("Set-Cookie", newAccess(user.id))
    }

    fun refresh(call: StubCall): MockResponse {
        val session = call.cookies[REFRESH]?.let { refresh[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw StubError(401, "session_expired", "登录已过期，请重新登录")
        return jsonResponse(JSONObject()).addHeader("Set-Cookie", newAccess(session.userId))
    }

    /** Ends the caller's session, if any, and clears both cookies with empty values. */
    fun signOut(call: StubCall): MockResponse {
        call.cookies[ACCESS]?.let { access.remove(it) }
        call.cookies[REFRESH]?.let { refresh.remove(it) }
        return jsonResponse(JSONObject())
            .addHeader("Set-Cookie", cookie(ACCESS, "", 0))
            .addHeader("Set-Cookie", cookie(REFRESH, "", 0))
    }

    private fun newAccess(userId: String): String {
        val token = UUID.randomUUID().toString()
        access[token] = Session(userId, System.currentTimeMillis() + accessLifetimeMillis)
        return cookie(ACCESS, token, accessLifetimeMillis)
    }

    private fun cookie(name: String, value: String, lifetimeMillis: Long) =
        "$name=$value; Path=/; HttpOnly; Max-Age=${lifetimeMillis / 1000}"

    companion object {
        const val ACCESS = "xz_session"
        const val REFRESH = "xz_refresh"
    }
}
