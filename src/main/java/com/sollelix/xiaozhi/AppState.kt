package com.sollelix.xiaozhi

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The app's state holder. Every user action runs through launchWork on viewModelScope (the main
 * thread); stream callbacks are handed to the main thread before they touch any state.
 */
class AppState(application: Application) : AndroidViewModel(application) {
    val api = ApiClient(application)

    var busy by mutableStateOf(false)
    // setError below is the screens' setter; the property's own JVM setter takes another name.
    @set:JvmName("assignError")
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var screen by mutableStateOf(Screen.CHAT)
    var user by mutableStateOf<User?>(null)
    var legalAccepted by mutableStateOf(false)
        private set
    var loginExitReason by mutableStateOf<String?>(null)
    var wechatPhoneBindingToken by mutableStateOf<String?>(null)

    val conversations = mutableStateListOf<Conversation>()
    var selectedConversation by mutableStateOf<Conversation?>(null)
    var chatAssistantThinking by mutableStateOf(false)
    var chatStreamingText by mutableStateOf("")
    var chatStreamConnected by mutableStateOf(false)
    var chatStreamGeneration = 0
    var chatSocket: WebSocket? = null
    var chatConversationId: String? = null
    var chatReconnectAttempt = 0
    var chatReconnectJob: Job? = null

    val transactions = mutableStateListOf<Transaction>()
    var transactionBackScreen by mutableStateOf(Screen.TRANSACTIONS)
    var selectedTransaction by mutableStateOf<Transaction?>(null)
    var selectedScene by mutableStateOf<Scene?>(null)
    var taxDetail by mutableStateOf<JSONObject?>(null)

    val notifications = mutableStateListOf<NotificationItem>()
    var unreadCount by mutableIntStateOf(0)
    var notificationStreamGeneration = 0
    var notificationSocket: WebSocket? = null
    var notificationReconnectAttempt = 0
    var notificationReconnectJob: Job? = null

    val complaints = mutableStateListOf<Complaint>()
    var loadingComplaints by mutableStateOf(false)
    var complaintTransactionId by mutableStateOf<String?>(null)
    var complaintConversationId by mutableStateOf<String?>(null)
    var complaintBackScreen by mutableStateOf(Screen.COMPLAINTS)
    var selectedComplaint by mutableStateOf<Complaint?>(null)

    init {
        // The handler runs on an IO thread; the session ends on the main thread.
        api.authenticationFailureHandler = { exception -> viewModelScope.launch { expireFromException(exception) } }
    }

    /** Runs a user action (or, silent, a background load) through launchWork on viewModelScope. */
    internal fun launchAction(silent: Boolean = false, work: suspend () -> Unit) {
        viewModelScope.launch { launchWork(silent, work) }
    }

    fun setError(message: String?) {
        error = message
    }

    fun updateLegalConsent(accepted: Boolean) {
        legalAccepted = accepted
    }

    fun navigate(target: Screen) {
        screen = target
    }

