/*
 * Opens the complaint form; no-op if the conversation or its id is null.
 */
package com.sollelix.xiaozhi

internal fun openComplaintAction(conversation: Conversation?, state: AppState): () -> Unit = {
    conversation?.id?.let { state.openComplaintForm(conversationId = it) }
}
