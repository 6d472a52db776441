/*
 * Drives the login screen under Robolectric against a fresh StubServer for each test: SMS sign-in,
 * email sign-in and registration, WeChat sign-in with phone binding, the two legal links, and the
 * return to login when a session expires. Before each test the base-URL property is pointed at the
 * stub, the activity is set up, and the test waits for the login screen. state is the activity's
 * AppState, looked up lazily so that the lookup comes after that setup. Steps type and tap through
 * ComposeDriver, pick text fields by field(index), and read codes and tokens back from the stub.
 */
package com.sollelix.xiaozhi

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sollelix.xiaozhi.stubs.StubServer
import com.sollelix.xiaozhi.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J2–J6: the ways in, the legal texts and the session's end, through LoginScreen and AppState against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInTest {
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val state by lazy { ViewModelProvider(controller.get())[AppState::class.java] }

    @Before fun start() {
        System.setProperty("xiaozhi.api.base", server.url)
        controller.setup()
        ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
    }

    @After fun tearDown() { controller.close(); server.shutdown() }

    /** The text fields in screen order (a filled field no longer shows its placeholder). */
    private fun field(index: Int) = ui.nodes().filter { SemanticsActions.SetText in it.second.config }[index]

    private fun enabled(text: String) = SemanticsProperties.Disabled !in ui.byText(text).second.config

    private fun consent() = ui.click(ui.byText("我已阅读并同意"))

    /**
     * Waits for the countdown before reading the code from the stub; lastSmsCode gives null for an
     * unsent or expired code, and !! then fails the test.
     */
    private fun smsCode(phone: String): String {
        ui.click(ui.byText("获取验证码"))
        ui.waitUntil("countdown") { "60s后重试" in ui.texts() }
        return server.auth.lastSmsCode(phone)!!
    }

    @Test fun smsSignIn() {
        ui.typeText(field(0), "13800138000")
        val code = smsCode("13800138000")
        // Picks a code that is sure to be wrong: 000000, or 111111 in the rare case where the real
        // code is 000000.
        ui.typeText(field(1), "000000".takeIf { it != code } ?: "111111")
        // Login stays disabled until consent is ticked.
        assertFalse("submit waits for consent", enabled("登录"))
        consent()
        ui.click(ui.byText("登录"))
        // The stub's check fails with 验证码错误或已过期, and the screen shows that message.
        ui.waitUntil("wrong code refused") { "验证码错误或已过期" in ui.texts() }
        ui.typeText(field(1), code)
        ui.click(ui.byText("登录"))
        ui.waitUntil("signed in") { state.user != null }
        // The masked phone keeps the first three and the last four digits.
        assertEquals("138****8000", state.user?.phoneMasked)
    }

    @Test fun emailSignInAndRegister() {
        server.accounts.addUser("老王", "wang@example.com", "secret123")
        ui.click(ui.byText("邮箱登录"))
        consent()
        ui.typeText(field(0), "wang@example.com")
        ui.typeText(field(1), "wrong-password")
        ui.click(ui.byText("登录"))
        ui.waitUntil("wrong password refused") { "邮箱或密码错误" in ui.texts() }
        // The register form keeps the typed email, which the stub already has, so the first try
        // gets email_taken.
        ui.click(ui.byText("没有账号？注册"))
        ui.typeText(field(0), "小李")
        ui.click(ui.byText("注册并登录"))
        ui.waitUntil("existing email refused") { "该邮箱已注册，请直接登录" in ui.texts() }
        // On the register form the second field is the email.
        ui.typeText(field(1), "li@example.com")
        ui.click(ui.byText("注册并登录"))
        ui.waitUntil("registered") { state.user != null }
        assertEquals("小李", state.user?.displayName)
    }

    @Test fun wechatSignInBindsPhone() {
        consent()
        ui.click(ui.byText("微信登录"))
        // Robolectric has no WeChat app installed, so the app shows the install message.
        ui.waitUntil("no WeChat here") { "请先安装或升级微信后再登录" in ui.texts() }
        // The WeChat app is the host we lack: its answer goes to the real entry activity.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // Hands the entry activity an OK answer that carries the state the stub issued.
        // wx-first-time is linked to no user, so the stub answers with a binding token rather than
        // a session.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-first-time"; state = server.auth.lastWechatState })
        // The bind form appears after the activity is paused and resumed, as on coming back from
        // WeChat.
        controller.pause().resume()
        ui.waitUntil("bind phone form") { "绑定手机号" in ui.texts() }
        ui.typeText(field(0), "13900139000")
        ui.typeText(field(1), smsCode("13900139000"))
        ui.click(ui.byText("绑定并进入首页"))
        ui.waitUntil("signed in") { state.user != null }
        // A successful bind leaves no binding token in AppState.
        assertNull(state.wechatPhoneBindingToken)
    }

    @Test fun legalTexts() {
        assertTrue("登录前请先勾选下方的用户协议和隐私政策" in ui.texts())
        // The user agreement opens outside the app as a VIEW intent; the privacy policy below
        // opens in an in-app WebView instead.
        ui.click(ui.byText("《用户协议》"))
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://app.example/legal/user-agreement.html", opened.dataString)
        ui.click(ui.byText("《隐私政策》"))
        ui.waitUntil("privacy page") { "隐私政策" in ui.texts() && "获取验证码" !in ui.texts() }
        assertEquals("https://app.example/privacy.html", shadowOf(webView(controller.get().window.decorView)).lastLoadedUrl)
        // Back returns from the privacy page to the login screen.
        controller.get().onBackPressedDispatcher.onBackPressed()
        ui.waitUntil("back on login") { "获取验证码" in ui.texts() }
        consent()
        // Ticking consent hides the reminder.
        assertFalse("登录前请先勾选下方的用户协议和隐私政策" in ui.texts())
    }

    /**
     * Searches the view tree depth-first for the first WebView, giving null when there is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test fun expiredSessionReturnsToLoginWithTheReason() {
        // A notification waiting: its load after sign-in marks the end of the home screen's first calls.
        server.notify(server.accounts.addUser("老王", "wang@example.com", "secret123").id, "system", "欢迎", "欢迎使用小智", null)
        state.updateLegalConsent(true)
        state.loginEmail("wang@example.com", "secret123", false, "")
        ui.waitUntil("signed in, notifications loaded") { state.unreadCount == 1 && "获取验证码" !in ui.texts() }
        // With refresh sessions expired as well, the app returns to the login screen and shows the
        // reason.
        server.accounts.expireSessions(includingRefresh = true)
        // launchWork suspends, so it runs inside a coroutine started in viewModelScope.
        state.viewModelScope.launch { state.launchWork(silent = false) { state.api.me() } }
        ui.waitUntil("back on login with the reason") { "获取验证码" in ui.texts() && "登录已过期，请重新登录。" in ui.texts() }
    }
}
