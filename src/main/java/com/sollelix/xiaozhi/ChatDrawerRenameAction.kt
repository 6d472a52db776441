/*
 * Rename callback that clears the action target, marks this conversation for renaming, and seeds
 * the editable title with its current title.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState

internal class ChatDrawerRenameAction(
    private val item: Conversation,
    private val actionTarget: MutableState<Conversation?>,
    private val renameTarget: MutableState<Conversation?>,
    private val renameTitle: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = null
        renameTarget.value = item
        renameTitle.value = item.title
    }
}
