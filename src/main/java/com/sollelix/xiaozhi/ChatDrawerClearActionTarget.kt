/*
 * Resets the shared action-target state to null when it is invoked as a no-argument callback.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState

internal class ChatDrawerClearActionTarget(
    private val actionTarget: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = null
    }
}
