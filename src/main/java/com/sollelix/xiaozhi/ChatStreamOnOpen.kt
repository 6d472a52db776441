/*
 * Marks the current chat socket as open, resets the backoff counter, and reloads the conversation
 * snapshot, ignoring a failed fetch.
 */
package com.sollelix.xiaozhi

import okhttp3.WebSocket

internal suspend fun AppState.chatStreamOnOpen(
    generation: Int,
    webSocket: WebSocket,
    conversationId: String,
) {
    if (generation != chatStreamGeneration || chatSocket !== webSocket) return
    chatStreamConnected = true
    chatReconnectAttempt = 0
    runCatching { api.conversation(conversationId) }.onSuccess { applyConversationSnapshot(it) }
}
