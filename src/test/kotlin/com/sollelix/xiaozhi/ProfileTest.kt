/*
 * Tests the profile and settings screens against the stub server, with the activity brought up and
 * signed in through the UI. signIn adds the user, sets up the activity, waits for the login
 * screen, logs in through the activity's AppState and then navigates straight to the screen under
 * test. Text fields are found by position among the nodes that accept SetText, so each step
 * depends on which editors are on screen at that moment. Results are checked both on screen and in
 * the stub's stored users, its call log and the app's shared preferences.
 */
package com.sollelix.xiaozhi

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.sollelix.xiaozhi.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J14 profile and J15 settings against the stub server. The chat screen's way in is not tested here: the tests navigate to PROFILE. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    @After fun tearDown() { controller.close(); server.shutdown() }

    /**
     * Must run first in each UI test: it is the only place that calls controller.setup().
     */
    private fun signIn(screen: Screen): AppState {
        server.accounts.addUser("小李", "li@example.com", "secret123")
        controller.setup()
        val state = ViewModelProvider(controller.get())[AppState::class.java]
        ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
        state.loginEmail("li@example.com", "secret123", false, "")
        ui.waitUntil("signed in") { state.user != null }
        state.navigate(screen)
        return state
    }

    /** The text fields on screen, in order (a filled field no longer shows its placeholder). */
    private fun field(index: Int) = ui.nodes().filter { SemanticsActions.SetText in it.second.config }[index]

    /**
     * Matches a content description that is exactly ["关闭"], the dialogs' close icon.
     */
    private fun close() = ui.click(ui.find("close icon") { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("关闭") })

    /**
     * A button counts as enabled when its semantics carry no Disabled property.
     */
    private fun enabled(text: String) = SemanticsProperties.Disabled !in ui.byText(text).second.config

    @Test fun editNameAndEmailThenDeactivate() {
        // A second account, whose email is the one the first user later tries to take and whose
        // name must survive the deactivation.
        server.accounts.addUser("老王", "wang@example.com", "secret456")
        val state = signIn(Screen.PROFILE)
        ui.waitUntil("referral code") { "复制" in ui.texts() }
        ui.click(ui.byText("昵称"))
        // With only the name editor open, it is the first and only text field.
        ui.typeText(field(0), "李小明")
        ui.click(ui.byText("保存"))
        // The save button's disappearing shows that the editor closed after success.
        ui.waitUntil("name saved") { state.user?.displayName == "李小明" && "保存" !in ui.texts() }
        ui.click(ui.byText("邮箱"))
        ui.typeText(field(0), "wang@example.com")
        ui.click(ui.byText("保存"))
        ui.waitUntil("taken email refused") { "该邮箱已被其他账号使用" in ui.texts() }
        ui.typeText(field(0), "xiaoming@example.com")
        ui.click(ui.byText("保存"))
        ui.waitUntil("email saved") { state.user?.email == "xiaoming@example.com" && "保存" !in ui.texts() }
        assertTrue(ui.texts().toString(), "xiaoming@example.com" in ui.texts())

        ui.click(ui.byText("注销账号"))
        ui.waitUntil("sheet") { "确认注销" in ui.texts() }
        // The sheet's password field comes first and its confirmation field second.
        ui.typeText(field(0), "secret123")
        ui.typeText(field(1), "delete")
        // Lowercase "delete" leaves the button disabled; only "DELETE" enables it.
        assertFalse(enabled("确认注销"))
        ui.typeText(field(1), "DELETE")
        ui.click(ui.byText("确认注销"))
        ui.waitUntil("back at login") { state.user == null && "获取验证码" in ui.texts() }
        // Only the other account remains after deactivation.
        assertEquals(listOf("老王"), server.accounts.users.values.map { it.displayName })
    }

    @Test fun appearanceFollowsAtOnceAndLogout() {
        val state = signIn(Screen.SETTINGS)
        val window = controller.get().window
        ui.waitUntil("settings") { "外观" in ui.texts() }
        ui.click(ui.byText("外观"))
        ui.click(ui.byText("深色"))
        // The status bar colour changes at once, and the choice is persisted under
        // "appearance_mode" in the "xiaozhi_ui" preferences.
        assertEquals(0xFF0C0D0E.toInt(), window.statusBarColor)
        assertEquals("dark", controller.get().getSharedPreferences("xiaozhi_ui", 0).getString("appearance_mode", null))
        ui.click(ui.byText("浅色"))
        assertEquals(0xFFF7F7F5.toInt(), window.statusBarColor)
        close()
        ui.click(ui.byText("关于小智"))
        assertTrue(ui.texts().toString(), "运营主体" in ui.texts())
        ui.click(ui.byText("检查更新"))
        ui.waitUntil("manual check answered") { "已是最新版本" in ui.texts() }
        close()
        ui.click(ui.byText("退出登录"))
        ui.waitUntil("back at login") { state.user == null && "获取验证码" in ui.texts() }
        assertTrue(server.calls.toString(), "POST /auth/logout" in server.calls)
        // After logout the old session is refused by the server with not_authenticated.
        assertEquals("not_authenticated", (runCatching { runBlocking { state.api.me() } }.exceptionOrNull() as ApiException).code)
    }

    @Test fun rules() {
        server.accounts.addUser("小李", "li@example.com", "secret123")
        val state = AppState(RuntimeEnvironment.getApplication())
        // The stub refuses a field sent as null, so only a body without the nulls passes.
        val user = runBlocking { state.api.login("li@example.com", "secret123"); state.api.updateProfile(displayName = "李小明") }
        assertEquals("李小明" to "li@example.com", user.displayName to user.email)
        assertFalse(deactivationReady("secret123", "delete"))
        // A password of only blank space is not accepted.
        assertFalse(deactivationReady(" ", "DELETE"))
        assertTrue(deactivationReady("secret123", "DELETE"))
        // Any value other than "light" or "dark", null included, maps to "system".
        assertEquals(listOf("system", "system", "light", "dark"), listOf(null, "sepia", "light", "dark").map { appearanceModeOf(it) })
    }
}
