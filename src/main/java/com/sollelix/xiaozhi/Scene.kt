/*
 * A scene with an enabled flag and its list of form fields.
 */
package com.sollelix.xiaozhi

data class Scene(
    val id: String,
    val name: String,
    val category: String,
    val description: String,
    val icon: String,
    val enabled: Boolean,
    val fields: List<FormField>
)
