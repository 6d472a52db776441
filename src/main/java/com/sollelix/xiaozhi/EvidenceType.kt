package com.sollelix.xiaozhi

/**
 * Pairs one MIME type with one extension string.
 */
internal data class EvidenceType(
    val mime: String,
    val extension: String
)
