/*
 * Sets the shared action target to this conversation; unlike the long-press callback, it gives no
 * haptic feedback.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState

internal class ChatDrawerSelectActionTarget(
    private val item: Conversation,
    private val actionTarget: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = item
    }
}