    fun formatDate(value: String): String = runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
    }.getOrElse { value }

    fun <T> replaceWith(target: MutableList<T>, items: List<T>) {
        target.clear()
        target.addAll(items)
    }

    // Session

    fun signedIn(signedInUser: User) {
        user = signedInUser
        loginExitReason = null
        wechatPhoneBindingToken = null
        screen = Screen.CHAT
        startNotificationStream()
    }

    fun sendSms(phone: String, onSent: (Int) -> Unit) = launchAction { sendSmsCode(phone, onSent) }

    fun loginSms(phone: String, code: String) = launchAction { signedIn(api.verifySms(phone, code)) }

    fun loginEmail(email: String, password: String, registerMode: Boolean, name: String) = launchAction {
        signedIn(if (registerMode) api.register(email, password, name) else api.login(email, password))
    }

    fun loginWechat(onConfig: (JSONObject) -> Unit) = launchAction { onConfig(api.prepareWechat()) }

    /** An unknown WeChat account answers a binding token instead of a user: the phone must be bound first. */
    fun finishWechatLogin(code: String, state: String) = launchAction {
        val response = api.loginWechat(code, state)
        val bindingToken = response.optString("binding_token")
        if (bindingToken.isNotBlank()) wechatPhoneBindingToken = bindingToken else signedIn(parseUser(response.getJSONObject("user")))
    }

    fun bindWechatPhone(phone: String, code: String) {
        val bindingToken = wechatPhoneBindingToken ?: return
        launchAction { signedIn(api.bindWechatPhone(phone, code, bindingToken)) }
    }

    fun cancelWechatPhoneBinding() {
        wechatPhoneBindingToken = null
    }

    /** Ends the session locally; the reason is shown on the login screen only when a user was signed in. */
    fun expireAuthentication(reason: String) {
        if (user != null) loginExitReason = reason
        endSession()
    }

    fun logout() = launchAction {
        // The local session ends even when the server can't be told.
        runCatching { api.logout() }
        endSession()
    }

    private fun endSession() {
        api.clearSession()
        stopNotificationStream()
        deactivateChatStream()
        user = null
        selectedConversation = null
        selectedTransaction = null
        selectedScene = null
        taxDetail = null
        selectedComplaint = null
        listOf(conversations, transactions, notifications, complaints).forEach { it.clear() }
        unreadCount = 0
        screen = Screen.CHAT
    }

    // Chat

    fun openChat(conversation: Conversation) {
        selectedConversation = conversation
        screen = Screen.CHAT
        chatConversationId = conversation.id
        connectChatStream()
    }

    fun newConversation() = launchAction {
        val conversation = api.createConversation()
        conversations.add(0, conversation)
        openChat(conversation)
    }

    /** Asks the server over the conversation's socket to end the reply that is streaming. */
    fun stopGenerating() {
        chatSocket?.send(JSONObject().put("type", "stop").toString())
        chatAssistantThinking = false
        chatStreamingText = ""
    }

    fun connectChatStream() {
        val conversationId = chatConversationId ?: return
        chatReconnectJob?.cancel()
        chatReconnectJob = null
        chatSocket?.close(1000, null)
        val generation = ++chatStreamGeneration
        chatSocket = api.openConversationStream(conversationId, streamListener(
            onOpen = { chatStreamOnOpen(generation, it, conversationId) },
            onMessage = { socket, text -> chatStreamOnMessage(generation, socket, conversationId, text) },
            onDisconnected = { socket, unauthorized -> chatStreamDisconnected(generation, socket, unauthorized) },
        ))
    }

    fun deactivateChatStream() {
        chatStreamGeneration++
        chatReconnectJob?.cancel()
        chatReconnectJob = null
        chatSocket?.close(1000, null)
        chatSocket = null
        chatConversationId = null
        chatStreamConnected = false
        chatAssistantThinking = false
        chatStreamingText = ""
    }

    /**
     * Conversation stream events are JSON objects by "type": thinking, delta {text}, message {message},
     * conversation {conversation}, done, error {message}.
     */
    fun handleChatStreamEvent(conversationId: String, text: String) {
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (selectedConversation?.id != conversationId) return
        when (event.optString("type")) {
            "thinking" -> chatAssistantThinking = true
            "delta" -> {
                chatAssistantThinking = false
                chatStreamingText += event.optString("text")
            }
            "message" -> {
                val message = parseMessage(event.getJSONObject("message"))
                chatAssistantThinking = false
                chatStreamingText = ""
                selectedConversation?.let { current ->
                    applyConversationSnapshot(current.copy(messages = current.messages.filter { it.id != message.id } + message))
                }
            }
            "conversation" -> applyConversationSnapshot(parseConversation(event.getJSONObject("conversation")))
            "done", "error" -> {
                chatAssistantThinking = false
                chatStreamingText = ""
                if (event.has("message")) error = event.optString("message")
            }
        }
    }

    fun applyConversationSnapshot(conversation: Conversation) {
        if (selectedConversation?.id == conversation.id) selectedConversation = conversation
        val index = conversations.indexOfFirst { it.id == conversation.id }
        if (index >= 0) conversations[index] = conversation
    }

    // Scenes and transactions

    fun openScenes() {
        screen = Screen.SCENES
    }

    /** Starting a scene needs an active plan; an unfinished draft of the scene is resumed. */
    fun openRecommendedScene(sceneId: String) = launchAction {
        val scene = api.scene(sceneId)
        if (api.serviceEntitlements().none { it.status == "active" }) {
            notice = "尚未购买套餐"
            screen = Screen.PLANS
            return@launchAction
        }
        val transaction = api.resumableDraft(scene.id) ?: api.createTransaction(scene.id, selectedConversation?.id)
        transactionBackScreen = screen
        openTransactionInternal(transaction, scene)
    }

    fun openTransaction(transaction: Transaction) = launchAction {
        transactionBackScreen = screen
        openTransactionInternal(api.transaction(transaction.id), api.scene(transaction.sceneId))
    }

    fun openTransactionInternal(transaction: Transaction, scene: Scene) {
        selectedTransaction = transaction
        selectedScene = scene
        taxDetail = null
        screen = Screen.TRANSACTION
    }

    // Notifications

    suspend fun refreshNotificationSnapshot() {
        replaceWith(notifications, api.notifications())
        unreadCount = api.unreadCount()
    }

    fun openNotification(item: NotificationItem) = launchAction { openNotificationItem(item) }

    fun markRead(item: NotificationItem) = launchAction {
        api.markRead(item.id)
        refreshNotificationSnapshot()
    }

    fun markAllNotificationsRead() = launchAction {
        api.markAllNotificationsRead()
        refreshNotificationSnapshot()
    }

    /** Notification stream events are JSON objects carrying the new item under "notification". */
    fun handleNotificationStreamEvent(text: String) {
        val item = runCatching { parseNotification(JSONObject(text).getJSONObject("notification")) }.getOrNull() ?: return
        if (notifications.none { it.id == item.id } && item.readAt == null) {
            unreadCount += 1
            postSystemNotificationInBackground(item)
        }
        notifications.removeAll { it.id == item.id }
        notifications.add(0, item)
    }

    fun startNotificationStream() {
        stopNotificationStream()
        val generation = notificationStreamGeneration
        notificationSocket = api.openNotificationStream(streamListener(
            onOpen = { onNotificationOpen(generation, it) },
            onMessage = { socket, text -> onNotificationMessage(generation, socket, text) },
            onDisconnected = { socket, unauthorized -> handleNotificationStreamDisconnected(generation, socket, unauthorized) },
        ))
    }

    private fun stopNotificationStream() {
        notificationStreamGeneration++
        notificationReconnectJob?.cancel()
        notificationReconnectJob = null
        notificationSocket?.close(1000, null)
        notificationSocket = null
    }

    /** A refused handshake (401) or a close with code 4401 counts as unauthorized. */
    private fun streamListener(
        onOpen: suspend (WebSocket) -> Unit,
        onMessage: suspend (WebSocket, String) -> Unit,
        onDisconnected: suspend (WebSocket, Boolean) -> Unit,
    ) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            viewModelScope.launch { onOpen(webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            viewModelScope.launch { onMessage(webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            viewModelScope.launch { onDisconnected(webSocket, code == 4401) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            viewModelScope.launch { onDisconnected(webSocket, response?.code == 401) }
        }
    }

    // Complaints

    fun loadComplaints() = launchAction(silent = true) {
        loadingComplaints = true
        try {
            replaceWith(complaints, api.complaints())
        } finally {
            loadingComplaints = false
        }
    }

    fun openComplaintForm(conversationId: String? = null, transactionId: String? = null) {
        complaintConversationId = conversationId
        complaintTransactionId = transactionId
        complaintBackScreen = screen
        screen = Screen.COMPLAINT_FORM
    }

    fun openComplaintDetail(complaint: Complaint) {
        selectedComplaint = complaint
        screen = Screen.COMPLAINT_DETAIL
        launchAction(silent = true) { selectedComplaint = api.complaint(complaint.id) }
    }

    fun submitComplaint(reportType: String, content: String, contactPreference: String) = launchAction {
        submitComplaint(content, reportType, contactPreference) {}
    }
}
