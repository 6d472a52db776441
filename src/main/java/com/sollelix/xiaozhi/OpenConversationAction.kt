/*
 * Callable that opens the chat for its conversation on state.
 */
package com.sollelix.xiaozhi

internal class OpenConversationAction(
    private val state: AppState,
    private val item: Conversation,
) : () -> Unit {
    override fun invoke() {
        state.openChat(item)
    }
}
