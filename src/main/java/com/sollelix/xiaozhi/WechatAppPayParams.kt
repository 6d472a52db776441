/*
 * Holds the seven fields of a WeChat app payment request; isComplete is true only when none of
 * them is empty or whitespace-only.
 */
package com.sollelix.xiaozhi

import java.io.Serializable

data class WechatAppPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
) : Serializable {
    fun isComplete(): Boolean = listOf(
        appId,
        partnerId,
        prepayId,
        packageValue,
        nonceStr,
        timeStamp,
        sign,
    ).all { it.isNotBlank() }
}
