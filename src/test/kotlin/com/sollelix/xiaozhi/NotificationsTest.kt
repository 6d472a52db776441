/*
 * Tests the notification stream, the in-app notification center and the system notifications
 * against the stub server. Two tests run the real activity through its lifecycle and drive
 * sign-in, pushes and taps; the others build an AppState and call its stream handlers directly,
 * with chosen generations, sockets and reconnect attempts. The stream code acts only when the
 * generation and socket it is given are the current ones. Stale events, opens and drops change
 * nothing. Intents from system notifications pass through AppNotificationBridge, which emits
 * targets on a channel.
 */
package com.sollelix.xiaozhi

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.sollelix.xiaozhi.AppNotificationBridge.EXTRA_NOTIFICATION_ID
import com.sollelix.xiaozhi.AppNotificationBridge.EXTRA_TRANSACTION_ID
import com.sollelix.xiaozhi.stubs.ScenesStub
import com.sollelix.xiaozhi.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J12: notifications against the stub server: the stream, the notification center, the system notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NotificationsTest {
    /**
     * As a rule, it sets up the Compose hooks before the activity is built and drains the looper
     * afterwards.
     */
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the notification manager shadow's current list of posted
     * notifications.
     */
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    @After fun tearDown() { controller.close(); server.shutdown() }

    /**
     * How many stream sockets the stub holds open for the user; 0 when it has none.
     */
    private fun openSockets(userId: String) = server.notifications.sockets[userId].orEmpty().size

    /** A pushed item shows at once on the bell and in the center; read, it opens its transaction; in the background it is posted too. */
    @Test fun pushedNotificationAppearsIsReadAndOpens() {
        val userId = server.accounts.addUser("小李", "li@example.com", "secret123").id
        controller.setup()
        // Takes the activity's own AppState, so state changes are the ones the UI renders.
        val state = ViewModelProvider(controller.get())[AppState::class.java]
        ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
        state.loginEmail("li@example.com", "secret123", false, "")
        // Signing in opens the stream; the push below is only delivered once the socket exists.
        ui.waitUntil("stream open") { openSockets(userId) == 1 }
        val transaction = runBlocking {
            server.plans.markPaid(state.api.createAlipayPaymentOrder("plan-1").id)
            state.api.createTransaction(ScenesStub.TAX_SCENE, null)
        }
        server.notify(userId, "transaction_step", "申报已完成", "增值税零申报已完成", transaction.id)
        // The "1" is the bell badge's unread count.
        ui.waitUntil("bell count") { state.unreadCount == 1 && "1" in ui.texts() }
        ui.click(ui.find("bell") { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("通知") })
        ui.waitUntil("pushed item") { "申报已完成" in ui.texts() && "1 条未读" in ui.texts() }
        // A push that arrives while the app is in the foreground shows in the app and posts no
        // system notification.
        assertTrue(posted.isEmpty())
        ui.click(ui.byText("标记已读"))
        ui.waitUntil("read") { "暂无未读" in ui.texts() && "标记已读" !in ui.texts() }
        ui.click(ui.byText("申报已完成"))
        ui.waitUntil("its transaction") { state.screen == Screen.TRANSACTION && state.selectedTransaction?.id == transaction.id }
        // Opening a transaction from the center records the center as the screen that back returns
        // to.
        assertEquals(Screen.NOTIFICATIONS, state.transactionBackScreen)

        state.navigate(Screen.CHAT)
        // Stopped, the activity is in the background, so the next push must be posted as a system
        // notification.
        controller.pause().stop()
        server.notify(userId, "transaction_submitted", "事务已提交", "回执号 123", transaction.id)
        ui.waitUntil("system notification") { posted.size == 1 }
        assertEquals("事务已提交", posted[0].extras.getString(Notification.EXTRA_TITLE))
        // Delivers the pending intent's saved intent as a new intent, the way a tap on the
        // notification would reach the activity.
        controller.newIntent(shadowOf(posted[0].contentIntent).savedIntent).restart().resume()
        ui.waitUntil("opened") { state.screen == Screen.TRANSACTION && state.unreadCount == 0 }
        assertFalse(server.notifications.byUser.getValue(userId)[0].isNull("read_at"))
        // The notification id extra is removed once consumed, so a later recreation does not open
        // the notification again.
        assertFalse(controller.get().intent.hasExtra(EXTRA_NOTIFICATION_ID))
    }

    /**
     * An inert WebSocket whose only use is as an identity to compare against the state's current
     * socket.
     */
    private class FakeSocket : WebSocket {
        override fun request() = Request.Builder().url("http://127.0.0.1/").build()
        override fun queueSize() = 0L
        override fun send(text: String) = true
        override fun send(bytes: ByteString) = true
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    /** Only the current generation's socket delivers, resets the retry count or schedules a reconnect; drops back off 1, 2, 4 … 30 s. */
    @Test fun streamChecksAndBackoff() {
        val state = AppState(app).apply { user = User("u-1", "小李", null, null, false, null) }
        val (current, stale) = FakeSocket() to FakeSocket()
        state.notificationSocket = current
        val generation = state.notificationStreamGeneration
        val event = """{"type":"notification","notification":{"id":"n-1","title":"到期提醒","read_at":null}}"""
        runBlocking {
            // A newer generation than the current one, with the right socket: ignored.
            state.onNotificationMessage(generation + 1, current, event)
            // The right generation but a socket that is not current: ignored.
            state.onNotificationMessage(generation, stale, event)
            assertEquals(0, state.notifications.size)
            // The same notification id delivered twice yields one entry and an unread count of 1.
            repeat(2) { state.onNotificationMessage(generation, current, event) }
            assertEquals(listOf("到期提醒"), state.notifications.map { it.title })
            assertEquals(1, state.unreadCount)
            // Neither a stale open nor an older generation's drop may reset the attempt count,
            // replace the socket or schedule a reconnect.
            state.notificationReconnectAttempt = 3
            state.onNotificationOpen(generation, stale)
            state.handleNotificationStreamDisconnected(generation - 1, current, false)
            assertEquals(3, state.notificationReconnectAttempt)
            assertSame(current, state.notificationSocket)
            assertNull(state.notificationReconnectJob)
        }
        // Each reconnect wakes up stale (a newer generation) and opens nothing; it is timed on the looper's clock.
        fun delayAfter(attempt: Int): Long {
            // Each call schedules a reconnect for the current generation, then bumps the
            // generation, so the job finds itself stale when it fires and opens nothing.
            state.notificationReconnectAttempt = attempt
            state.notificationSocket = current
            runBlocking { state.handleNotificationStreamDisconnected(state.notificationStreamGeneration, current, false) }
            state.notificationStreamGeneration++
            var waited = 0L
            // Advances the looper in 500 ms steps until the job finishes, so the result is the
            // delay rounded up to 500 ms.
            while (state.notificationReconnectJob!!.isActive) waited += 500L.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it)) }
            return waited
        }
        // Attempts 0, 1, 2 and 4 give 1, 2, 4 and 16 s; attempt 5 would give 32 s and is capped at
        // 30 s, as is attempt 9.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 16_000L, 30_000L, 30_000L), listOf(0, 1, 2, 4, 5, 9).map(::delayAfter))
        // The last disconnect raised attempt 9 to 10.
        assertEquals(10, state.notificationReconnectAttempt)
        // A handled disconnect drops the current socket.
        assertNull(state.notificationSocket)
        // A zero delay with the current generation does open a new socket.
        runBlocking { state.delayedNotificationReconnect(0, state.notificationStreamGeneration) }
        assertTrue(state.notificationSocket != null)
    }

    /** A 4401 close refreshes the session and reconnects; once the refresh fails too, the session expires. */
    @Test fun unauthorizedStreamRefreshesThenExpires() {
        val userId = server.accounts.addUser("小李", "li@example.com", "secret123").id
        val state = AppState(app)
        runBlocking { state.signedIn(state.api.login("li@example.com", "secret123")) }
        fun opened(times: Int, what: String) {
            // Each open fetches the snapshot; wait for it to end before touching the sessions.
            ui.waitUntil(what) { openSockets(userId) == 1 && server.calls.count { it == "GET /notifications/unread-count" } == times }
            ui.idle(200)
        }
        opened(1, "stream open")
        // Only the access sessions expire; the refresh still works, so the 4401 close leads to a
        // refresh and a second open.
        server.accounts.expireSessions()
        server.notifications.disconnect(userId, 4401)
        opened(2, "reconnected")
        assertTrue(server.calls.toString(), "POST /auth/refresh" in server.calls && state.user != null)
        // A plain drop reconnects after its backoff; the handshake is refused (401) and no refresh can help.
        server.accounts.expireSessions(includingRefresh = true)
        server.notifications.disconnect(userId, 1001)
        ui.waitUntil("expired") { state.user == null }
        // Three handshakes in all: the first open, the one after the refresh, and the refused one
        // after the 1001 drop.
        assertEquals(3, server.calls.count { it == "GET /notifications/stream" })
        assertEquals("登录已过期，请重新登录。", state.loginExitReason)
    }

    /** consumeIntent emits one target per intent with an id; a target without a transaction falls back to the center. */
    @Test fun intentTargetsAndFallbacks() {
        val bridge = AppNotificationBridge
        // The bridge is an object shared by every test, so leftover targets are drained first.
        while (bridge.targets.tryReceive().isSuccess) Unit
        val intent = Intent().putExtra(EXTRA_NOTIFICATION_ID, "n-1")
        // The same intent consumed twice yields one target; a blank transaction id and a null
        // intent yield none.
        repeat(2) { bridge.consumeIntent(intent) }
        bridge.consumeIntent(Intent().putExtra(EXTRA_TRANSACTION_ID, " "))
        bridge.consumeIntent(null)
        assertEquals(NotificationTarget("n-1", null), bridge.targets.tryReceive().getOrNull())
        assertTrue(bridge.targets.tryReceive().isFailure)

        val userId = server.accounts.addUser("小李", "li@example.com", "secret123").id
        val state = AppState(app)
        runBlocking { state.user = state.api.login("li@example.com", "secret123") }
        val id = server.notifications.add(userId, "transaction_step", "待确认", "请确认申报资料", "t-own").getString("id")
        // An id the stub does not know falls back to the notification center.
        runBlocking { state.openNotificationTarget("n-unknown", null) }
        assertEquals(Screen.NOTIFICATIONS, state.screen)
        state.screen = Screen.CHAT
        // Not cached: fetched, marked read; the explicit transaction id wins over the notification's own.
        runBlocking { runCatching { state.openNotificationTarget(id, "t-9") } }
        assertFalse(server.notifications.byUser.getValue(userId)[0].isNull("read_at"))
        assertEquals(listOf(id), state.notifications.map { it.id })
        assertEquals(Screen.NOTIFICATIONS, state.transactionBackScreen)
        // The explicit "t-9" is fetched and the notification's own "t-own" never is.
        assertTrue(server.calls.toString(), "GET /transactions/t-9" in server.calls && "GET /transactions/t-own" !in server.calls)
    }
}
