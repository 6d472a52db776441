/*
 * Download details for an app update: URLs, optional size and SHA-256 digest.
 */
package com.sollelix.xiaozhi

data class AppUpdateDelivery(
    val mode: String,
    val primaryUrl: String,
    val fallbackUrl: String?,
    val fileSize: Long?,
    val sha256: String?
)
