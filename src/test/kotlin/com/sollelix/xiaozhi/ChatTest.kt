/*
 * Exercises chat and search in two ways: through MainActivity signed in against the stub server
 * and driven by ComposeDriver taps and typing, and directly on an AppState whose chat socket is a
 * FakeSocket, feeding stream events and disconnects by hand. The UI tests share one activity
 * controller and find nodes by text or by content-description prefix; the direct tests check how
 * stream messages are filtered by conversation, socket and generation, and how reconnects are
 * timed on the main looper. searchTextRules covers the plain snippet, highlight and relative-time
 * helpers.
 */
package com.sollelix.xiaozhi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sollelix.xiaozhi.stubs.StubServer
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J7 chat and J8 search against the stub server, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatTest {
    @get:Rule val ui = ComposeDriver()
    private val server = StubServer().start()
    /**
     * Shared by the UI tests: signIn hands it to signedInApp, and attachmentUpload reads its
     * activity to answer the picker.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Before fun pointAtStub() { System.setProperty("xiaozhi.api.base", server.url) }

    @After fun tearDown() { controller.close(); server.shutdown() }

    private fun signIn(): AppState =
        signedInApp(ui, server, controller, "小李", "li@example.com").also { ui.waitUntil("home") { "你好，我是小智" in ui.texts() } }

    /**
     * Matches on a prefix of the content description, so a description with more text after it
     * still matches.
     */
    private fun described(text: String) =
        ui.find("described $text") { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { d -> d.startsWith(text) } }

    private fun send(text: String) {
        // The composer is found by having editable text, and send is pressed by calling its click
        // action directly rather than through ui.click.
        ui.typeText(ui.find("composer") { it.config.getOrNull(SemanticsProperties.EditableText) != null }, text)
        // No idle after the press: the reply starts streaming at once.
        described("发送").second.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** J7: a refused text is not sent; a sent one shows thinking, the reply in parts, then the final reply; stop ends one. */
    @Test fun sendAndStream() {
        val state = signIn()
        server.sceneNames["invoice_apply"] = "发票申领"
        // Each streamed step takes 500 ms here, slow enough for the thinking and partial-reply
        // states to be seen.
        server.chat.stepMillis = 500
        send("哪里能买毒 品")
        ui.waitUntil("refusal") { "输入内容包含不符合平台规范的词语，请修改后重试" in ui.texts() }
        // The refused text never reaches the server: no conversation is created for it.
        assertTrue(server.calls.toString(), server.calls.none { it.startsWith("POST /conversations") })
        send("我想办理发票申领，要准备什么？")
        ui.waitUntil("thinking") { "小智正在思考…" in ui.texts() }
        ui.waitUntil("reply in parts") { state.chatStreamingText.isNotEmpty() && ui.texts().any { it.startsWith("关于「") } }
        // Finding the stop button here checks that it is shown while the reply streams.
        described("停止生成")
        // The reply is final once the streamed text is cleared and the conversation holds the user
        // message and the reply.
        ui.waitUntil("final reply") { state.chatStreamingText.isEmpty() && state.selectedConversation?.messages?.size == 2 }
        val reply = state.selectedConversation!!.messages[1]
        assertEquals(listOf("invoice_apply"), reply.recommendedSceneIds)
        assertTrue(ui.texts().containsAll(listOf("我想办理发票申领，要准备什么？", reply.content, "invoice_apply", "投诉/举报")))
        // The conversation title comes from the first user message.
        ui.waitUntil("titled") { state.conversations.singleOrNull()?.title == "我想办理发票申领，要准备什么？" }

        send("再说一遍")
        ui.waitUntil("streaming") { state.chatStreamingText.isNotEmpty() }
        ui.click(described("停止生成"))
        // Three seconds at 500 ms a step give a reply time to go on had stop not ended it; the
        // server then holds only the first two messages and the new user message.
        Thread.sleep(3_000)
        ui.idle()
        val id = state.selectedConversation!!.id
        assertEquals(3, server.chat.conversations.getValue(id).messages.size)
        assertEquals("", state.chatStreamingText)

        ui.click(ui.byText("投诉/举报"))
        ui.waitUntil("complaint form") { state.screen == Screen.COMPLAINT_FORM }
        // The complaint form carries the conversation it was opened from, and leaving the chat
        // drops its socket.
        assertEquals(id, state.complaintConversationId)
        assertNull(state.chatSocket)
    }

    /** J7: a first message longer than a title may be still gets its reply, and the title is cut from it. */
    @Test fun longFirstMessageGetsItsReply() {
        val state = signIn()
        send("季度申报".repeat(15))
        ui.waitUntil("reply") { state.selectedConversation?.messages?.size == 2 && ui.texts().any { it.startsWith("关于「季度申报") } }
        // Fifteen repeats make 60 characters; the stored title keeps the first 16, which is four
        // repeats.
        assertEquals("季度申报".repeat(4), server.chat.conversations.values.single().title)
    }

    /** J7: the drawer opens a conversation, renames one and deletes one through the row menu. */
    @Test fun drawerRenameAndDelete() {
        val state = signIn()
        // Created straight through the API, so the list is reloaded before the drawer is opened.
        runBlocking { repeat(2) { state.api.createConversation() } }
        state.loadConversations()
        ui.click(described("打开菜单"))
        ui.waitUntil("listed") { state.conversations.size == 2 }
        ui.click(described("更多"))
        ui.click(ui.byText("重命名"))
        ui.typeText(ui.byText("对话标题"), "季度报税")
        ui.click(ui.byText("保存"))
        ui.waitUntil("renamed") { "季度报税" in ui.texts() }
        assertEquals(1, server.chat.conversations.values.count { it.title == "季度报税" })
        ui.click(ui.byText("季度报税"))
        ui.waitUntil("opened") { state.selectedConversation?.title == "季度报税" && state.chatStreamConnected }
        ui.click(described("打开菜单"))
        ui.click(described("更多"))
        // The first tap on 删除 picks the row menu item and the second confirms it.
        ui.click(ui.byText("删除"))
        ui.click(ui.byText("删除"))
        ui.waitUntil("deleted") { state.conversations.size == 1 && server.chat.conversations.size == 1 }
    }

    /** J8: typing filters by title and message text, highlights the match, and a tap opens the chat. */
    @Test fun searchConversations() {
        val state = signIn()
        // 1 ms steps let the two messages sent straight through the API finish quickly.
        server.chat.stepMillis = 1
        runBlocking {
            state.api.sendMessage(state.api.createConversation().id, "个体户报税的流程")
            state.api.sendMessage(state.api.createConversation().id, "注册公司需要什么材料")
        }
        ui.click(described("打开菜单"))
        ui.click(ui.byText("搜索对话"))
        ui.waitUntil("all listed") { ui.texts().containsAll(listOf("个体户报税的流程", "注册公司需要什么材料")) }
        ui.typeText(ui.byText("搜索标题或消息内容"), "报税")
        ui.waitUntil("filtered") { "注册公司需要什么材料" !in ui.texts() }
        val row = described("个体户报税的流程，刚刚，打开对话")
        val title = row.second.config[SemanticsProperties.Text].first { it.text == "个体户报税的流程" }
        // Only the matched substring of the title is styled.
        assertEquals(listOf("报税"), title.spanStyles.map { title.text.substring(it.start, it.end) })
        assertTrue("刚刚" in ui.texts())
        ui.click(row)
        ui.waitUntil("chat opened") { state.screen == Screen.CHAT && ui.texts().any { it.startsWith("关于「个体户报税的流程」") } }
    }

    /** J7: an image from the system picker is read and uploaded with the open conversation. */
    @Test fun attachmentUpload() {
        val state = signIn()
        val file = File.createTempFile("receipt", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        ui.click(described("添加图片"))
        val activity = shadowOf(controller.get())
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The picker result is fed back by hand, with a file URI to the three-byte temp file.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.waitUntil("uploaded") { "已上传 ${file.name}" in ui.texts() }
        val stored = server.chat.conversations.getValue(state.selectedConversation!!.id).files.single()
        // The server stores the exact bytes under the chat_attachment purpose, on the open
        // conversation.
        assertEquals(listOf<Byte>(1, 2, 3) to "chat_attachment", stored.bytes.toList() to stored.purpose)
    }

    @Test fun searchTextRules() {
        val message = Message("m", "user", "甲".repeat(20) + "个税\n  怎么填", "")
        val conversation = Conversation("c", "个税问题", "摘要", listOf(message), "")
        // The match sits at index 20; the snippet starts 12 characters before it with a leading
        // ellipsis, and the newline and spaces collapse into one space.
        assertEquals("…" + "甲".repeat(12) + "个税 怎么填", searchSnippet(conversation, "个税"))
        // A title match returns the title; with no match anywhere, the summary is used.
        assertEquals("个税问题", searchSnippet(conversation, "问题"))
        assertEquals("摘要", searchSnippet(conversation, "社保"))
        // Matching ignores case: each of the three words is highlighted, at 0, 4 and 8.
        assertEquals(listOf(0, 4, 8), highlightedSearchText("Tax tax TAX", "tax").spanStyles.map { it.start })
        assertTrue(highlightedSearchText("Tax", "").spanStyles.isEmpty())
        val now = Instant.now()
        fun ago(seconds: Long) = conversationSearchRelativeTime(now.minusSeconds(seconds).toString())
        // 330 s is 5.5 minutes, shown as 5; 3 h 1 min shows as 3 hours.
        assertEquals(listOf("刚刚", "5分钟前", "3小时前", "3天前"), listOf(ago(20), ago(330), ago(3 * 3600 + 60), ago(3 * 86400)))
        // An old timestamp gets a full date, and text that is not a timestamp comes back
        // unchanged.
        assertEquals("2020年1月2日", conversationSearchRelativeTime("2020-01-02T12:00:00Z"))
        assertEquals("昨晚", conversationSearchRelativeTime("昨晚"))
    }

    /**
     * Records sent text so the stop request can be checked; the other members only satisfy
     * WebSocket.
     */
    private class FakeSocket : WebSocket {
        val sent = mutableListOf<String>()
        override fun request() = Request.Builder().url("http://127.0.0.1/").build()
        override fun queueSize() = 0L
        override fun send(text: String) = sent.add(text)
        override fun send(bytes: ByteString) = false
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    /** Events by type for the open conversation only; stop goes over the socket. */
    @Test fun streamEvents() {
        val state = AppState(RuntimeEnvironment.getApplication())
        val conversation = Conversation("c1", "新对话", "", emptyList(), "")
        state.conversations += conversation
        state.selectedConversation = conversation
        val socket = FakeSocket().also { state.chatSocket = it }
        // Every event built here is sent for c1, the open conversation.
        fun event(type: String, fill: JSONObject.() -> Unit = {}) = state.handleChatStreamEvent("c1", JSONObject().put("type", type).apply(fill).toString())
        event("thinking")
        assertTrue(state.chatAssistantThinking)
        event("delta") { put("text", "你好") }
        event("delta") { put("text", "呀") }
        assertEquals("你好呀" to false, state.chatStreamingText to state.chatAssistantThinking)
        val message = JSONObject().put("id", "m1").put("role", "assistant").put("content", "你好呀")
        // The same message twice is added once, and its arrival clears the streamed text.
        repeat(2) { event("message") { put("message", message) } }
        assertEquals(listOf("你好呀"), state.selectedConversation!!.messages.map { it.content })
        assertEquals("", state.chatStreamingText)
        event("conversation") { put("conversation", JSONObject().put("id", "c1").put("title", "问候")) }
        assertEquals("问候", state.conversations.single().title)
        // An event for another conversation is ignored, so thinking stays off.
        state.handleChatStreamEvent("c2", """{"type":"thinking"}""")
        assertFalse(state.chatAssistantThinking)
        event("error") { put("message", "服务繁忙") }
        assertEquals("服务繁忙", state.error)
        event("delta") { put("text", "半句") }
        // Stopping sends a stop event over the current socket and clears the half reply at once.
        state.stopGenerating()
        assertEquals(listOf("""{"type":"stop"}"""), socket.sent)
        assertEquals("", state.chatStreamingText)
    }

    /** Stale generations and replaced sockets are ignored; a drop reconnects after 1 s, doubling, at most 15 s. */
    @Test fun reconnectBackoffAndStaleSockets() {
        val state = AppState(RuntimeEnvironment.getApplication())
        state.user = parseUser(JSONObject().put("id", "u1"))
        state.selectedConversation = Conversation("c1", "t", "", emptyList(), "")
        state.chatConversationId = "c1"
        val current = FakeSocket().also { state.chatSocket = it }
        val generation = state.chatStreamGeneration
        runBlocking {
            // A message from a socket that is not current, one from an older generation, and a
            // drop of a non-current socket all change nothing: no thinking, same socket, no
            // reconnect scheduled.
            state.chatStreamOnMessage(generation, FakeSocket(), "c1", """{"type":"thinking"}""")
            state.chatStreamOnMessage(generation - 1, current, "c1", """{"type":"thinking"}""")
            state.chatStreamDisconnected(generation, FakeSocket(), false)
        }
        assertFalse(state.chatAssistantThinking)
        assertTrue(state.chatSocket === current && state.chatReconnectJob == null)
        val looper = shadowOf(Looper.getMainLooper())
        // Attempt n waits 1 s times 2 to the power n-1, capped at 15 s: 1 s, 4 s, and 32 s cut
        // down to 15 s.
        for ((attempt, delay) in listOf(1 to 1_000L, 3 to 4_000L, 6 to 15_000L)) {
            state.chatSocket = current
            // The drop increments the attempt, so it is set one below the attempt under test.
            state.chatReconnectAttempt = attempt - 1
            val before = state.chatStreamGeneration
            runBlocking { state.chatStreamDisconnected(before, current, false) }
            assertEquals(attempt, state.chatReconnectAttempt)
            // One millisecond early the generation is unchanged; at the delay the reconnect bumps
            // it by one.
            looper.idleFor(Duration.ofMillis(delay - 1))
            assertEquals(before, state.chatStreamGeneration)
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(before + 1, state.chatStreamGeneration)
            // The real socket just opened is made stale, so its callbacks change nothing here.
            state.chatSocket?.cancel()
            state.chatStreamGeneration++
        }
    }
}
