/*
 * Delete callback that clears the shared action target and then names this conversation as the
 * delete target.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState

internal class ChatDrawerDeleteAction(
    private val item: Conversation,
    private val actionTarget: MutableState<Conversation?>,
    private val deleteTarget: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = null
        deleteTarget.value = item
    }
}
