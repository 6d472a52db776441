/*
 * Runs one ApiClient against the stub server through a login, an expired session that one refresh
 * recovers, and an expired session whose refresh also fails, then checks what reached the failure
 * handler and the exact request order the server recorded.
 */
package com.sollelix.xiaozhi

import com.sollelix.xiaozhi.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiClient's session rules on a client of its own: cookies kept, one refresh per failed call. */
@RunWith(RobolectricTestRunner::class)
class ApiClientSessionTest {
    /**
     * Set while the test object is built, so the property already holds the stub's URL when the
     * client below is created.
     */
    private val server = StubServer().start().also { System.setProperty("xiaozhi.api.base", it.url) }

    @After fun stop() { server.shutdown() }

    @Test fun refreshOnceThenNotify() {
        server.accounts.addUser("老王", "wang@example.com", "secret123")
        val client = ApiClient(RuntimeEnvironment.getApplication())
        val expired = mutableListOf<String>()
        client.authenticationFailureHandler = { expired += it.code }
        runBlocking { client.login("wang@example.com", "secret123") }
        server.accounts.expireSessions()
        assertEquals("老王", runBlocking { client.me() }.displayName)
        server.accounts.expireSessions(includingRefresh = true)
        assertEquals("session_expired", runCatching { runBlocking { client.me() } }.exceptionOrNull()?.let { (it as ApiException).code })
        assertEquals(listOf("session_expired"), expired)
        // The first me() fails, refreshes and retries; the last one fails, its refresh fails too,
        // and no third /users/me follows.
        assertEquals(
            listOf("POST /auth/login", "GET /users/me", "POST /auth/refresh", "GET /users/me", "GET /users/me", "POST /auth/refresh"),
            server.calls,
        )
    }
}
