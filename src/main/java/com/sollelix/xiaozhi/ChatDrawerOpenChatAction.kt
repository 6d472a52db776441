/*
 * Tap callback that opens this conversation in app state, then runs the supplied close function.
 */
package com.sollelix.xiaozhi

internal class ChatDrawerOpenChatAction(
    private val state: AppState,
    private val item: Conversation,
    private val close: () -> Unit
) : () -> Unit {
    override fun invoke() {
        state.openChat(item)
        close()
    }
}
