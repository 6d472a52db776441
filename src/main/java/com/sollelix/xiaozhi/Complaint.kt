/*
 * Holds one complaint: report type, content, status, optional transaction and conversation links,
 * and handling details.
 */
package com.sollelix.xiaozhi

data class Complaint(
    val id: String,
    val reportType: String,
    val content: String,
    val contactPreference: String,
    val transactionId: String?,
    val conversationId: String?,
    val status: String,
    val handlingNote: String?,
    val handledAt: String?,
    val createdAt: String,
    val updatedAt: String
)
