/*
 * Handles a closed chat socket by ignoring stale sockets, scheduling a backoff reconnect after an
 * ordinary drop, and refreshing the session before reconnecting after an authorization failure.
 */
package com.sollelix.xiaozhi

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket

internal suspend fun AppState.chatStreamDisconnected(
    generation: Int,
    webSocket: WebSocket,
    unauthorized: Boolean,
) {
    // Late callbacks from an older generation or a replaced socket are dropped, so they cannot
    // clear the live connection.
    if (generation != chatStreamGeneration || chatSocket !== webSocket) return
    chatSocket = null
    chatStreamConnected = false
    if (!unauthorized) {
        if (user != null && chatConversationId != null) {
            chatReconnectAttempt += 1
            // Exponential backoff starting at 1 second, capped at 15 seconds.
            val delayMillis = (1_000L shl (chatReconnectAttempt - 1).coerceAtMost(4)).coerceAtMost(15_000L)
            chatReconnectJob?.cancel()
            chatReconnectJob = viewModelScope.launch {
                reconnectAfterDelay(delayMillis, generation)
            }
        }
        return
    }

    if (api.refreshSession()) {
        connectChatStream()
    } else {
        expireAuthentication("登录已过期，请重新登录。")
    }
}
