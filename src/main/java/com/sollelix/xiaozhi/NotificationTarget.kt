package com.sollelix.xiaozhi

/**
 * MainApp passes these two nullable ids to openNotificationTarget.
 */
data class NotificationTarget(
    val notificationId: String?,
    val transactionId: String?,
)
