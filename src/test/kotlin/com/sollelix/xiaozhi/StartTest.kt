/*
 * Checks MainActivity's cold start against a fresh StubServer for each test: with no session it
 * shows the login screen after trying /users/me and then a refresh, a session stored by an earlier
 * run is restored straight into chat, and the stored appearance mode sets the system bar colours.
 * The base-URL property is pointed at the stub before each test. Tests that start a second
 * activity close it themselves, while teardown closes the first controller and stops the stub.
 */
package com.sollelix.xiaozhi

import androidx.lifecycle.ViewModelProvider
import com.sollelix.xiaozhi.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J1: MainActivity boots against the stub server, restoring the session from the stored cookies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    @After fun tearDown() { controller.close(); server.shutdown() }

    @Test fun withoutSessionShowsLogin() {
        controller.setup()
        ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
        assertTrue(ui.texts().toString(), "智能事务服务助手" in ui.texts())
        // The order is part of the check: the profile request comes first, then the refresh.
        assertEquals(listOf("GET /users/me", "POST /auth/refresh"), server.calls.take(2))
    }

    @Test fun storedSessionOpensTheApp() {
        server.accounts.addUser("老王", "wang@example.com", "secret123", null)
        // A first run signs in and keeps the session cookies; the next cold start restores the session.
        controller.setup()
        runBlocking { ViewModelProvider(controller.get())[AppState::class.java].api.login("wang@example.com", "secret123") }
        controller.close()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup()
        val state = ViewModelProvider(next.get())[AppState::class.java]
        ui.waitUntil("signed in") { state.user != null }
        assertEquals("老王", state.user?.displayName)
        assertEquals(Screen.CHAT, state.screen)
        assertTrue(server.calls.toString(), "GET /users/me" in server.calls)
        next.close()
    }

    @Test fun appearanceModeColoursTheSystemBars() {
        controller.setup()
        // The default appearance gives a white status bar.
        assertEquals(0xFFFFFFFF.toInt(), controller.get().window.statusBarColor)
        // commit writes synchronously, so the activity started next reads dark as it starts.
        controller.get().getSharedPreferences("xiaozhi_ui", 0).edit().putString("appearance_mode", "dark").commit()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0xFF0C0D0E.toInt(), next.get().window.statusBarColor)
        assertEquals(0xFF0C0D0E.toInt(), next.get().window.navigationBarColor)
        next.close()
    }
}
