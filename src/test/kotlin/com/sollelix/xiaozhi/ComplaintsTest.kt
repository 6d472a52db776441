/*
 * Drives the complaints screens of MainActivity under Robolectric against an in-process
 * StubServer. The tests mix direct AppState and API calls with Compose interaction through
 * ComposeDriver. Each test gets a fresh server and activity controller, and the "xiaozhi.api.base"
 * system property points at that server before the test body runs. Teardown closes the activity
 * before it shuts the server down. Assertions read the rendered semantics texts, and also the
 * stub's call log and stored complaint JSON, which record what the app actually sent.
 */
package com.sollelix.xiaozhi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sollelix.xiaozhi.stubs.ScenesStub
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J13: complaints against the stub server; the tests open COMPLAINTS directly. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ComplaintsTest {
    /**
     * As a rule, its before() hooks view-root creation and pauses the choreographer before the
     * activity exists, and its after() drains the looper once the activity is closed.
     */
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * Set before every test body, so anything created afterwards that reads this property gets the
     * stub's url.
     */
    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    /**
     * The activity closes first and the server goes down after it.
     */
    @After fun tearDown() { controller.close(); server.shutdown() }

    private fun signIn(): AppState = signedInApp(ui, server, controller, "小李", "li@example.com")

    /**
     * Counts only exact "POST /complaints" entries, so formRules can prove that a refused
     * submission sent nothing.
     */
    private fun posts() = server.calls.count { it == "POST /complaints" }

    /** Submit through the form, find it first in the list (an older one shows its offset-less time raw), open its detail. */
    @Test fun submitThenListAndDetail() {
        val state = signIn()
        // This complaint goes in through the API rather than the form, so it is the older of the
        // two in the list.
        runBlocking { state.api.createComplaint("service", "上周客服一直没有回复", "in_app", null, null) }
        server.complaints.byUser.values.single()[0].put("created_at", "2024-05-01T08:30:00")
        state.navigate(Screen.COMPLAINTS)
        ui.waitUntil("list") { "上周客服一直没有回复" in ui.texts() }
        assertTrue(ui.texts().toString(), "2024-05-01 08:30" in ui.texts())
        ui.click(ui.byText("发起投诉或举报"))
        ui.tap(ui.byText("投诉原因 *"))
        ui.click(ui.byText("支付问题"))
        // The surrounding spaces are meant to be trimmed: the list check below looks for the text
        // without them.
        ui.typeText(ui.byText("补充描述 *"), "  付款后没有收到发票  ")
        ui.click(ui.byText("提交"))
        ui.waitUntil("back on the list") { state.screen == Screen.COMPLAINTS && "付款后没有收到发票" in ui.texts() }
        ui.waitUntil("notice") { "已提交，我们会尽快处理。您可在“我的投诉与举报”查看进度。" in ui.texts() }
        val texts = ui.texts()
        // A lower index comes earlier in semantics order, so the new complaint must be listed
        // above the older one.
        assertTrue(texts.toString(), texts.indexOf("付款后没有收到发票") < texts.indexOf("上周客服一直没有回复"))
        ui.click(ui.byText("付款后没有收到发票"))
        ui.waitUntil("detail") { "暂未回复" in ui.texts() }
        assertTrue(ui.texts().containsAll(listOf("投诉与举报详情", "支付问题", "已收到", "应用内通知")))
        // The detail screen is backed by a server fetch of the newest complaint's id.
        assertTrue(server.calls.toString(), "GET /complaints/${state.complaints[0].id}" in server.calls)
    }

    /** 投诉 on a transaction links it to the complaint; back from the form returns to the transaction. */
    @Test fun complaintAboutATransaction() {
        val state = signIn()
        val transaction = runBlocking {
            // The order is marked paid, which gives the user a year's entitlement, before the
            // transaction is created.
            server.plans.markPaid(state.api.createAlipayPaymentOrder("plan-1").id)
            state.api.createTransaction(ScenesStub.TAX_SCENE, null)
        }
        state.openTransactionInternal(transaction, runBlocking { state.api.scene(ScenesStub.TAX_SCENE) })
        ui.waitUntil("transaction") { "保存资料" in ui.texts() }
        ui.click(ui.byText("投诉"))
        ui.waitUntil("form") { "已关联当前事务" in ui.texts() }
        // The back button has no text and is found by a content description containing 返回.
        ui.click(ui.find("back") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("返回") == true })
        assertEquals(Screen.TRANSACTION, state.screen)
        ui.click(ui.byText("投诉"))
        ui.typeText(ui.byText("补充描述 *"), "申报提交后一直没有进展")
        ui.click(ui.byText("提交"))
        ui.waitUntil("submitted") { state.screen == Screen.COMPLAINTS }
        // The stub's stored complaint must carry the id of the transaction the form was opened
        // from.
        assertEquals(transaction.id, server.complaints.byUser.values.single()[0].getString("transaction_id"))
    }

    /** 5..2000 on trimmed text, then the safety verdict: a refusal blocks, a failed check does not. */
    @Test fun formRules() {
        val state = signIn()
        state.openComplaintForm()
        ui.waitUntil("form") { "提交投诉 / 举报" in ui.texts() }
        val field = { ui.byText("补充描述 *") }
        // "  abcd  " trims to 4 characters, one short of the minimum of 5.
        ui.typeText(field(), "  abcd  ")
        ui.click(ui.byText("提交"))
        assertTrue(ui.texts().toString(), "请至少填写 5 个有效字符" in ui.texts())
        ui.typeText(field(), "a".repeat(2001))
        // The 2001-character input is rejected and the field keeps "  abcd  ", which is 8
        // characters long, hence "8/2000".
        assertTrue("8/2000" in ui.texts())
        ui.typeText(field(), "有人在群里拉人赌 博")
        ui.click(ui.byText("提交"))
        ui.waitUntil("refusal") { "输入内容包含不符合平台规范的词语，请修改后重试" in ui.texts() }
        assertEquals(Screen.COMPLAINT_FORM, state.screen)
        // The safety refusal stopped the submission before any POST.
        assertEquals(0, posts())
        // With the safety check failing, the same text is sent and the form closes.
        server.contentSafety.down = true
        ui.click(ui.byText("提交"))
        ui.waitUntil("submitted") { state.screen == Screen.COMPLAINTS }
        assertEquals(1, posts())
    }

    /**
     * Checks the user-facing message that launchWork leaves in state.error for each kind of
     * failure, with no UI involved.
     */
    @Test fun launchWorkNamesComplaintErrors() {
        server.accounts.addUser("小李", "li@example.com", "secret123")
        val state = AppState(RuntimeEnvironment.getApplication())
        runBlocking { state.api.login("li@example.com", "secret123") }
        // Runs the work through launchWork with false as its first argument, then reads whatever
        // error it left.
        fun errorOf(work: suspend () -> Unit): String? { runBlocking { state.launchWork(false, work) }; return state.error }
        assertEquals("请至少填写 5 个有效字符。", errorOf { state.api.createComplaint("service", " abcd ", "in_app", null, null) })
        // Text long enough, but "t-1" is not a transaction of this user.
        assertEquals("关联内容不存在或不属于当前账号。", errorOf { state.api.createComplaint("service", "abcdef", "in_app", "t-1", null) })
        assertEquals("请检查类型及内容长度。", errorOf { throw ApiException("http_422", "Unprocessable Entity") })
        assertEquals("投诉类型不正确", errorOf { state.api.createComplaint("spam", "abcdef", "in_app", null, null) })
        // An exception that is not an ApiException gets the generic message.
        assertEquals("请求失败，请稍后重试", errorOf { throw IllegalStateException() })
        // busy is back to false after every failure.
        assertEquals(false, state.busy)
    }
}
