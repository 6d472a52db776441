package com.sollelix.xiaozhi

/**
 * One choice of a select-type FormField: value is what the form saves, label is what the user sees.
 */
data class FieldOption(
    val value: String,
    val label: String,
)
