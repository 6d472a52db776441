/*
 * Pairs a field id with an untyped value and optional masked text.
 */
package com.sollelix.xiaozhi

data class FieldValue(
    val id: String,
    val value: Any?,
    val maskedValue: String?
)
