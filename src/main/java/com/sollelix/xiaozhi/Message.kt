package com.sollelix.xiaozhi

/**
 * One chat message, with recommended scene ids defaulting to an empty list.
 */
data class Message(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String,
    val recommendedSceneIds: List<String> = emptyList(),
)
