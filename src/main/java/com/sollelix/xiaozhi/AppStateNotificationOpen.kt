package com.sollelix.xiaozhi

import okhttp3.WebSocket

internal suspend fun AppState.onNotificationOpen(generation: Int, webSocket: WebSocket) {
    // Stale sockets return early and cannot reset the retry count.
    if (generation != notificationStreamGeneration || notificationSocket !== webSocket) return
    notificationReconnectAttempt = 0
    // Runs inside the socket's callback coroutine: a failed fetch must not escape it.
    launchWork(silent = true) { refreshNotificationSnapshot() }
}
