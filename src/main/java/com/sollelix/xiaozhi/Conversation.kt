/*
 * Holds one conversation's title, summary, messages and last update time.
 */
package com.sollelix.xiaozhi

data class Conversation(
    val id: String,
    val title: String,
    val summary: String,
    val messages: List<Message>,
    val updatedAt: String
)
