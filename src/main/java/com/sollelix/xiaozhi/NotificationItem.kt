package com.sollelix.xiaozhi

/**
 * Holds one notification's text, creation time, and a nullable read time and transaction id.
 */
data class NotificationItem(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val readAt: String?,
    val createdAt: String,
    val transactionId: String?,
)
