/*
 * Reacts to a closed notification socket. Closes from stale sockets are ignored. After an
 * unauthorized close, it refreshes the session and restarts at once, or expires authentication.
 * Any other close schedules a backed-off reconnect through delayedNotificationReconnect.
 */
package com.sollelix.xiaozhi

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket

internal suspend fun AppState.handleNotificationStreamDisconnected(
    generation: Int,
    webSocket: WebSocket,
    unauthorized: Boolean
) {
    // Events from an older generation or a replaced socket must not clear the current socket.
    if (
        generation != notificationStreamGeneration ||
        notificationSocket !== webSocket
    ) {
        return
    }
    notificationSocket = null
    if (user == null) {
        return
    }
    if (unauthorized) {
        if (api.refreshSession()) {
            startNotificationStream()
        } else {
            expireAuthentication("登录已过期，请重新登录。")
        }
    } else {
        // Exponential backoff, capped at 30 seconds.
        val attempt = notificationReconnectAttempt.coerceAtMost(5)
        notificationReconnectAttempt += 1
        // Example: attempt 3 gives 1000 shl 3 = 8000 ms, and attempt 5 gives 32000, which is
        // clamped to 30000.
        val delayMillis = (1_000L shl attempt).coerceAtMost(30_000L)
        notificationReconnectJob = viewModelScope.launch {
            delayedNotificationReconnect(delayMillis, generation)
        }
    }
}
