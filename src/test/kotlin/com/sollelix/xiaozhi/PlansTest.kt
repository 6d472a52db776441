package com.sollelix.xiaozhi

import androidx.lifecycle.ViewModelProvider
import com.sollelix.xiaozhi.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.annotation.Config

/** J16: plans and payment against the stub server; only test code marks an order paid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlansTest {
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    @After fun tearDown() { controller.close(); server.shutdown() }

    private fun polls() = server.calls.count { it.startsWith("GET /payment-orders/") }

    /**
     * An invite code checked, Alipay chosen and the agreement accepted: the order is created, the real SDK answers
     * unpaid at once (FAILED), and the order stays pending until the stub is told it was paid; polling then shows
     * the entitlement and stops.
     */
    @Test fun orderStaysPendingUntilPaid() {
        val user = server.accounts.addUser("小周", "zhou@example.com", "secret123")
        val inviter = server.accounts.addUser("老张")
        controller.setup()
        val state = ViewModelProvider(controller.get())[AppState::class.java]
        ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
        state.loginEmail("zhou@example.com", "secret123", false, "")
        ui.waitUntil("signed in") { state.user != null }
        state.navigate(Screen.PLANS)
        ui.waitUntil("plan") { "尚未开通套餐" in ui.texts() }
        ui.typeText(ui.byText("请输入邀请人的邀请码"), server.plans.codeOf(inviter.id))
        ui.click(ui.byText("校验"))
        ui.waitUntil("code checked") { "邀请码有效，支付成功后额外获得 30 天服务期" in ui.texts() }
        ui.click(ui.byText("支付宝"))
        ui.click(ui.byText("立即支付"))
        ui.waitUntil("agreement") { "同意并继续支付" in ui.texts() }
        ui.click(ui.byText("同意并继续支付"))
        ui.waitUntil("alipay answered") { "支付宝支付未完成，请重试。" in ui.texts() }
        val orderId = ui.texts().first { it.startsWith("订单号：") }.removePrefix("订单号：")
        ui.waitUntil("a poll") { polls() >= 2 }
        assertEquals("pending", runBlocking { state.api.paymentOrder(orderId) }.status)
        assertFalse(server.plans.hasActivePlan(user.id))
        assertTrue(ui.texts().toString(), "尚未开通套餐" in ui.texts())

        server.plans.markPaid(orderId)
        ui.waitUntil("paid") { "支付成功，套餐已生效。" in ui.texts() }
        ui.waitUntil("entitlement") { ui.texts().any { it.startsWith("已开通 · 有效期至") } }
        val after = polls()
        ui.idle(7000)
        assertEquals("polling stopped on the final status", after, polls())
        ui.click(ui.byText("返回对话"))
        assertEquals(Screen.CHAT, state.screen)
    }

    @Test fun wechatPayRules() {
        val app = RuntimeEnvironment.getApplication()
        val params = WechatAppPayParams("wx1", "1900000000", "wx2026", "Sign=WXPay", "nonce", "1760000000", "SIGN")
        assertTrue(params.isComplete())
        assertFalse(params.copy(sign = " ").isComplete())
        assertEquals(WechatPayLaunchResult.INVALID_PARAMS, WechatPayBridge.start(app, params.copy(prepayId = "")))
        // Under Robolectric WeChat is not installed; the app id is kept only after registration.
        assertEquals(WechatPayLaunchResult.NOT_INSTALLED, WechatPayBridge.start(app, params))
        assertNull(WechatPayBridge.storedAppId(app))

        // A published result waits for a listener, then is delivered once.
        val got = mutableListOf<String>()
        WechatPayBridge.listener = null
        WechatPayBridge.publish(app, JSONObject().put("status", "cancelled"))
        WechatPayBridge.consumePending(app)
        val listener: (Any?) -> Unit = { got += (it as JSONObject).getString("status") }
        WechatPayBridge.listener = listener
        WechatPayBridge.consumePending(app)
        WechatPayBridge.consumePending(app)
        assertEquals(listOf("cancelled"), got)
        // A disposed screen clears only its own listener.
        WechatListenerDisposable {}.dispose()
        assertNotNull(WechatPayBridge.listener)
        WechatListenerDisposable(listener).dispose()
        assertNull(WechatPayBridge.listener)
    }
}
