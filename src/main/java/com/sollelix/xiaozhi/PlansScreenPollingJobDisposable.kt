/*
 * Ends a Compose disposable effect by cancelling the job the state holds at disposal time; a null
 * job does nothing.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class PlansScreenPollingJobDisposable(
    private val pollingJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        pollingJobState.value?.cancel()
    }
}
