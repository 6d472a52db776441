/*
 * Ends a Compose disposable effect by unregistering the given listener, so later preference edits
 * no longer call it.
 */
package com.sollelix.xiaozhi

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class SettingsPreferencesDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
