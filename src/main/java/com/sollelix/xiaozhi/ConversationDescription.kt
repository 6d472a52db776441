package com.sollelix.xiaozhi

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Accessibility description of a search result row: title, relative time, action. */
internal class ConversationDescription(
    private val item: Conversation,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        // The parts are joined with full-width commas, e.g. title，<relative time>，打开对话, and read
        // as one label.
        properties.contentDescription = item.title + "，" + item.updatedAt.conversationSearchRelativeTime() + "，打开对话"
    }
}
