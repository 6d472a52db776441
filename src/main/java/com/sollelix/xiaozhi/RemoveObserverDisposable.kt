/*
 * Cleanup for a disposable effect: it detaches the lifecycle observer, then calls
 * deactivateChatStream on state, so the observer gets no later lifecycle events.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: AppState,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        state.deactivateChatStream()
    }
}
