/*
 * Sleeps for the backoff delay, then restarts the notification stream only if this retry is still
 * current.
 */
package com.sollelix.xiaozhi

import kotlinx.coroutines.delay

internal suspend fun AppState.delayedNotificationReconnect(
    delayMillis: Long,
    generation: Int
) {
    delay(delayMillis)
    // A changed generation or a signed-out user makes this retry stale.
    if (
        generation != notificationStreamGeneration ||
        user == null
    ) {
        return
    }
    notificationReconnectJob = null
    startNotificationStream()
}
