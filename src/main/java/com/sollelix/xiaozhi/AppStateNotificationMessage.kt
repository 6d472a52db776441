/*
 * Forwards socket text only when generation and socket instance both match the current
 * notification stream.
 */
package com.sollelix.xiaozhi

import okhttp3.WebSocket

internal suspend fun AppState.onNotificationMessage(
    generation: Int,
    webSocket: WebSocket,
    text: String
) {
    if (generation == notificationStreamGeneration && notificationSocket === webSocket) {
        handleNotificationStreamEvent(text)
    }
}
