/*
 * Covers app updates in two ways: full runs through MainActivity, where the check at start leads
 * to a prompt and then to the installer or the store page, and direct AppUpdateCoordinator runs
 * inside runBlocking. Each direct test passes its own runBlocking scope to the coordinator, and
 * settle() joins that scope's child jobs, so prompt, download state and progress are final when
 * asserted. What the server returns is set up through server.updates before each check.
 */
package com.sollelix.xiaozhi

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.sollelix.xiaozhi.stubs.StubServer
import com.sollelix.xiaozhi.stubs.UpdatesStub
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * J17: the silent check at start offers a newer build, which downloads, verifies and goes to the installer.
 * The rules run on a coordinator of their own; ProfileTest runs the manual check from settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppUpdateTest {
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until a test builds an activity; tearDown closes it only if set, since the coordinator
     * tests build none.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        // Every test resolves the API through this property and one test changes it, so it is set
        // again before each test.
        System.setProperty("xiaozhi.api.base", server.url)
        // FileProvider keeps the roots it resolved in a static map, and each Robolectric test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun tearDown() { controller?.close(); server.shutdown() }

    @Test fun startOffersNewBuildAndInstallsIt() {
        server.accounts.addUser("老王", "wang@example.com", "secret123", null)
        val release = server.updates.publish("1.1.0", 2, listOf("修复若干问题"))
        // The release is published before setup, so the check at start already sees build 2.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        val state = ViewModelProvider(activity)[AppState::class.java]
        ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
        state.loginEmail("wang@example.com", "secret123", false, "")
        ui.waitUntil("update prompt") { "发现新版本" in ui.texts() }
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("小智XIAOZHI 1.1.0（2）已发布", "• 修复若干问题", "稍后提醒")))
        ui.click(ui.byText("下载并安装"))
        var install: Intent? = null
        // The download runs in the background, so the started-activity queue is polled until the
        // installer intent shows up.
        ui.waitUntil("installer") { install = shadowOf(app).nextStartedActivity; install != null }
        val intent = install!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file name carries the build number and is served through the app's FileProvider
        // authority; the read grant lets the installer open it.
        assertEquals("content://com.sollelix.xiaozhi.fileprovider/updates/xiaozhi-2.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(release.apk, File(app.cacheDir, "updates/xiaozhi-2.apk").readBytes())
    }

    @Test fun storeReleaseOpensItsPage() {
        server.updates.publish("1.1.0", 2, mode = "store")
        signedInApp(ui, server, Robolectric.buildActivity(MainActivity::class.java).also { controller = it }, "老王", "wang@example.com")
        ui.waitUntil("update prompt") { "前往应用商店" in ui.texts() }
        ui.click(ui.byText("前往应用商店"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to UpdatesStub.STORE_PAGE, intent.action to intent.dataString)
        // A store release only opens the store page: neither the primary file nor the mirror is
        // fetched.
        assertTrue(server.calls.toString(), server.calls.none { it.startsWith("GET /app-updates/files") || it.startsWith("GET /app-updates/mirror") })
    }

    @Test fun currentAndFailureShowOnlyOnManualCheck() = runBlocking<Unit> {
        val updates = AppUpdateCoordinator(app, this)
        // Nothing is published, so the silent check finds the app current and shows nothing.
        updates.checkSilently(); settle()
        assertNull(updates.prompt)
        // Port 1 refuses the connection; a failed silent check also stays hidden, and only the
        // manual check turns the failure into a FAILURE prompt.
        System.setProperty("xiaozhi.api.base", "http://127.0.0.1:1/api/v1")
        updates.checkSilently(); settle()
        assertNull(updates.prompt)
        updates.checkManually(); settle()
        assertEquals(AppUpdatePromptKind.FAILURE, updates.prompt?.kind)
        assertEquals("网络连接失败，请稍后重试", updates.prompt?.message)
        System.setProperty("xiaozhi.api.base", server.url)
        // With the URL restored, the retry reaches the stub and reports the app as current.
        updates.retryManualCheck(); settle()
        assertEquals(AppUpdatePromptKind.CURRENT, updates.prompt?.kind)
    }

    @Test fun forcedPromptCannotBeDismissed() = runBlocking<Unit> {
        server.updates.publish("2.0.0", 5, force = true)
        val updates = AppUpdateCoordinator(app, this)
        updates.checkSilently(); settle()
        assertEquals(true, updates.prompt?.force)
        // Dismissing a forced prompt leaves it in place.
        updates.dismiss()
        assertNotNull(updates.prompt)
    }

    @Test fun hashMismatchFailsAndKeepsNoFile() = runBlocking<Unit> {
        server.updates.publish("1.1.0", 2)
        server.updates.corruptHash = true
        val updates = AppUpdateCoordinator(app, this)
        updates.checkSilently(); settle()
        // The downloaded bytes fail the hash check: the state is FAILED, the file is not kept and
        // no installer is started.
        updates.startUpdate(); settle()
        assertEquals(AppUpdateDownloadState.FAILED, updates.downloadState)
        assertEquals("安装包校验失败，请重新下载", updates.downloadMessage)
        assertFalse(File(app.cacheDir, "updates/xiaozhi-2.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun fallbackUrlServesWhenPrimaryFails() = runBlocking<Unit> {
        server.updates.publish("1.1.0", 2)
        server.updates.primaryBroken = true
        val updates = AppUpdateCoordinator(app, this)
        updates.checkSilently(); settle()
        updates.startUpdate(); settle()
        // The download message is the assertion text, so a failure shows why the state is not
        // READY.
        assertEquals(updates.downloadMessage, AppUpdateDownloadState.READY, updates.downloadState)
        assertEquals(1f, updates.downloadProgress)
        // The primary URL fails and the mirror serves the build, so both requests appear and
        // progress reaches 1.
        assertTrue(server.calls.toString(), server.calls.containsAll(listOf("GET /app-updates/files/2", "GET /app-updates/mirror/2")))
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    /** Waits for the coordinator's work launched in this runBlocking. */
    private suspend fun settle() = coroutineContext.job.children.toList().joinAll()
}
