/*
 * Renders one lazy-list row by casting the item at index to Message and drawing a MessageBubble
 * with remembered complaint and scene actions.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MessageItemContent(
    private val items: List<Any?>,
    private val lastAssistantMessageId: String?,
    private val state: AppState,
    private val conversation: Conversation?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index] as Message
        // The second argument is true only for the latest assistant message, and only after
        // thinking has ended and no streamed text remains.
        MessageBubble(
            message,
            message.role == "assistant" &&
                message.id == lastAssistantMessageId &&
                !state.chatAssistantThinking &&
                state.chatStreamingText.isEmpty(),
            remember(conversation, state) { openComplaintAction(conversation, state) },
            remember(state) { openRecommendedSceneAction(state) },
        )
    }
}
