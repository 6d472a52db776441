/*
 * Entitlement status; start, expiry and both counts may be null.
 */
package com.sollelix.xiaozhi

data class ServiceEntitlement(
    val status: String,
    val startsAt: String?,
    val expiresAt: String?,
    val activeCount: Int?,
    val unboundCount: Int?
)
