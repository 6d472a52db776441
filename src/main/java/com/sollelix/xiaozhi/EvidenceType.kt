package com.sollelix.xiaozhi

/**
 * Private to this file; pairs one MIME type with one extension string.
 */
private data class EvidenceType(
    val mime: String,
    val extension: String
)
