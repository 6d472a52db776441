/*
 * Ends the signed-in session with the reason taken from an API exception.
 */
package com.sollelix.xiaozhi

internal fun AppState.expireFromException(exception: ApiException) {
    expireAuthentication(exception.authenticationExitReason())
}
