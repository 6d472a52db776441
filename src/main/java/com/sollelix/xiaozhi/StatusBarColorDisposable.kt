/*
 * On disposal, sets the status and navigation bar colors to canvas; nothing happens when the
 * view's context is not an Activity or has no window.
 */
package com.sollelix.xiaozhi

import android.app.Activity
import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.toArgb

internal class StatusBarColorDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        (view.context as? Activity)?.window?.let { window ->
            window.statusBarColor = canvas.toArgb()
            window.navigationBarColor = canvas.toArgb()
        }
    }
}
