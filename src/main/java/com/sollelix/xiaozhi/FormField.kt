/*
 * Holds one form field's id, label, type, required flag, default value, options and validation
 * rules.
 */
package com.sollelix.xiaozhi

import org.json.JSONObject

data class FormField(
    val id: String,
    val label: String,
    val description: String,
    val type: String,
    val required: Boolean,
    val defaultValue: Any?,
    val options: List<FieldOption>,
    val validationRules: JSONObject,
)
