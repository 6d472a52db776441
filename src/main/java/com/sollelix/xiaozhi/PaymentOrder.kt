/*
 * Payment order record; serializing one with non-null WechatAppPayParams requires that class to be
 * Serializable too.
 */
package com.sollelix.xiaozhi

import java.io.Serializable

data class PaymentOrder(
    val id: String,
    val channel: String,
    val status: String,
    val appOrderString: String?,
    val wechatAppPayParams: WechatAppPayParams?,
    val expiresAt: String?,
    val entitlementExpiresAt: String?
) : Serializable
