/*
 * Waits out the backoff delay, then reconnects unless the generation changed or the user or
 * conversation is gone.
 */
package com.sollelix.xiaozhi

import kotlinx.coroutines.delay

internal suspend fun AppState.reconnectAfterDelay(delayMillis: Long, generation: Int) {
    delay(delayMillis)
    if (generation != chatStreamGeneration || user == null || chatConversationId == null) return
    chatReconnectJob = null
    connectChatStream()
}
