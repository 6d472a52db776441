/*
 * Holds one update prompt: kind, version, build, plus optional notes, delivery, message and force
 * flag.
 */
package com.sollelix.xiaozhi

internal data class AppUpdatePrompt(
    val kind: AppUpdatePromptKind,
    val version: String,
    val build: Int,
    val notes: List<String> = emptyList(),
    val force: Boolean = false,
    val delivery: AppUpdateDelivery? = null,
    val message: String? = null
)
