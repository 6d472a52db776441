/*
 * Returns a lambda that calls newConversation on state each time it runs.
 */
package com.sollelix.xiaozhi

internal fun newConversationAction(state: AppState): () -> Unit = { state.newConversation() }
