/*
 * Wraps the app state's logout as a no-argument function value.
 */
package com.sollelix.xiaozhi

internal class SettingsLogoutAction(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.logout()
    }
}
