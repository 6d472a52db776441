package com.sollelix.xiaozhi

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun AppState.loadConversations() = launchAction(silent = true) { replaceWith(conversations, api.conversations()) }

/** The open conversation, or a new one opened now (the home starts without one). */
private suspend fun AppState.conversationForSending(): Conversation = selectedConversation ?: api.createConversation().also {
    conversations.add(0, it)
    openChat(it)
}

/** A text the safety check rejects is refused and not sent; onSent runs once the server has the message. */
internal fun AppState.sendChatMessage(text: String, onSent: () -> Unit) = launchAction {
    val content = text.trim()
    if (content.isEmpty()) return@launchAction
    if (!api.checkContentSafety(content)) throw ApiException("content_policy_violation", "输入内容包含不符合平台规范的词语，请修改后重试")
    val conversation = conversationForSending()
    val message = api.sendMessage(conversation.id, content)
    onSent()
    selectedConversation?.takeIf { it.id == conversation.id }?.let { current ->
        applyConversationSnapshot(current.copy(messages = current.messages.filter { it.id != message.id } + message))
    }
}

internal fun AppState.renameConversation(conversation: Conversation, title: String) = launchAction {
    applyConversationSnapshot(api.renameConversation(conversation.id, title.trim()))
}

internal fun AppState.deleteConversation(conversation: Conversation) = launchAction {
    api.deleteConversation(conversation.id)
    conversations.removeAll { it.id == conversation.id }
    if (selectedConversation?.id == conversation.id) {
        deactivateChatStream()
        selectedConversation = null
    }
}

internal fun AppState.uploadChatAttachment(resolver: ContentResolver, uri: Uri) = launchAction {
    val bytes = withContext(Dispatchers.IO) { readAttachmentBytes(resolver, uri) }
    val conversation = conversationForSending()
    val file = api.uploadAttachment(
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "attachment",
        resolver.getType(uri) ?: "application/octet-stream",
        bytes,
        conversationId = conversation.id,
        purpose = "chat_attachment",
    )
    notice = "已上传 " + file.optString("file_name")
}

/** Opens the selected conversation's socket again, e.g. when the chat screen comes back. */
internal fun AppState.resumeChatStream() {
    val conversation = selectedConversation ?: return
    if (chatSocket != null && chatConversationId == conversation.id) return
    chatConversationId = conversation.id
    connectChatStream()
}
