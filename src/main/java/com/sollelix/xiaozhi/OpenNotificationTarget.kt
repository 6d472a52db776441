/*
 * Resolves a notification or transaction target, marks that notification read, and opens the
 * transaction or falls back to the notifications screen.
 */
package com.sollelix.xiaozhi

internal suspend fun AppState.openNotificationTarget(
    targetNotificationId: String?,
    targetTransactionId: String?
) {
    // Looks in the cached notifications first and fetches from the API only on a miss.
    val notificationItem = targetNotificationId?.let { id ->
        notifications.firstOrNull { it.id == id }
            ?: api.notifications().firstOrNull { it.id == id }
    }
    notificationItem?.let { item ->
        if (item.readAt == null) {
            // A failed mark-read is ignored so navigation still goes ahead.
            runCatching { api.markRead(item.id) }
        }
        refreshNotificationSnapshot()
    }
    // An explicit transaction id takes precedence over the notification's own.
    val transactionId = targetTransactionId
        ?: notificationItem?.transactionId
    if (transactionId.isNullOrBlank()) {
        screen = Screen.NOTIFICATIONS
        return
    }
    transactionBackScreen = Screen.NOTIFICATIONS
    val transaction = api.transaction(transactionId)
    val scene = api.scene(transaction.sceneId)
    openTransactionInternal(transaction, scene)
}
