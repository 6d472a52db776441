/*
 * Marks an unread notification read, refreshes the snapshot, and opens its linked transaction with
 * Notifications as the back screen.
 */
package com.sollelix.xiaozhi

internal suspend fun AppState.openNotificationItem(item: NotificationItem) {
    if (item.readAt == null) {
        // A markRead failure propagates here and stops the navigation.
        api.markRead(item.id)
    }
    refreshNotificationSnapshot()
    item.transactionId?.let { transactionId ->
        transactionBackScreen = Screen.NOTIFICATIONS
        val transaction = api.transaction(transactionId)
        val scene = api.scene(transaction.sceneId)
        openTransactionInternal(transaction, scene)
    }
}
