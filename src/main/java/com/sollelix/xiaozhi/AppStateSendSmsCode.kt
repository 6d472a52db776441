/*
 * Requests an SMS code, then passes the returned cooldown to onSent.
 */
package com.sollelix.xiaozhi

internal suspend fun AppState.sendSmsCode(
    phone: String,
    onSent: (Int) -> Unit
) {
    val cooldown = api.sendSms(phone)
    onSent(cooldown)
}
