/*
 * Passes a socket message to the event handler only if it comes from the current generation and
 * socket.
 */
package com.sollelix.xiaozhi

import okhttp3.WebSocket

internal suspend fun AppState.chatStreamOnMessage(
    generation: Int,
    webSocket: WebSocket,
    conversationId: String,
    text: String,
) {
    if (generation != chatStreamGeneration || chatSocket !== webSocket) return
    handleChatStreamEvent(conversationId, text)
}
