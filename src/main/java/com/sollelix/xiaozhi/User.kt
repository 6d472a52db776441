/*
 * Describes a user profile where email, masked phone and avatar are nullable.
 */
package com.sollelix.xiaozhi

data class User(
    val id: String,
    val displayName: String,
    val email: String?,
    val phoneMasked: String?,
    val passwordConfigured: Boolean,
    val avatarUrl: String?
)
