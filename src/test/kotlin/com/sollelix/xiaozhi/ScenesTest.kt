/*
 * Runs app journeys under Robolectric against an in-process StubServer: the scene catalogue with
 * its purchase wall and draft offer, a tax transaction's form and portal steps through to
 * submission, the transactions list with deletion, the form value rules, and the reload after a
 * version conflict. JUnit makes a new instance for each test, so each test gets its own started
 * stub and its own unstarted activity controller. Most tests sign in through signedInApp, act on
 * the screen through ComposeDriver, and check AppState and the stub's recorded calls.
 * formValueRules and versionConflictReloads call the functions, AppState and the API directly.
 */
package com.sollelix.xiaozhi

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sollelix.xiaozhi.stubs.ScenesStub
import com.sollelix.xiaozhi.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config

/** J9-J11: scenes, a transaction's filing steps and the transactions list against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScenesTest {
    @get:Rule val ui = ComposeDriver()
    /**
     * Started as soon as the instance is built, before pointAtStub runs, so server.url is already
     * known when the property is set.
     */
    private val server = StubServer().start()
    /**
     * Only built here: signedInApp calls setup, while formValueRules and versionConflictReloads
     * never start the activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * Runs before each test body, so the property holds the stub's URL before any test sets up the
     * activity or creates an AppState.
     */
    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    /**
     * JUnit runs this after a failing test too, so the activity is closed and the stub stopped
     * either way.
     */
    @After fun tearDown() { controller.close(); server.shutdown() }

    /**
     * signedInApp registers the user with the password secret123, signs in by email through
     * AppState and returns once state.user is set.
     */
    private fun signIn(): AppState = signedInApp(ui, server, controller, "小周", "zhou@example.com")

    /** Test code pays: an order made through the API, marked paid as the provider's notice would. */
    private fun buyPlan(state: AppState) = runBlocking { server.plans.markPaid(state.api.createAlipayPaymentOrder("plan-1").id) }

    /**
     * Creates the tax scene's transaction through the API rather than through the scene screen, so
     * neither the purchase wall nor the draft offer takes part.
     */
    private fun newTransaction(state: AppState): Transaction = runBlocking { state.api.createTransaction(ScenesStub.TAX_SCENE, null) }

    @Test fun scenesPurchaseWallThenStart() {
        val state = signIn()
        state.openScenes()
        ui.idle(16)
        // Moving to chat right after opening scenes checks that leaving before the catalogue has
        // loaded sets no error.
        state.navigate(Screen.CHAT)
        ui.idle()
        assertNull("left while loading", state.error)
        state.openScenes()
        ui.waitUntil("catalogue") { "小规模纳税人季度申报" in ui.texts() }
        assertTrue("2 项已上线  ·  2 项内测中  ·  2 项即将开放" in ui.texts())
        // 年报信息填报 is a scene that cannot be started yet: tapping it only shows a notice, which 我知道了
        // closes.
        ui.click(ui.byText("年报信息填报"))
        assertTrue("还未到办理时间，请留意后续通知。" in ui.texts())
        ui.click(ui.byText("我知道了"))
        ui.click(ui.byText("开始办理"))
        // With no paid plan, 开始办理 shows the purchase wall instead of creating a transaction, and
        // the assertion below confirms that no POST /transactions reached the stub.
        ui.waitUntil("purchase wall") { "尚未购买套餐" in ui.texts() }
        ui.click(ui.byText("去购买套餐"))
        assertEquals(Screen.PLANS, state.screen)
        assertTrue(server.calls.none { it == "POST /transactions" })
        buyPlan(state)
        state.openScenes()
        ui.waitUntil("catalogue") { "小规模纳税人季度申报" in ui.texts() }
        ui.click(ui.byText("开始办理"))
        // After the purchase, the first start creates the transaction and opens it, and its id is
        // kept to compare with the draft later.
        ui.waitUntil("new transaction") { state.screen == Screen.TRANSACTION && "保存资料" in ui.texts() }
        val first = state.selectedTransaction!!
        // The back button is found by a content description containing 返回, and it leads to SCENES
        // rather than to CHAT.
        ui.click(ui.find("back") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("返回") == true })
        assertEquals(Screen.SCENES, state.screen)
        ui.waitUntil("catalogue") { "开始办理" in ui.texts() }
        ui.click(ui.byText("开始办理"))
        // The second start finds the unfinished transaction and offers it as a draft instead of
        // creating another.
        ui.waitUntil("draft offer") { "发现一个未完成的零申报草稿，是否继续办理？" in ui.texts() }
        // Declining with 暂不处理 keeps the draft: starting again offers it once more.
        ui.click(ui.byText("暂不处理"))
        ui.click(ui.byText("开始办理"))
        ui.waitUntil("draft offer again") { "发现一个未完成的零申报草稿，是否继续办理？" in ui.texts() }
        // Across the purchase wall and both draft offers, only one transaction was ever created on
        // the stub.
        assertEquals(1, server.calls.count { it == "POST /transactions" })
        ui.click(ui.byText("继续草稿"))
        ui.waitUntil("draft") { state.screen == Screen.TRANSACTION }
        // 继续草稿 reopens the very transaction that the first start created.
        assertEquals(first.id, state.selectedTransaction?.id)
    }

    /** J10: each portal step, sales rounded to cents, the screenshot saved and shared, then submitted. */
    @Test fun filingStepsToSubmitted() {
        val state = signIn()
        buyPlan(state)
        val scene = runBlocking { state.api.scene(ScenesStub.TAX_SCENE) }
        // Opens the transaction directly with its scene, skipping the catalogue; the scene is
        // fetched first because openTransactionInternal takes both.
        state.openTransactionInternal(newTransaction(state), scene)
        ui.waitUntil("form") { "保存资料" in ui.texts() }
        ui.typeText(ui.byText("纳税人名称 *"), "上海小周咨询有限公司")
        ui.typeText(ui.byText("统一社会信用代码 *"), "91310000MA1K0000X")
        // The credit code typed above has 17 characters (8 digits, MA1K, 0000, X), so starting is
        // refused with the length message.
        ui.click(ui.byText("开始办理"))
        assertTrue(ui.texts().toString(), "统一社会信用代码应为 18 位数字或大写字母" in ui.texts())
        // One more digit makes it 18 characters, which the rule accepts.
        ui.typeText(ui.byText("统一社会信用代码 *"), "91310000MA1K00001X")
        // Three decimals here: the review screen later shows the amount rounded to cents,
        // 86000.56.
        ui.typeText(ui.byText("本期销售额（元） *"), "86000.555")
        ui.click(ui.byText("保存资料"))
        ui.waitUntil("masked") { "已保存脱敏资料，留空不会修改" in ui.texts() }
        // The saved code comes back masked: the first four and last four of its 18 characters
        // stay, and the middle ten become asterisks.
        assertEquals("9131**********001X", state.selectedTransaction!!.fields.first { it.id == "taxpayer_id" }.maskedValue)
        ui.click(ui.byText("开始办理"))
        // Starting asks for confirmation before the portal steps begin.
        ui.click(ui.byText("确认资料并启动"))
        ui.waitUntil("portal login") { state.selectedTransaction?.stage == "tax_login" }
        ui.typeText(ui.byText("税局账号（手机号或身份证号）"), "13800138000")
        ui.typeText(ui.byText("税局登录密码"), "portal-pass")
        ui.click(ui.byText("登录税局"))
        ui.waitUntil("sms step") { "6 位短信验证码" in ui.texts() }
        // The six-digit code is read from the stub's record for this transaction id.
        ui.typeText(ui.byText("6 位短信验证码"), server.scenes.smsCodes[state.selectedTransaction!!.id]!!)
        ui.click(ui.byText("提交验证码"))
        ui.waitUntil("declare") { "继续办理" in ui.texts() }
        ui.click(ui.byText("继续办理"))
        ui.waitUntil("review") { "合计应缴 0.00 元" in ui.texts() && "保存" in ui.texts() }
        // By the review step the app has fetched at least one file from the stub.
        assertTrue(server.calls.toString(), server.calls.any { it.startsWith("GET /files/") })
        assertTrue("增值税：计税依据 86000.56 元，应纳税额 0.00 元" in ui.texts())
        ui.click(ui.byText("保存"))
        ui.waitUntil("saved") { "截图已保存到相册" in ui.texts() }
        val resolver = controller.get().contentResolver
        // Saving inserts exactly one row through the content resolver, with a PNG type; single()
        // fails on none or on several.
        assertEquals("image/png", shadowOf(resolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        ui.click(ui.byText("分享"))
        // Sharing starts a chooser whose wrapped send intent carries a PNG stream.
        val chooser = shadowOf(controller.get()).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to "image/png", chooser.action to send.type)
        val shared = resolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.readBytes()
        // The bytes read back through the shared stream URI equal those of the stub's only stored
        // file.
        assertArrayEquals(server.scenes.files.values.single().bytes, shared)
        ui.click(ui.byText("我已核对，确认提交"))
        // Submission counts as done once the status is submitted and a receipt line starting with
        // 申报回执 SB is shown.
        ui.waitUntil("submitted") { state.selectedTransaction?.status == "submitted" && ui.texts().any { it.startsWith("申报回执 SB") } }
        assertTrue(ui.texts().toString(), "已提交 · 已提交 · 系统处理中" in ui.texts())
    }

    @Test fun transactionsListAndDelete() {
        val state = signIn()
        buyPlan(state)
        // Made through the API so that the list has an entry without going through the scenes
        // screen.
        val transaction = newTransaction(state)
        state.navigate(Screen.TRANSACTIONS)
        ui.waitUntil("list") { "小规模纳税人季度申报" in ui.texts() }
        ui.click(ui.byText("小规模纳税人季度申报"))
        ui.waitUntil("detail") { state.screen == Screen.TRANSACTION && "保存资料" in ui.texts() }
        // Opening from the list records TRANSACTIONS as the screen that back leads to.
        assertEquals(Screen.TRANSACTIONS, state.transactionBackScreen)
        state.navigate(state.transactionBackScreen)
        ui.waitUntil("list") { "刷新" !in ui.texts() && "小规模纳税人季度申报" in ui.texts() }
        ui.click(ui.find("delete icon") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("删除事务") == true })
        // Deleting asks for confirmation before anything is sent.
        assertTrue("删除后将不再显示该事务，确定删除吗？" in ui.texts())
        ui.click(ui.byText("删除"))
        ui.waitUntil("deleted") { state.transactions.isEmpty() && "暂无事务" in ui.texts() }
        // Deletion sent both an actions POST and a DELETE for this id; their order is not checked.
        assertTrue(server.calls.toString(), "POST /transactions/${transaction.id}/actions" in server.calls && "DELETE /transactions/${transaction.id}" in server.calls)
    }

    /** The form rules on the stub's tax scene: starting text, what saveForm sends, and each rule's message. */
    @Test fun formValueRules() {
        // Builds the field definitions from the stub's first scene, keyed by id; no activity or
        // sign-in is needed.
        val fields = parseScene(server.scenes.scenes.first()).fields.associateBy { it.id }
        val code = fields.getValue("taxpayer_id")
        // A field saved earlier in masked form starts with empty text, not with the mask.
        assertEquals("", fieldText(code, FieldValue("taxpayer_id", null, "9131****001X")))
        // An unsaved sales field starts at 0, and a whole 12.0 is shown without decimals.
        assertEquals("0", fieldText(fields.getValue("sales"), null))
        assertEquals("12", fieldText(fields.getValue("sales"), FieldValue("sales", 12.0, null)))
        val saved = listOf(FieldValue("taxpayer_id", null, "9131****001X"))
        val texts = mapOf("taxpayer_name" to " 小周 ", "taxpayer_id" to "", "sales" to "1200.5", "period" to "2026Q3", "contact_phone" to "")
        // Expected: the name trimmed, taxpayer_id left out because it is blank and a masked value
        // is saved, sales parsed to 1200.5, and the blank optional phone sent as null.
        assertEquals(mapOf("taxpayer_name" to "小周", "sales" to 1200.5, "period" to "2026Q3", "contact_phone" to null),
            formValues(fields.values.toList(), texts, saved))
        // A whole number comes out as a Long, 3000L, not as a Double.
        assertEquals(3000L, formValues(listOf(fields.getValue("sales")), mapOf("sales" to "3000"), emptyList())["sales"])
        // A blank field passes when a masked value is saved; without one, even a lone space gets
        // the required message.
        assertNull(fieldError(code, "", masked = true))
        assertEquals("请填写统一社会信用代码", fieldError(code, " ", masked = false))
        // 913100 has six characters, not 18.
        assertEquals("统一社会信用代码应为 18 位数字或大写字母", fieldError(code, "913100", masked = false))
        assertEquals("本期销售额（元）不能小于0", fieldError(fields.getValue("sales"), "-1", false))
        assertEquals("本期销售额（元）应为数字", fieldError(fields.getValue("sales"), "十万", false))
        // 2020Q1 is not among the period's options in the stub's scene.
        assertEquals("所属期的选项无效", fieldError(fields.getValue("period"), "2020Q1", false))
        assertEquals("纳税人名称至少 2 个字符", fieldError(fields.getValue("taxpayer_name"), "周", false))
        assertNull(fieldError(fields.getValue("contact_phone"), "", false))
    }

    /** A stale version: the server's message shows, the transaction reloads, and the next try goes through. */
    @Test fun versionConflictReloads() {
        // No activity here: the user is added and signed in through the API of an AppState built
        // on the application.
        server.accounts.addUser("小周", "zhou@example.com", "secret123")
        val state = AppState(RuntimeEnvironment.getApplication())
        runBlocking { state.api.login("zhou@example.com", "secret123") }
        buyPlan(state)
        val stale = newTransaction(state)
        // A save made elsewhere with the stale copy moves the server's version one past
        // stale.version.
        runBlocking { state.api.saveForm(stale, mapOf("taxpayer_name" to "别处修改")) }
        state.selectedTransaction = stale
        // The same stale copy now conflicts: transactionStep shows the server's message and
        // reloads the transaction.
        runBlocking { state.launchWork(false) { state.transactionStep { state.api.saveForm(it, mapOf("taxpayer_name" to "小周")) } } }
        assertEquals("事务已在别处更新，已为您刷新，请核对后重试", state.error)
        // The reload took the server's version, one above the stale one.
        assertEquals(stale.version + 1, state.selectedTransaction?.version)
        // The retry through transactionStep now succeeds, and the name is saved.
        runBlocking { state.launchWork(false) { state.transactionStep { state.api.saveForm(it, mapOf("taxpayer_name" to "小周")) } } }
        assertNull(state.error)
        assertEquals("小周", state.selectedTransaction?.fields?.first { it.id == "taxpayer_name" }?.value)
    }
}
