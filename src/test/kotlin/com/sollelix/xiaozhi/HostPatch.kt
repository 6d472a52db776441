package com.sollelix.xiaozhi

import java.net.HttpURLConnection

/**
 * The host's part, not the app's: Android's HttpURLConnection sends PATCH (ApiClient uses it), the JDK's, which
 * Robolectric hands the app, refuses it. One of the JDK's accepted method names that the app never sends (TRACE)
 * is swapped for PATCH. Needs --add-opens java.base/java.net=ALL-UNNAMED (surefire's argLine).
 */
fun allowPatch() {
    @Suppress("UNCHECKED_CAST")
    val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
    val trace = methods.indexOf("TRACE")
    if (trace >= 0) methods[trace] = "PATCH"
}
