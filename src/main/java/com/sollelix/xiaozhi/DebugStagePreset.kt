/*
 * Describes one debug stage; being private, it is visible only within this file.
 */
package com.sollelix.xiaozhi

private data class DebugStagePreset(
    val id: String,
    val title: String,
    val status: String,
    val actor: String,
    val detail: String
)
